/*
 * Connects a Unity game to Google Play Billing through one object whose state is all static. Unity
 * calls the public static methods. They lazily build a single BillingClient and connect it, then
 * query purchases and product details, launch purchase flows and acknowledge or consume purchases.
 * Every result goes back to Unity as a JSON string through UnitySendMessage, aimed at the
 * GameObject and method names held in the configuration. Initialization fires four asynchronous
 * queries and records each reply in a flag table. Success is sent only once every flag is true,
 * while a failure in any step sets a shared flag that makes later steps stop early.
 */
package com.prisania.dpgooglebilling;

import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.InAppMessageParams;
import com.android.billingclient.api.InAppMessageResponseListener;
import com.android.billingclient.api.InAppMessageResult;
import com.android.billingclient.api.PendingPurchasesParams;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryProductDetailsResult;
import com.android.billingclient.api.QueryPurchasesParams;
import com.google.gson.Gson;
import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Serves as both the connection-state listener and the purchase-update listener of the one
 * BillingClient; because all state is static, the instance exists only to be handed to the client
 * as that listener.
 */
public class DPGoogleBilling implements BillingClientStateListener, PurchasesUpdatedListener {
    //<editor-fold desc="Fields">
    private static final String ClassName = "DPGoogleBilling";
    /**
     * Base step in milliseconds for the reconnect wait; RetryToConnect multiplies it by the number
     * of retries already made.
     */
    private static final long RetryDelayMs = 2 * 1000;
    /**
     * Cap on the reconnect attempts counted in _retries; onBillingSetupFinished sets the count
     * back to zero after a successful connection.
     */
    private static final int MaxRetries = 3;

    /**
     * Created on first use by GetInstance and passed to the BillingClient builder and to
     * startConnection as the listener.
     */
    private static DPGoogleBilling _instance;
    /**
     * Parsed once from the JSON given to the first Initialize or QueryPurchasesJson call; JSON
     * passed to later calls is ignored. It holds the Unity GameObject name, the callback method
     * names and the product ID lists, and most send paths read it directly, so it must be set
     * before any billing callback fires.
     */
    private static DPGoogleBillingConfiguration _configuration;
    /**
     * One Gson shared for parsing the configuration and for serializing every payload sent to
     * Unity.
     */
    private static Gson _gson = new Gson();
    /**
     * Built once by TryToBuildBillingClient and then reused; Purchase and ShowInAppMessages check
     * isReady before they use it.
     */
    private static BillingClient _billingClient = null;
    /**
     * Counts reconnect attempts since the last successful setup, and also sets how long
     * RetryToConnect waits before the next one.
     */
    private static int _retries = 0;

    private static AcknowledgePurchaseResponseListener acknowledgePurchaseResponseListener = null;

    /**
     * Purchases found by the initialization queries and by completed purchase flows;
     * AcknowledgePurchase and AcknowledgeConsumable take purchase tokens from this set.
     */
    private static HashSet<Purchase> _purchases = new HashSet<Purchase>();
    /**
     * Raw original JSON of each purchase found during initialization, kept once per distinct
     * string and sent as the purchases list of the initialization payload.
     */
    private static HashSet<String> _purchasesJson = new HashSet<String>();
    /**
     * Copied into the initialization payload as its purchasesHistoryRecords list.
     */
    private static HashSet<String> _purchasesHistoryRecordsJson = new HashSet<String>();
    /**
     * Product details returned during initialization; findProductDetails searches only this set,
     * so a product can be bought only after its details were fetched.
     */
    private static HashSet<ProductDetails> _productDetails = new HashSet<ProductDetails>();
    /**
     * Gson form of the SkuDetailDto built for each fetched product, sent as skuDetails in the
     * initialization payload.
     */
    private static HashSet<String> _productDetailsJson = new HashSet<String>();

    /**
     * Completion flags for the four initialization requests, purchases and product details for
     * both INAPP and SUBS; the success message is sent only when no flag is false.
     */
    private static Hashtable<String, Boolean> _requestsTagsOnInitializing = new Hashtable<String, Boolean>();
    /**
     * Completion flags for the two purchase queries of QueryPurchasesJson; they are cleared and
     * filled again on every call.
     */
    private static Hashtable<String, Boolean> _requestsTags = new Hashtable<String, Boolean>();

    /**
     * Set by Initialize so that onBillingSetupFinished runs the full initialization queries
     * instead of the plain purchase query; SendInitializationFailedMessage clears it.
     */
    private static boolean _setupBillingOnInitializing = false;
    /**
     * Once true, the initialization purchase queries and the product detail requests and callbacks
     * return early; SendInitializationFailedMessage sets it, and no code here sets it back to
     * false.
     */
    private static boolean _isInitializedFailed = false;

    //</editor-fold>

    @SuppressWarnings("DanglingJavadoc")
    //<editor-fold desc="Singleton Instance">
    public static DPGoogleBilling GetInstance() {
        // Double-checked locking: the outer check skips the lock once the instance exists, and the
        // inner check keeps two threads that both saw null from each creating an instance.
        if (_instance == null) {
            synchronized (DPGoogleBilling.class) {
                if (_instance == null) {
                    _instance = new DPGoogleBilling();
                }
            }
        }
        return _instance;
    }
    //</editor-fold>


    //<editor-fold desc="Public Interface for Unity">

    public static void Initialize(String configurationJson) {
        // Set before the client is built, so that if the connection finishes later,
        // onBillingSetupFinished runs the initialization queries rather than the plain purchase
        // query.
        _setupBillingOnInitializing = true;

        GetInstance().SetupConfiguration(configurationJson);

        // With a client that is already connected the queries start at once; otherwise
        // TryToBuildBillingClient has started a connection, the queries run from
        // onBillingSetupFinished, and Initialize returns without sending anything to Unity.
        if (GetInstance().TryToBuildBillingClient()) {
            GetInstance().QueryAllPurchasesAndHistoryOnInitializing();

            Log.d(ClassName, "Initialize and billing client is ready");
        }
    }

