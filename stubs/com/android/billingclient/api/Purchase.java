package com.android.billingclient.api;

import com.google.gson.Gson;

import java.util.List;

/**
 * Part of the Play Billing stand-in (see BillingClient): a purchase made from JSON whose names are
 * those of the getters, e.g. {"products":["gold"],"purchaseState":1,"purchaseToken":"t1"}.
 */
public class Purchase {
    public @interface PurchaseState {
        int PURCHASED = 1;
        int PENDING = 2;
    }

    private List<String> products;
    private int purchaseState;
    private String purchaseToken;
    private boolean acknowledged;
    private transient String originalJson;

    public static Purchase fromJson(String json) {
        Purchase purchase = new Gson().fromJson(json, Purchase.class);
        purchase.originalJson = json;
        return purchase;
    }

    public List<String> getProducts() {
        return products;
    }

    public int getPurchaseState() {
        return purchaseState;
    }

    public String getPurchaseToken() {
        return purchaseToken;
    }

    public boolean isAcknowledged() {
        return acknowledged;
    }

    public String getOriginalJson() {
        return originalJson;
    }

    void acknowledge() {
        acknowledged = true;
    }
}
