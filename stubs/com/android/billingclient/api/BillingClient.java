package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Stand-in for Google Play Billing, which no reachable registry serves: a store held in memory,
 * with only the members that the plug-in calls. Every call answers at once, on the calling thread.
 * It answers unpaid: nobody owns anything and a purchase flow ends in USER_CANCELED, unless a test
 * sets a purchase (addOwnedPurchase, setNextFlowPurchase). Each launched flow is logged under the
 * tag "BillingClient" as "launchBillingFlow productId offerToken ...".
 */
public class BillingClient {
    public @interface BillingResponseCode {
        int SERVICE_DISCONNECTED = -1;
        int OK = 0;
        int USER_CANCELED = 1;
        int BILLING_UNAVAILABLE = 3;
        int ITEM_UNAVAILABLE = 4;
        int DEVELOPER_ERROR = 5;
        int ERROR = 6;
        int ITEM_ALREADY_OWNED = 7;
    }

    public @interface ProductType {
        String INAPP = "inapp";
        String SUBS = "subs";
    }

    public @interface FeatureType {
        String SUBSCRIPTIONS = "subscriptions";
    }

    private static final String Tag = "BillingClient";
    private static final List<ProductDetails> products = new ArrayList<>();
    private static final List<Purchase> purchases = new ArrayList<>();
    private static Purchase nextFlowPurchase;
    private static String statusUpdatedPurchaseToken;
    private static boolean billingUnavailable;

    private final PurchasesUpdatedListener listener;
    private boolean ready;

    private BillingClient(PurchasesUpdatedListener listener) {
        this.listener = listener;
    }

    /** Puts a product into the store (ProductDetails JSON). */
    public static void addProduct(String productDetailsJson) {
        products.add(ProductDetails.fromJson(productDetailsJson));
    }

    /** Tests only: the user owns this purchase (Purchase JSON). */
    public static void addOwnedPurchase(String purchaseJson) {
        purchases.add(Purchase.fromJson(purchaseJson));
    }

    /** Tests only: the next purchase flow ends with this purchase (purchased or pending). */
    public static void setNextFlowPurchase(String purchaseJson) {
        nextFlowPurchase = Purchase.fromJson(purchaseJson);
    }

    /** Tests only: the next in-app message reports this subscription's status update. */
    public static void setSubscriptionStatusUpdated(String purchaseToken) {
        statusUpdatedPurchaseToken = purchaseToken;
    }

    /** Tests only: Play Billing is unavailable on this device, so connections fail. */
    public static void setBillingUnavailable() {
        billingUnavailable = true;
    }

    /** The purchases that the user owns. */
    public static List<Purchase> getOwnedPurchases() {
        return Collections.unmodifiableList(purchases);
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public static class Builder {
        private PurchasesUpdatedListener listener;

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public Builder enablePendingPurchases(PendingPurchasesParams params) {
            return this;
        }

        public Builder enableAutoServiceReconnection() {
            return this;
        }

        public BillingClient build() {
            return new BillingClient(listener);
        }
    }

    public boolean isReady() {
        return ready;
    }

    public void startConnection(BillingClientStateListener stateListener) {
        ready = !billingUnavailable;
        stateListener.onBillingSetupFinished(result(
                ready ? BillingResponseCode.OK : BillingResponseCode.BILLING_UNAVAILABLE));
    }

    public BillingResult isFeatureSupported(String feature) {
        return result(BillingResponseCode.OK);
    }

    public void queryProductDetailsAsync(QueryProductDetailsParams params,
                                         ProductDetailsResponseListener responseListener) {
        List<ProductDetails> found = new ArrayList<>();
        for (QueryProductDetailsParams.Product wanted : params.productList) {
            for (ProductDetails product : products) {
                if (product.getProductId().equals(wanted.productId)
                        && product.getProductType().equals(wanted.productType)) {
                    found.add(product);
                }
            }
        }
        responseListener.onProductDetailsResponse(
                result(BillingResponseCode.OK), new QueryProductDetailsResult(found));
    }

    public void queryPurchasesAsync(QueryPurchasesParams params,
                                    PurchasesResponseListener responseListener) {
        List<Purchase> found = new ArrayList<>();
        for (Purchase purchase : purchases) {
            for (ProductDetails product : products) {
                if (purchase.getProducts().get(0).equals(product.getProductId())
                        && product.getProductType().equals(params.productType)) {
                    found.add(purchase);
                }
            }
        }
        responseListener.onQueryPurchasesResponse(result(BillingResponseCode.OK), found);
    }

    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        BillingFlowParams.ProductDetailsParams launched = params.productDetailsParamsList.get(0);
        Log.d(Tag, "launchBillingFlow " + launched.productDetails.getProductId()
                + " offerToken " + launched.offerToken);

        Purchase purchase = nextFlowPurchase;
        nextFlowPurchase = null;
        if (purchase == null) {
            listener.onPurchasesUpdated(result(BillingResponseCode.USER_CANCELED), null);
        } else {
            purchases.add(purchase);
            listener.onPurchasesUpdated(result(BillingResponseCode.OK),
                    Collections.singletonList(purchase));
        }
        return result(BillingResponseCode.OK);
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams params,
                                    AcknowledgePurchaseResponseListener responseListener) {
        Purchase purchase = findPurchase(params.purchaseToken);
        if (purchase != null) {
            purchase.acknowledge();
        }
        responseListener.onAcknowledgePurchaseResponse(resultFor(purchase));
    }

    public void consumeAsync(ConsumeParams params, ConsumeResponseListener responseListener) {
        Purchase purchase = findPurchase(params.purchaseToken);
        purchases.remove(purchase);
        responseListener.onConsumeResponse(resultFor(purchase), params.purchaseToken);
    }

    public BillingResult showInAppMessages(Activity activity, InAppMessageParams params,
                                           InAppMessageResponseListener responseListener) {
        String purchaseToken = statusUpdatedPurchaseToken;
        if (purchaseToken != null && params.categoriesToShow.contains(
                InAppMessageParams.InAppMessageCategoryId.TRANSACTIONAL)) {
            statusUpdatedPurchaseToken = null;
            responseListener.onInAppMessageResponse(new InAppMessageResult(
                    InAppMessageResult.InAppMessageResponseCode.SUBSCRIPTION_STATUS_UPDATED,
                    purchaseToken));
        } else {
            responseListener.onInAppMessageResponse(new InAppMessageResult(
                    InAppMessageResult.InAppMessageResponseCode.NO_ACTION_NEEDED, null));
        }
        return result(BillingResponseCode.OK);
    }

    private static Purchase findPurchase(String purchaseToken) {
        for (Purchase purchase : purchases) {
            if (purchase.getPurchaseToken().equals(purchaseToken)) {
                return purchase;
            }
        }
        return null;
    }

    private static BillingResult resultFor(Purchase purchase) {
        return purchase != null ? result(BillingResponseCode.OK)
                : result(BillingResponseCode.ERROR);
    }

    private static BillingResult result(int responseCode) {
        return new BillingResult(responseCode, "");
    }
}