    /**
     * Passes null for every optional argument, so no account or profile ID and no old purchase
     * token are set, and resolveOfferToken picks the offer token.
     */
    public static void Purchase(String productId) {
        PurchaseWithParams(productId, null, null, null, null);
    }

    /**
     * Checks, in this order, that the client is ready, that the product's details were loaded and,
     * for SUBS products, that subscriptions are supported. Each failed check sends the
     * purchase-failed callback with a response code and stops. When all checks pass, only the
     * launch code is logged; the outcome of the purchase arrives later in onPurchasesUpdated.
     */
    public static void PurchaseWithParams(
            String productId,
            String obfuscatedAccountId,
            String obfuscatedProfileId,
            String oldPurchaseToken,
            String offerToken
    ) {
        if (_billingClient == null || !_billingClient.isReady()) {
            Log.e(ClassName, "Purchase: BillingClient is NOT ready");
            SendPurchaseFailed(BillingClient.BillingResponseCode.ERROR);
            return;
        }

        // The search ignores case and covers only the details loaded during initialization, so an
        // ID that was not in the configured lists fails with ITEM_UNAVAILABLE.
        ProductDetails productDetails = findProductDetails(productId);
        if (productDetails == null) {
            Log.e(ClassName, "Purchase: Can NOT find product : " + productId);
            SendPurchaseFailed(BillingClient.BillingResponseCode.ITEM_UNAVAILABLE);
            return;
        }

        if (BillingClient.ProductType.SUBS.equals(productDetails.getProductType())) {
            BillingResult subFeatureResult = _billingClient.isFeatureSupported(
                    BillingClient.FeatureType.SUBSCRIPTIONS);
            Log.d(ClassName, "isFeatureSupported SUBSCRIPTIONS: " + subFeatureResult.getResponseCode());
            if (subFeatureResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                SendPurchaseFailed(subFeatureResult.getResponseCode());
                return;
            }
        }

        // A non-empty caller token wins; otherwise a token is chosen from the product's
        // subscription offers, and a one-time product has none and gets null.
        String resolvedOfferToken = resolveOfferToken(productDetails, offerToken);
        BillingFlowParams params = buildBillingFlowParams(
                productDetails, resolvedOfferToken,
                obfuscatedAccountId, obfuscatedProfileId, oldPurchaseToken);

        // The billing UI needs an Activity, and Unity's current activity is passed as that
        // Activity.
        BillingResult result = _billingClient.launchBillingFlow(
                UnityPlayer.currentActivity, params);
        // A non-OK launch code is only logged here; no failure callback is sent for it.
        Log.d(ClassName, "Purchase: " + result.getResponseCode());
    }

    @Nullable
    private static ProductDetails findProductDetails(String productId) {
        for (ProductDetails pd : _productDetails) {
            if (productId.equalsIgnoreCase(pd.getProductId())) {
                Log.d(ClassName, "details.getProductId(): " + pd.getProductId());
                return pd;
            }
        }
        return null;
    }

    /**
     * An explicit non-empty token is returned unchanged. Otherwise the first pass returns the
     * first offer that has an offerId, and the second pass returns the first base plan, whose
     * offerId is null. For example, with offers [base plan, intro offer "trial"] the intro token
     * is returned even though the intro offer comes second. A product without subscription offers
     * yields null.
     */
    private static String resolveOfferToken(ProductDetails productDetails, String offerToken) {
        if (offerToken != null && !offerToken.isEmpty()) {
            return offerToken;
        }

        List<ProductDetails.SubscriptionOfferDetails> offers =
                productDetails.getSubscriptionOfferDetails();
        if (offers == null || offers.isEmpty()) {
            return null;
        }

        for (ProductDetails.SubscriptionOfferDetails offer : offers) {
            if (offer.getOfferId() != null) {
                String token = offer.getOfferToken();
                Log.d(ClassName, "auto selected intro offerToken: " + token
                        + " offerId: " + offer.getOfferId());
                return token;
            }
        }

        for (ProductDetails.SubscriptionOfferDetails offer : offers) {
            if (offer.getOfferId() == null) {
                String token = offer.getOfferToken();
                Log.d(ClassName, "auto selected base plan offerToken: " + token
                        + " for product: " + productDetails.getProductId());
                return token;
            }
        }
        return null;
    }

    /**
     * Builds a flow for a single product. Each optional string is applied only when it is non-null
     * and non-empty, so "" acts the same as null. A non-empty oldPurchaseToken makes the flow a
     * replacement of the subscription identified by that token.
     */
    private static BillingFlowParams buildBillingFlowParams(
            ProductDetails productDetails,
            String offerToken,
            String obfuscatedAccountId,
            String obfuscatedProfileId,
            String oldPurchaseToken
    ) {
        BillingFlowParams.ProductDetailsParams.Builder detailsParamsBuilder =
                BillingFlowParams.ProductDetailsParams.newBuilder()
                        .setProductDetails(productDetails);

        if (offerToken != null && !offerToken.isEmpty()) {
            Log.d(ClassName, "setOfferToken: " + offerToken);
            detailsParamsBuilder.setOfferToken(offerToken);
        }

        BillingFlowParams.Builder billingFlowParamsBuilder =
                BillingFlowParams.newBuilder()
                        .setProductDetailsParamsList(
                                Collections.singletonList(detailsParamsBuilder.build()));

        if (obfuscatedAccountId != null && !obfuscatedAccountId.isEmpty()) {
            billingFlowParamsBuilder.setObfuscatedAccountId(obfuscatedAccountId);
        }
        if (obfuscatedProfileId != null && !obfuscatedProfileId.isEmpty()) {
            billingFlowParamsBuilder.setObfuscatedProfileId(obfuscatedProfileId);
        }
        if (oldPurchaseToken != null && !oldPurchaseToken.isEmpty()) {
            billingFlowParamsBuilder.setSubscriptionUpdateParams(
                    BillingFlowParams.SubscriptionUpdateParams.newBuilder()
                            .setOldPurchaseToken(oldPurchaseToken)
                            .build());
        }

        return billingFlowParamsBuilder.build();
    }

