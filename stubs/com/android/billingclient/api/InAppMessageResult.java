package com.android.billingclient.api;

/** Part of the Play Billing stand-in (see BillingClient). */
public class InAppMessageResult {
    public @interface InAppMessageResponseCode {
        int NO_ACTION_NEEDED = 0;
        int SUBSCRIPTION_STATUS_UPDATED = 1;
    }

    private final int responseCode;
    private final String purchaseToken;

    InAppMessageResult(int responseCode, String purchaseToken) {
        this.responseCode = responseCode;
        this.purchaseToken = purchaseToken;
    }

    public int getResponseCode() {
        return responseCode;
    }

    public String getPurchaseToken() {
        return purchaseToken;
    }
}
