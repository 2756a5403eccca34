package com.android.billingclient.api;

import com.google.gson.Gson;

import java.util.List;

/**
 * Part of the Play Billing stand-in (see BillingClient): a product of the store, made from JSON
 * whose names are those of the getters, e.g. {"productId":"gold","productType":"inapp",
 * "oneTimePurchaseOfferDetails":{"formattedPrice":"$1.99","priceAmountMicros":1990000}}.
 */
public class ProductDetails {
    public @interface RecurrenceMode {
        int INFINITE_RECURRING = 1;
        int NON_RECURRING = 3;
    }

    private String productId;
    private String productType;
    private String title;
    private String description;
    private OneTimePurchaseOfferDetails oneTimePurchaseOfferDetails;
    private List<SubscriptionOfferDetails> subscriptionOfferDetails;

    public static ProductDetails fromJson(String json) {
        return new Gson().fromJson(json, ProductDetails.class);
    }

    public String getProductId() {
        return productId;
    }

    public String getProductType() {
        return productType;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public OneTimePurchaseOfferDetails getOneTimePurchaseOfferDetails() {
        return oneTimePurchaseOfferDetails;
    }

    public List<SubscriptionOfferDetails> getSubscriptionOfferDetails() {
        return subscriptionOfferDetails;
    }

    public static class OneTimePurchaseOfferDetails {
        private String formattedPrice;
        private long priceAmountMicros;
        private String priceCurrencyCode;
        private String offerToken;
        private Long fullPriceMicros;

        public String getFormattedPrice() {
            return formattedPrice;
        }

        public long getPriceAmountMicros() {
            return priceAmountMicros;
        }

        public String getPriceCurrencyCode() {
            return priceCurrencyCode;
        }

        public String getOfferToken() {
            return offerToken;
        }

        public Long getFullPriceMicros() {
            return fullPriceMicros;
        }
    }

    /** The base plan has no offer id. */
    public static class SubscriptionOfferDetails {
        private String offerId;
        private String offerToken;
        private PricingPhases pricingPhases;

        public String getOfferId() {
            return offerId;
        }

        public String getOfferToken() {
            return offerToken;
        }

        public PricingPhases getPricingPhases() {
            return pricingPhases;
        }
    }

    public static class PricingPhases {
        private List<PricingPhase> pricingPhaseList;

        public List<PricingPhase> getPricingPhaseList() {
            return pricingPhaseList;
        }
    }

    public static class PricingPhase {
        private String formattedPrice;
        private long priceAmountMicros;
        private String priceCurrencyCode;
        private String billingPeriod;
        private int billingCycleCount;
        private int recurrenceMode;

        public String getFormattedPrice() {
            return formattedPrice;
        }

        public long getPriceAmountMicros() {
            return priceAmountMicros;
        }

        public String getPriceCurrencyCode() {
            return priceCurrencyCode;
        }

        public String getBillingPeriod() {
            return billingPeriod;
        }

        public int getBillingCycleCount() {
            return billingCycleCount;
        }

        public int getRecurrenceMode() {
            return recurrenceMode;
        }
    }
}