    /**
     * Every message to Unity that goes through this method is dropped, with a log line, while the
     * configuration is still null, because the target names come from it.
     */
    private static void SendUnityMessage(String obj, String method, String response) {
        if (_configuration == null) {
            Log.e(ClassName, "SendUnityMessage: _configuration is null");
            return;
        }
        UnityPlayer.UnitySendMessage(obj, method, response);
    }

    private static void SendPurchaseFailed(int code) {
        // The payload carries only the code, with a null purchases list, which Gson leaves out of
        // the JSON by default.
        String responseDataJson = GetPurchaseResponseDataJson(code, null);
        SendUnityMessage(_configuration.unityGameObjectName,
                _configuration.purchaseFailedCallbackMethodName,
                responseDataJson);
    }

    /**
     * Looks through the cached purchases for those containing productId that are PURCHASED and not
     * yet acknowledged. When no cached purchase matches, the method returns without a request. The
     * result of the request is only logged, and nothing is sent to Unity either way.
     */
    public static void AcknowledgePurchase(String productId) {
        Log.d(ClassName, "AcknowledgePurchase");

        String purchaseToken = null;
        // The loop never breaks, so when several purchases match, the token of the last one
        // iterated is used.
        for (Purchase purchase : _purchases) {
            if (CheckIfProductPurchased(productId, purchase)) {
                if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED &&
                        !purchase.isAcknowledged()) {
                    purchaseToken = purchase.getPurchaseToken();
                }
            }
        }

        if (purchaseToken != null) {
            AcknowledgePurchaseParams acknowledgePurchaseParams =
                    AcknowledgePurchaseParams.newBuilder()
                            .setPurchaseToken(purchaseToken)
                            .build();
            _billingClient.acknowledgePurchase(
                    acknowledgePurchaseParams,
                    new AcknowledgePurchaseResponseListener() {
                        @Override
                        public void onAcknowledgePurchaseResponse(@NonNull BillingResult billingResult) {
                            Log.d(ClassName, "AcknowledgePurchase: " + billingResult.getResponseCode() + " " + billingResult.getDebugMessage());
                        }
                    }
            );
        }
    }

    /**
     * Asks Play to show transactional in-app messages over the current activity. Only a
     * SUBSCRIPTION_STATUS_UPDATED result reaches Unity, as InAppMessageResponseData JSON carrying
     * the affected purchase token; NO_ACTION_NEEDED is only logged, and other codes are ignored.
     */
    public static void ShowInAppMessages() {
        if (_billingClient == null || !_billingClient.isReady()) {
            Log.e(ClassName, "ShowInAppMessages: BillingClient is not ready");
            return;
        }

        InAppMessageParams inAppMessageParams =
                InAppMessageParams.newBuilder()
                        .addInAppMessageCategoryToShow(InAppMessageParams.InAppMessageCategoryId.TRANSACTIONAL)
                        .build();
        _billingClient.showInAppMessages(
                UnityPlayer.currentActivity,
                inAppMessageParams,
                new InAppMessageResponseListener() {
                    @Override
                    public void onInAppMessageResponse(@NonNull InAppMessageResult inAppMessageResult) {
                        if (inAppMessageResult.getResponseCode() == InAppMessageResult.InAppMessageResponseCode.NO_ACTION_NEEDED) {
                            Log.d(ClassName, "ShowInAppMessages: No action needed");
                        } else if (inAppMessageResult.getResponseCode() == InAppMessageResult.InAppMessageResponseCode.SUBSCRIPTION_STATUS_UPDATED) {
                            String purchaseToken = inAppMessageResult.getPurchaseToken();
                            Log.d(ClassName, "ShowInAppMessages: Subscription status updated, purchaseToken: " + purchaseToken);

                            String resultJson = GetInAppMessageResultJson("SUBSCRIPTION_STATUS_UPDATED", purchaseToken);
                            // Goes to the same callback method as QueryPurchasesJson results, so
                            // the Unity side has to tell the two payload shapes apart.
                            UnityPlayer.UnitySendMessage(
                                    _configuration.unityGameObjectName,
                                    _configuration.purchasesQueriedCallbackMethodName,
                                    resultJson
                            );
                        }
                    }
                }
        );
    }

    /**
     * Picks the token exactly as AcknowledgePurchase does, but consumes the purchase, which in
     * Play Billing also acknowledges it and lets the same one-time product be bought again; the
     * result is only logged.
     */
    public static void AcknowledgeConsumable(String productId) {
        Log.d(ClassName, "AcknowledgeConsumable");

        String purchaseToken = null;
        for (Purchase purchase : _purchases) {
            if (CheckIfProductPurchased(productId, purchase)) {
                if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED &&
                !purchase.isAcknowledged()) {
                    purchaseToken = purchase.getPurchaseToken();
                }
            }
        }

        if (purchaseToken != null) {
            ConsumeParams consumeParams =
                    ConsumeParams.newBuilder()
                            .setPurchaseToken(purchaseToken)
                            .build();
            _billingClient.consumeAsync(
                    consumeParams,
                    new ConsumeResponseListener() {
                        @Override
                        public void onConsumeResponse(@NonNull BillingResult billingResult, @NonNull String purchaseToken) {
                            Log.d(ClassName, "AcknowledgePurchase: " + billingResult.getResponseCode() + " " + billingResult.getDebugMessage());
                        }
                    }
            );
        }
    }

    /**
     * Shares the client and configuration with Initialize. When the client is not yet ready, the
     * work moves to onBillingSetupFinished, which runs the initialization queries instead if an
     * earlier Initialize left _setupBillingOnInitializing true.
     */
    public static void QueryPurchasesJson(String configurationJson) {
        GetInstance().SetupConfiguration(configurationJson);

        if (GetInstance().TryToBuildBillingClient()) {
            GetInstance().QueryPurchasesJson();

            Log.d(ClassName, "QueryPurchasesJson and billing client is ready");
        }
    }

    /**
     * Get the Play Store deep link URL to manage a subscription.
     *
     * Points to Google Play Store's subscription management page for the given product
     * and the current app's package name.
     *
     * @param productId The subscription product ID to manage.
     *                  Can be null or empty to open the subscription list page.
     * @return The Play Store subscription management URL.
     */
    public static String GetSubscriptionDeepLinkUrl(String productId) {
        // Example: productId "premium" gives the subscriptions page with "?sku=premium&package="
        // plus the app's package name appended. The ID is inserted as is, without URL encoding.
        if (productId == null || productId.isEmpty()) {
            // No specific product — open the subscription list page
            return "https://play.google.com/store/account/subscriptions";
        }

        String packageName = UnityPlayer.currentActivity.getPackageName();

        return "https://play.google.com/store/account/subscriptions"
                + "?sku=" + productId
                + "&package=" + packageName;
    }

    /**
     * purchasesHash is a new local set shared by both callbacks through the closure. Each callback
     * marks its flag, adds its list and checks for completion, and only the callback that finds no
     * false flag sends the combined list. The response codes are not inspected, so a failed query
     * still counts as received and adds whatever list it got.
     */
    private void QueryPurchasesJson() {
        final HashSet<Purchase> purchasesHash = new HashSet<Purchase>();

        // Cleared first so that flags from an earlier call cannot count as replies to this one.
        _requestsTags.clear();
        _requestsTags.put("INAPP_Purchases_Response", false);
        _requestsTags.put("SUBS_Purchases_Response", false);

        QueryPurchasesAsync(
                BillingClient.ProductType.INAPP,
                new PurchasesResponseListener() {
                    @Override
                    public void onQueryPurchasesResponse(@NonNull BillingResult billingResult,
                                                         @NonNull List<Purchase> list) {
                        UpdateRequestTagStatus(
                                _requestsTags,
                                BillingClient.ProductType.INAPP,
                                "INAPP_Purchases_Response",
                                "SUBS_Purchases_Response");

                        purchasesHash.addAll(list);
                        CheckIfReceivedAllPurchasesAndHistory(purchasesHash);
                    }
                }
        );

        QueryPurchasesAsync(
                BillingClient.ProductType.SUBS,
                new PurchasesResponseListener() {
                    @Override
                    public void onQueryPurchasesResponse(@NonNull BillingResult billingResult,
                                                         @NonNull List<Purchase> list) {
                        UpdateRequestTagStatus(
                                _requestsTags,
                                BillingClient.ProductType.SUBS,
                                "INAPP_Purchases_Response",
                                "SUBS_Purchases_Response");

                        purchasesHash.addAll(list);
                        CheckIfReceivedAllPurchasesAndHistory(purchasesHash);
                    }
                }
        );
    }

    private void CheckIfReceivedAllPurchasesAndHistory(final HashSet<Purchase> purchasesHash) {
        Log.d(ClassName, "CheckIfReceivedAllPurchasesAndHistory purchasesHash.size = " + purchasesHash.size());
        // Reads _requestsTags, the flags of QueryPurchasesJson, not the initialization flags.
        if (!_requestsTags.containsValue(false)) {
            Log.d(ClassName, "Received All Purchases And History");

            List<String> purchaseJsonList = new ArrayList<String>();
            if (purchasesHash != null && purchasesHash.size() > 0) {
                for (Purchase purchase : purchasesHash) {
                    purchaseJsonList.add(purchase.getOriginalJson());
                }
            }

            // Left null, so Gson omits purchasesHistoryRecords and the payload carries only the
            // purchases.
            List<String> purchaseHistoryRecordJsonList = null;

            String purchasesAndHistoryResponseJson = GetQueryPurchasesAndHistoryResponseDataJson(purchaseJsonList, purchaseHistoryRecordJsonList);
            Log.d(ClassName, "CheckIfReceivedAllPurchasesAndHistory purchasesAndHistoryResponseJson: " + purchasesAndHistoryResponseJson);

            SendUnityMessage(
                    _configuration.unityGameObjectName,
                    _configuration.purchasesQueriedCallbackMethodName,
                    purchasesAndHistoryResponseJson);
        } else {
            Log.d(ClassName, "Do NOT Received All Purchases And History");
        }
    }

    /**
     * Only the first call parses; later calls keep the first configuration even when given
     * different JSON.
     */
    private void SetupConfiguration(String configurationJson) {
        if (_configuration == null) {
            _configuration = new DPGoogleBillingConfiguration();
            _configuration = _gson.fromJson(
                    configurationJson,
                    DPGoogleBillingConfiguration.class );
            Log.d(ClassName, "Setup Configuration:" + _gson.toJson(configurationJson));
        }
    }

    /**
     * Returns true only when the client is already connected. Otherwise it calls startConnection
     * and returns false, and the caller's work continues in onBillingSetupFinished. Each call that
     * returns false starts another connection attempt.
     */
    private boolean TryToBuildBillingClient() {
        if (_billingClient == null) {
            // Registers the singleton as the PurchasesUpdatedListener, allows pending purchases
            // for one-time products and turns on the library's automatic service reconnection.
            _billingClient = BillingClient
                    .newBuilder(UnityPlayer.currentActivity)
                    .setListener(GetInstance())
                    .enablePendingPurchases(PendingPurchasesParams.newBuilder().enableOneTimeProducts().build())
                    .enableAutoServiceReconnection()
                    .build();
            Log.d(ClassName, "Build Billing Client");
        }

        if (_billingClient != null) {
            if (_billingClient.isReady()) {
                return true;
            }

            // Not ready yet: start connecting, the result arrives in onBillingSetupFinished
            _billingClient.startConnection(GetInstance());
            Log.d(ClassName, "start to connect billing client");
        }

        return false;
    }

    private void RetryToConnect() {
        // After MaxRetries attempts, no further reconnect is tried until a successful setup resets
        // _retries.
        if (_retries < MaxRetries) {
            if (_billingClient != null) {
                try {
                    // Operator precedence makes this (RetryDelayMs * _retries) + 1, so with _retries
                    // at 0, 1 and 2 the waits are 1, 2001 and 4001 ms. The sleep blocks the
                    // calling thread for that long.
                    TimeUnit.MILLISECONDS.sleep(RetryDelayMs * _retries + 1);
                    _billingClient.startConnection(GetInstance());
                    // Count the current retry attempt
                    _retries += 1;
                } catch (InterruptedException exception) {
                    // After an interruption the connection is not restarted and _retries is not
                    // increased, so that attempt does not count toward MaxRetries.
                    Log.e(ClassName, "retry to connect billing client exception" + exception.getMessage());
                }
            }
        }
    }

    /**
     * Needs a non-null _billingClient, and skuType is expected to be INAPP or SUBS, the two values
     * UpdateRequestTagStatus understands when the response comes back.
     */
    private static void QueryPurchasesAsync(final String skuType,
                                            PurchasesResponseListener responseListener) {
        _billingClient.queryPurchasesAsync(
                QueryPurchasesParams.newBuilder()
                        .setProductType(skuType)
                        .build(),
                responseListener
        );
    }
    //</editor-fold>


    //<editor-fold desc="Initializing">
    private void SendInitializationFailedMessage(int responseCode) {
        // Sets _isInitializedFailed so that pending initialization steps stop, and clears
        // _setupBillingOnInitializing so that a later successful setup runs only the plain
        // purchase query. Disconnects and unknown product types also call it, so Unity can receive
        // this callback more than once.
        Log.e(ClassName, "Initialize Google Billing Failed");
        _isInitializedFailed = true;
        _setupBillingOnInitializing = false;

        // These null guards let the method run before any configuration exists; SendUnityMessage
        // then drops the message.
        String objectName = _configuration != null ? _configuration.unityGameObjectName : null;
        String initFailedCallback = _configuration != null ? _configuration.initializeFailedCallbackMethodName : null;
        // The failure payload is the bare response code as a decimal string, not JSON.
        String errorMessage = Integer.toString(responseCode);

        SendUnityMessage(
                objectName,
                initFailedCallback,
                errorMessage);
    }

    private void QueryPurchasesOnInitializing(final String skuType) {
        if (_isInitializedFailed) return;

        Log.d(ClassName, "QueryPurchasesOnInitializing " + skuType);

        // A client that is not ready fails the whole initialization instead of waiting for a
        // connection.
        if (!_billingClient.isReady()) {
            Log.e(ClassName, "QueryPurchasesOnInitializing: BillingClient is not ready");
            SendInitializationFailedMessage(BillingClient.BillingResponseCode.ERROR);
        } else {
            QueryPurchasesAsync(
                    skuType,
                    new PurchasesResponseListener() {
                        @Override
                        public void onQueryPurchasesResponse(@NonNull BillingResult billingResult,
                                                             @NonNull List<Purchase> list) {
                            // The flag is set before the result is looked at, so a failed query
                            // still counts as received; the response code is never checked.
                            UpdateRequestTagStatus(
                                    _requestsTagsOnInitializing,
                                    skuType,
                                    "INAPP_Purchases_Response",
                                    "SUBS_Purchases_Response");

                            // Only logs; the purchases are added below whether or not the list is
                            // empty.
                            if (billingResult == null || list == null || list.size() <= 0) {
                                Log.i(ClassName, "QueryPurchases return null");
                            }

                            _purchases.addAll(list);
                            for (Purchase purchase : list) {
                                Log.e(ClassName, "QueryPurchasesOnInitializing: added purchase | id:" + purchase.getProducts());
                                _purchasesJson.add(purchase.getOriginalJson());
                            }

                            CheckIfReceivedAllResponsesOnInitializing();
                        }
                    }
            );
        }
    }

    private void QueryProductDetails(final List<String> productIds, final String skuType) {
        if (_isInitializedFailed) return;

        // An empty or missing ID list counts as an immediate reply, so completion can still be
        // reached; for example, with no subscription IDs configured, SUBS_SkuDetails_Response
        // becomes true at once.
        if (productIds == null || productIds.isEmpty()) {
            Log.i(ClassName, "QueryProductDetails " + skuType + ": product list is empty, skipping.");
            UpdateRequestTagStatus(
                    _requestsTagsOnInitializing,
                    skuType,
                    "INAPP_SkuDetails_Response",
                    "SUBS_SkuDetails_Response");
            CheckIfReceivedAllResponsesOnInitializing();
            return;
        }

        Log.d(ClassName, "QueryProductDetails " + skuType);

        // One Product entry per ID, all of the same type, sent together in a single request.
        ArrayList<QueryProductDetailsParams.Product> products =  new ArrayList<>();

        for (String productId : productIds) {
            products.add(QueryProductDetailsParams.Product.newBuilder()
                    .setProductId(productId)
                    .setProductType(skuType)
                    .build()
            );
        }

        QueryProductDetailsParams queryProductDetailsParams =
                QueryProductDetailsParams.newBuilder()
                        .setProductList(products)
                        .build();
        _billingClient.queryProductDetailsAsync(
                queryProductDetailsParams,
                new ProductDetailsResponseListener() {
                    @Override
                    public void onProductDetailsResponse(
                            @NonNull BillingResult billingResult,
                            @NonNull QueryProductDetailsResult queryProductDetailsResult) {
                        // Drops replies that arrive after another request has already failed the
                        // initialization.
                        if (_isInitializedFailed) return;

                        if (billingResult == null) {
                            Log.wtf(ClassName, "onProductDetailsResponse: null BillingResult");
                            SendInitializationFailedMessage(BillingClient.BillingResponseCode.ERROR);
                            return;
                        }

                        // The flag is set before the code is checked, but unlike the purchase
                        // callbacks, a non-OK code below fails the initialization.
                        UpdateRequestTagStatus(
                                _requestsTagsOnInitializing,
                                skuType,
                                "INAPP_SkuDetails_Response",
                                "SUBS_SkuDetails_Response");

                        int responseCode = billingResult.getResponseCode();
                        String debugMessage = billingResult.getDebugMessage();
                        if (responseCode == BillingClient.BillingResponseCode.OK) {
                            List<ProductDetails> skuDetailsList = queryProductDetailsResult.getProductDetailsList();
                            Log.i(ClassName, "onProductDetailsResponse: "
                                    + responseCode + " " + debugMessage + " " + (skuDetailsList != null ? skuDetailsList.size() : 0));

                            if (skuDetailsList != null) {
                                // Each result is stored twice: as the object that purchases are
                                // launched with, and as DTO JSON for the Unity payload.
                                _productDetails.addAll(skuDetailsList);
                                for (ProductDetails details : skuDetailsList) {
                                    SkuDetailDto skuDetailDto =
                                            DPGoogleBilling.ConvertProductDetailsToSkuDetailDto(details);
                                    _productDetailsJson.add(_gson.toJson(skuDetailDto));
                                }
                            }

                            CheckIfReceivedAllResponsesOnInitializing();
                        } else {
                            Log.wtf(ClassName, "onProductDetailsResponse: " + responseCode + " " + debugMessage);
                            SendInitializationFailedMessage(responseCode);
                        }
                    }
                }
        );
    }

    private void QueryAllPurchasesAndHistoryOnInitializing() {
        // All four flags are set to false before any request starts, so a callback that completes
        // early cannot find a half-filled table with no false value and report success too soon.
        _requestsTagsOnInitializing.clear();
        _requestsTagsOnInitializing.put("INAPP_Purchases_Response", false);
        _requestsTagsOnInitializing.put("SUBS_Purchases_Response", false);
        _requestsTagsOnInitializing.put("INAPP_SkuDetails_Response", false);
        _requestsTagsOnInitializing.put("SUBS_SkuDetails_Response", false);

        // The replies may come back in any order; completion depends only on the flags, not on the
        // order of these calls.
        QueryPurchasesOnInitializing(BillingClient.ProductType.INAPP);
        QueryPurchasesOnInitializing(BillingClient.ProductType.SUBS);
        QueryProductDetails(_configuration.iapSkuProductsIds, BillingClient.ProductType.INAPP);
        QueryProductDetails(_configuration.subscriptionProductsIds, BillingClient.ProductType.SUBS);
    }

    /**
     * inappKey and subsKey let one routine mark either the purchase flags or the product detail
     * flags in either table. An unknown product type marks nothing and fails the initialization
     * with DEVELOPER_ERROR.
     */
    private void UpdateRequestTagStatus(Hashtable<String, Boolean> table, String skuType, String inappKey, String subsKey) {
        // Mark the response for this product type as received
        switch (skuType) {
            case BillingClient.ProductType.INAPP:
                table.put(inappKey, true);
                break;
            case BillingClient.ProductType.SUBS:
                table.put(subsKey, true);
                break;
            default:
                Log.e(ClassName, "skuType is invalid");
                SendInitializationFailedMessage(BillingClient.BillingResponseCode.DEVELOPER_ERROR);
                break;
        }
    }

    private void CheckIfReceivedAllResponsesOnInitializing() {
        // The lists are copied from the accumulated sets, so their order follows HashSet
        // iteration. Because the sets are never cleared, they also hold anything added by earlier
        // initialization runs.
        if (!_requestsTagsOnInitializing.containsValue(false)) {
            Log.d(ClassName, "Received All Responses On Initializing");

            InitializationResponseData responseData = new InitializationResponseData();
            responseData.purchases = new ArrayList<String>(_purchasesJson);
            responseData.purchasesHistoryRecords = new ArrayList<String>(_purchasesHistoryRecordsJson);
            responseData.skuDetails = new ArrayList<String>(_productDetailsJson);

            String responseDataJson = _gson.toJson(responseData);
            SendUnityMessage(
                    _configuration.unityGameObjectName,
                    _configuration.initializeSuccessCallbackMethodName,
                    responseDataJson);
        } else {
            Log.d(ClassName, "NOT All Responses Received On Initializing");
        }
    }
    //</editor-fold>


    //<editor-fold desc="BillingClientStateListener">
    @Override
    public void onBillingSetupFinished(@NonNull BillingResult billingResult) {
        int responseCode = billingResult.getResponseCode();
        Log.d(ClassName, "onBillingSetupFinished: ResponseCode: " + responseCode + "| ResponseMessage: " + billingResult.getDebugMessage());

        if(billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK)
        {
            // A successful connection resets the retry count, so a later disconnect again gets the
            // full MaxRetries attempts.
            _retries = 0;

            // Chooses the follow-up work for the connection: the four initialization queries after
            // Initialize, otherwise the two plain purchase queries.
            if (_setupBillingOnInitializing) {
                QueryAllPurchasesAndHistoryOnInitializing();
            } else {
                QueryPurchasesJson();
            }
        } else {
            // Any non-OK setup code is reported as an initialization failure, even when
            // QueryPurchasesJson started the connection.
            SendInitializationFailedMessage(responseCode);
        }
    }

    @Override
    public void onBillingServiceDisconnected() {
        Log.d(ClassName, "onBillingServiceDisconnected: ");
        // The retry blocks this callback for its wait before reconnecting. Afterwards the
        // initialization-failed callback is always sent with SERVICE_DISCONNECTED, which also sets
        // _isInitializedFailed so that an initialization still in progress stops.
        RetryToConnect();
        SendInitializationFailedMessage(BillingClient.BillingResponseCode.SERVICE_DISCONNECTED);
    }
    //</editor-fold>


    //<editor-fold desc="PurchasesUpdatedListener">
    @Override
    public void onPurchasesUpdated(@NonNull BillingResult billingResult,
                                   @Nullable List<Purchase> list) {
        // Receives purchase-flow results. A purchase reaches the success callback only when the
        // code is OK, the list is non-null and no purchase in it is pending; every other outcome
        // goes to the failure callback with PurchasingResponseData JSON holding the code and any
        // purchases.
        Log.d(ClassName, "onPurchasesUpdated: ");

        if (billingResult == null) {
            Log.wtf(ClassName, "onPurchasesUpdated: null BillingResult");

            String responseDataJson = GetPurchaseResponseDataJson(BillingClient.BillingResponseCode.ERROR, null);
            SendUnityMessage(
                    _configuration.unityGameObjectName,
                    _configuration.purchaseFailedCallbackMethodName,
                    responseDataJson);
            return;
        }

        int responseCode = billingResult.getResponseCode();
        String debugMessage = billingResult.getDebugMessage();

        // Built before the switch so that failure payloads also carry any purchases Play returned.
        List<String> purchaseJsonList = new ArrayList<String>();
        if (null != list) {
            for (Purchase purchase : list) {
                purchaseJsonList.add(purchase.getOriginalJson());
            }
        }

        String responseDataJson = GetPurchaseResponseDataJson(responseCode, purchaseJsonList);

        Log.d(ClassName, "onPurchasesUpdated: responseCode=" + responseCode + " debugMessage=" + debugMessage);
        switch (responseCode) {
            case BillingClient.BillingResponseCode.OK:
                if (list == null) {
                    Log.e(ClassName, "onPurchasesUpdated: null purchase list");
                    SendUnityMessage(
                            _configuration.unityGameObjectName,
                            _configuration.purchaseFailedCallbackMethodName,
                            responseDataJson);
                } else {
                    Log.e(ClassName, "onPurchasesUpdated responseDataJson = " + responseDataJson);

                    // Each pending purchase gets its own failure message, marked isPending and
                    // carrying the OK code. If any purchase in the list is pending, none are
                    // cached and no success is sent; for example, [A purchased, B pending]
                    // produces only one pending message, for B.
                    boolean hasPendingTransaction = false;
                    for (Purchase purchase : list) {
                        if (purchase.getPurchaseState() == Purchase.PurchaseState.PENDING) {
                            String pendingResult = GetPendingPurchaseResponseDataJson(responseCode, purchase.getOriginalJson());
                            SendUnityMessage(
                                    _configuration.unityGameObjectName,
                                    _configuration.purchaseFailedCallbackMethodName,
                                    pendingResult);
                            Log.d(ClassName, "onPurchasesUpdated: Pending transaction for " + purchase.getProducts());
                            hasPendingTransaction = true;
                        }
                    }

                    // Caching happens only here, so AcknowledgePurchase and AcknowledgeConsumable
                    // can find purchases made in this session.
                    if (!hasPendingTransaction) {
                        _purchases.addAll(list);
                        SendUnityMessage(
                                _configuration.unityGameObjectName,
                                _configuration.purchaseSuccessCallbackMethodName,
                                responseDataJson);
                    }
                }
                break;
            // This and the remaining cases differ only in their log text; each sends the full
            // payload, so Unity tells them apart by its code.
            case BillingClient.BillingResponseCode.USER_CANCELED:
                Log.i(ClassName, "onPurchasesUpdated: User canceled the purchase");
                SendUnityMessage(
                        _configuration.unityGameObjectName,
                        _configuration.purchaseFailedCallbackMethodName,
                        responseDataJson);
                break;
            case BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED:
                Log.i(ClassName, "onPurchasesUpdated: The user already owns this item");
                SendUnityMessage(
                        _configuration.unityGameObjectName,
                        _configuration.purchaseFailedCallbackMethodName,
                        responseDataJson);
                break;
            case BillingClient.BillingResponseCode.DEVELOPER_ERROR:
                Log.e(ClassName, "onPurchasesUpdated: Developer error means that Google Play does not recognize the configuration. If you are just getting started, make sure you have configured the application correctly in the Google Play Console. The SKU product ID must match and the APK you are using must be signed with release keys.");
                SendUnityMessage(
                        _configuration.unityGameObjectName,
                        _configuration.purchaseFailedCallbackMethodName,
                        responseDataJson);
                break;
            default:
                Log.wtf(ClassName, "onPurchasesUpdated: " + responseCode + " " + debugMessage);
                SendUnityMessage(
                        _configuration.unityGameObjectName,
                        _configuration.purchaseFailedCallbackMethodName,
                        responseDataJson);
                break;
        }
    }
    //</editor-fold>

    //<editor-fold desc="Helpers">
    private static String GetPurchaseResponseDataJson(int responseCode, List<String> purchaseJsonList) {
        // A null purchase list is left out of the JSON, since Gson skips null fields by default.
        PurchasingResponseData purchaseResponseData = new PurchasingResponseData();
        purchaseResponseData.code = responseCode;
        purchaseResponseData.purchases = purchaseJsonList;
        return _gson.toJson(purchaseResponseData);
    }

    private static String GetQueryPurchasesAndHistoryResponseDataJson(
            List<String> purchaseJsonList,
            List<String> purchaseHistoryRecordJsonList) {
        QueryPurchasesAndHistoryResponseData queryPurchasesAndHistoryResponseData = new QueryPurchasesAndHistoryResponseData();
        queryPurchasesAndHistoryResponseData.purchases = purchaseJsonList;
        queryPurchasesAndHistoryResponseData.purchasesHistoryRecords =purchaseHistoryRecordJsonList;
        return _gson.toJson(queryPurchasesAndHistoryResponseData);
    }

    private static String GetAcknowledgeResponseDataJson(int responseCode, String productId) {
        AcknowledgeResponseData acknowledgeResponseData = new AcknowledgeResponseData();
        acknowledgeResponseData.code = responseCode;
        acknowledgeResponseData.productId = productId;
        return _gson.toJson(acknowledgeResponseData);
    }

    /**
     * isPending set to true lets Unity tell a pending purchase apart from a real failure, because
     * both arrive on the purchase-failed callback.
     */
    private static String GetPendingPurchaseResponseDataJson(int responseCode, String purchaseJson) {
        PendingPurchaseResponseData pendingResponseData = new PendingPurchaseResponseData();
        pendingResponseData.code = responseCode;
        pendingResponseData.purchaseJson = purchaseJson;
        pendingResponseData.isPending = true;
        return _gson.toJson(pendingResponseData);
    }

    private static String GetInAppMessageResultJson(String status, String purchaseToken) {
        InAppMessageResponseData inAppMessageResponse = new InAppMessageResponseData();
        inAppMessageResponse.status = status;
        inAppMessageResponse.purchaseToken = purchaseToken;
        return _gson.toJson(inAppMessageResponse);
    }

    /**
     * Matches when any product ID of the purchase equals productId ignoring case, so a purchase
     * with several products matches each of them.
     */
    private static boolean CheckIfProductPurchased(String productId, Purchase purchase) {
        for (String subProductId : purchase.getProducts()) {
            if (productId.equalsIgnoreCase(subProductId)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Flattens ProductDetails into the SKU-style DTO that Unity reads. One-time products take
     * their price fields from the one-time offer. Subscription offers are applied in list order:
     * each base plan overwrites the base price fields, and each other offer overwrites the trial
     * or intro fields, so the last offer of each kind wins.
     */
    private static SkuDetailDto ConvertProductDetailsToSkuDetailDto(ProductDetails productDetails) {
        SkuDetailDto skuDetailDto = new SkuDetailDto();
        skuDetailDto.productId = productDetails.getProductId();
        skuDetailDto.packageName = UnityPlayer.currentActivity.getPackageName();
        skuDetailDto.type = productDetails.getProductType();
        skuDetailDto.title = productDetails.getTitle();
        skuDetailDto.description = productDetails.getDescription();

        ProductDetails.OneTimePurchaseOfferDetails oneTimePurchaseOfferDetails =
                productDetails.getOneTimePurchaseOfferDetails();
        if (oneTimePurchaseOfferDetails != null) {
            skuDetailDto.price = oneTimePurchaseOfferDetails.getFormattedPrice();
            // Micros are stored as a decimal string; for example, a price of 0.99 is 990000 micros
            // and becomes "990000".
            skuDetailDto.price_amount_micros = String.valueOf(oneTimePurchaseOfferDetails.getPriceAmountMicros());
            skuDetailDto.price_currency_code = oneTimePurchaseOfferDetails.getPriceCurrencyCode();
            skuDetailDto.skuDetailsToken = oneTimePurchaseOfferDetails.getOfferToken();
            // Set to empty and use full price micros if available below
            skuDetailDto.original_price = "";
            // Map strikethrough price if available
            Long fullPriceMicros = oneTimePurchaseOfferDetails.getFullPriceMicros();
            if (fullPriceMicros != null) {
                skuDetailDto.original_price_micros = String.valueOf(fullPriceMicros);
            }
        }

        List<ProductDetails.SubscriptionOfferDetails> subscriptionOfferDetailsList =
                productDetails.getSubscriptionOfferDetails();
        // Offers with no recurring phases are skipped, so an offer made only of non-recurring
        // phases leaves the DTO unchanged.
        if (subscriptionOfferDetailsList != null && !subscriptionOfferDetailsList.isEmpty()) {
            for (ProductDetails.SubscriptionOfferDetails offer : subscriptionOfferDetailsList) {
                List<ProductDetails.PricingPhase> phases = getRecurringPhases(offer);
                if (phases == null || phases.isEmpty()) {
                    continue;
                }

                if (offer.getOfferId() == null) {
                    applyBasePlanPricing(skuDetailDto, offer.getOfferToken(), phases);
                } else {
                    applyOfferPricing(skuDetailDto, phases);
                }
            }
        }

        return skuDetailDto;
    }

    /**
     * Keeps every phase whose recurrence mode is not NON_RECURRING, which keeps the finite and
     * infinite ones. It returns null when the offer has no phases, and an empty list when all of
     * them are non-recurring; the caller skips both.
     */
    private static List<ProductDetails.PricingPhase> getRecurringPhases(
            ProductDetails.SubscriptionOfferDetails subscriptionOfferDetails) {
        ProductDetails.PricingPhases pricingPhases =
                subscriptionOfferDetails.getPricingPhases();
        if (pricingPhases == null) {
            return null;
        }
        List<ProductDetails.PricingPhase> allPhases =
                pricingPhases.getPricingPhaseList();
        if (allPhases == null || allPhases.isEmpty()) {
            return null;
        }
        List<ProductDetails.PricingPhase> result = new ArrayList<>();
        for (ProductDetails.PricingPhase phase : allPhases) {
            if (phase.getRecurrenceMode()
                    != ProductDetails.RecurrenceMode.NON_RECURRING) {
                result.add(phase);
            }
        }
        return result;
    }

    private static void applyBasePlanPricing(
            SkuDetailDto dto,
            String skuDetailsToken,
            List<ProductDetails.PricingPhase> phases) {
        // Prefer the infinitely recurring phase;
        // fall back to the first remaining phase if none is infinitely recurring.
        for (ProductDetails.PricingPhase phase : phases) {
            if (phase.getRecurrenceMode()
                    == ProductDetails.RecurrenceMode.INFINITE_RECURRING) {
                setBasePlanPhase(dto, skuDetailsToken, phase);
                return;
            }
        }
        if (!phases.isEmpty()) {
            setBasePlanPhase(dto, skuDetailsToken, phases.get(0));
        }
    }

    private static void setBasePlanPhase(
            SkuDetailDto dto,
            String skuDetailsToken,
            ProductDetails.PricingPhase phase) {
        // The base plan's offer token takes the place of any one-time offer token, and the billing
        // period comes as an ISO 8601 duration such as P1M.
        dto.skuDetailsToken = skuDetailsToken;
        dto.price = phase.getFormattedPrice();
        dto.price_amount_micros = String.valueOf(phase.getPriceAmountMicros());
        dto.price_currency_code = phase.getPriceCurrencyCode();
        dto.subscriptionPeriod = phase.getBillingPeriod();
        dto.original_price = "";
    }

    private static void applyOfferPricing(
            SkuDetailDto dto,
            List<ProductDetails.PricingPhase> phases) {
        // Only the first phase is treated as the trial/intro phase; later ones are ignored.
        for (ProductDetails.PricingPhase phase : phases) {
            // A zero price marks a free trial, and any other price marks an intro price. For
            // example, with an intro offer [P1M at 0.99 for 3 cycles, P1M at 4.99 recurring], the
            // intro fields get 0.99, period P1M and 3 cycles, and freeTrialPeriod is left as it
            // was.
            if (phase.getPriceAmountMicros() == 0) {
                dto.freeTrialPeriod = phase.getBillingPeriod();
            } else {
                dto.introductoryPrice = phase.getFormattedPrice();
                dto.introductoryPriceAmountMicros = phase.getPriceAmountMicros();
                dto.introductoryPricePeriod = phase.getBillingPeriod();
                dto.introductoryPriceCycles = phase.getBillingCycleCount();
            }
            break;
        }
    }
    //</editor-fold>
}
