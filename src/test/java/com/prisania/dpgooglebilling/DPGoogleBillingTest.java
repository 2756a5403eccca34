/*
 * Exercises DPGoogleBilling through what reaches Unity. setUp stocks the billing client once with
 * three one-time products, three subscriptions and two owned purchases, then calls Initialize
 * before every test. Tests read replies with UnityMessages, launched flows from the BillingClient
 * log, and the store's state through getOwnedPurchases. Product JSON is written single-quoted and
 * turned into real JSON by json. Purchases queued in one test stay owned for later tests, so
 * checks find purchases by token or with contains, never by position.
 */
package com.prisania.dpgooglebilling;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.google.gson.Gson;
import com.unity3d.player.UnityMessages;
import com.unity3d.player.UnityPlayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;

/**
 * Billing jobs against the stand-in store. DPGoogleBilling keeps its state for the whole JVM, so
 * the store is stocked once and every test starts after Initialize.
 */
@RunWith(RobolectricTestRunner.class)
public class DPGoogleBillingTest {
    /**
     * Package-private so the disconnect and connection-failure tests start billing with the same
     * callbacks. Its ids match the products stocked in setUp.
     */
    static final String Configuration = json("{'unityGameObjectName':'Store',"
            + "'initializeSuccessCallbackMethodName':'OnInitialized',"
            + "'initializeFailedCallbackMethodName':'OnInitializeFailed',"
            + "'purchaseSuccessCallbackMethodName':'OnPurchased',"
            + "'purchaseFailedCallbackMethodName':'OnPurchaseFailed',"
            + "'purchasesQueriedCallbackMethodName':'OnPurchasesQueried',"
            + "'iapSkuProductsIds':['gold','gems','potion'],"
            + "'subscriptionProductsIds':['vip','pro','basic']}");
    /**
     * Kept as exact strings because Initialize and QueryPurchasesJson send each owned purchase's
     * JSON as given, so contains compares them character for character. Only vip is marked
     * acknowledged.
     */
    private static final String OwnedGold = json("{'products':['gold'],'purchaseState':1,'purchaseToken':'gold-token'}");
    private static final String OwnedVip = json("{'products':['vip'],'purchaseState':1,'purchaseToken':'vip-token','acknowledged':true}");
    /**
     * Static so the products are added only once per JVM, since the billing client keeps them
     * across tests.
     */
    private static boolean storeStocked;

    private final Gson gson = new Gson();
    private Activity activity;

    /**
     * Swaps every single quote for a double quote, so no value written through it may contain an
     * apostrophe.
     */
    static String json(String singleQuoted) {
        return singleQuoted.replace('\'', '"');
    }

    /**
     * Builds one single-quoted pricing phase. It becomes real JSON only when subscription passes
     * the whole product through json.
     */
    private static String phase(String price, long micros, String period, int cycles, int recurrenceMode) {
        return "{'formattedPrice':'" + price + "','priceAmountMicros':" + micros + ",'priceCurrencyCode':'USD',"
                + "'billingPeriod':'" + period + "','billingCycleCount':" + cycles + ",'recurrenceMode':" + recurrenceMode + "}";
    }

    /**
     * A null offerId leaves the key out, making a base-plan offer. trial and intro are developer
     * offers, which the purchase test expects to be preferred.
     */
    private static String offer(String offerId, String token, String... phases) {
        return "{" + (offerId == null ? "" : "'offerId':'" + offerId + "',") + "'offerToken':'" + token + "',"
                + "'pricingPhases':{'pricingPhaseList':[" + String.join(",", phases) + "]}}";
    }

    private static String subscription(String id, String... offers) {
        return json("{'productId':'" + id + "','productType':'subs','title':'" + id + "',"
                + "'subscriptionOfferDetails':[" + String.join(",", offers) + "]}");
    }

    /**
     * fullPrice is pasted in raw after the offer token, so it must be empty or begin with a comma,
     * like gold's fullPriceMicros of 2990000.
     */
    private static String oneTime(String id, String price, long micros, String fullPrice) {
        return json("{'productId':'" + id + "','productType':'inapp','title':'" + id + "',"
                + "'oneTimePurchaseOfferDetails':{'formattedPrice':'" + price + "','priceAmountMicros':" + micros
                + ",'priceCurrencyCode':'USD','offerToken':'" + id + "-offer'" + fullPrice + "}}");
    }

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        UnityPlayer.currentActivity = activity;
        // JUnit builds a new instance per test, so this guard has to be static.
        if (!storeStocked) {
            storeStocked = true;
            String monthly = phase("$4.99", 4990000, "P1M", 0, 1);
            BillingClient.addProduct(oneTime("gold", "$1.99", 1990000, ",'fullPriceMicros':2990000"));
            BillingClient.addProduct(oneTime("gems", "$4.99", 4990000, ""));
            BillingClient.addProduct(oneTime("potion", "$0.99", 990000, ""));
            BillingClient.addProduct(subscription("vip", offer(null, "vip-base", monthly),
                    offer("trial", "vip-trial", phase("Free", 0, "P1W", 1, 2), monthly)));
            // pro's intro offer runs $0.49 weekly once, then $2.99 monthly for three cycles, then
            // $9.99 monthly, the base plan's price.
            BillingClient.addProduct(subscription("pro", offer(null, "pro-base", phase("$9.99", 9990000, "P1M", 0, 1)),
                    offer("intro", "pro-intro", phase("$0.49", 490000, "P1W", 1, 3),
                            phase("$2.99", 2990000, "P1M", 3, 2), phase("$9.99", 9990000, "P1M", 0, 1))));
            BillingClient.addProduct(subscription("basic", offer(null, "basic-base", monthly)));
            // Owned before the first Initialize, so its reply already lists both purchases.
            BillingClient.addOwnedPurchase(OwnedGold);
            BillingClient.addOwnedPurchase(OwnedVip);
        }
        // Called before every test. The tests that count replies rely on the log holding only this
        // test's messages.
        DPGoogleBilling.Initialize(Configuration);
    }

    /**
     * Decodes the latest OnInitialized reply, then each skuDetails element, which is JSON inside
     * JSON. Returns the first with this id, or fails the test if none matches.
     */
    private SkuDetailDto skuDetail(String productId) {
        InitializationResponseData response = gson.fromJson(
                UnityMessages.lastSentTo("Store", "OnInitialized"), InitializationResponseData.class);
        for (String skuJson : response.skuDetails) {
            SkuDetailDto dto = gson.fromJson(skuJson, SkuDetailDto.class);
            if (dto.productId.equals(productId)) {
                return dto;
            }
        }
        throw new AssertionError("no skuDetails for " + productId);
    }

    /**
     * Reads the billing client's owned purchases at this moment. null means the token is gone, as
     * after consuming.
     */
    private static Purchase owned(String purchaseToken) {
        for (Purchase purchase : BillingClient.getOwnedPurchases()) {
            if (purchase.getPurchaseToken().equals(purchaseToken)) {
                return purchase;
            }
        }
        return null;
    }

    private static List<String> launchedFlows() {
        List<String> flows = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("BillingClient")) {
            flows.add(item.msg);
        }
        return flows;
    }

    @Test
    public void initializeSendsProductDetailsAndOwnedPurchases() {
        InitializationResponseData response = gson.fromJson(
                UnityMessages.lastSentTo("Store", "OnInitialized"), InitializationResponseData.class);
        assertTrue(response.purchases.contains(OwnedGold));
        assertTrue(response.purchases.contains(OwnedVip));
        // Six: three one-time products and three subscriptions, each listed once however many
        // offers it has.
        assertEquals(6, response.skuDetails.size());

        SkuDetailDto gold = skuDetail("gold");
        assertEquals("$1.99", gold.price);
        assertEquals("1990000", gold.price_amount_micros);
        // Comes from gold's fullPriceMicros. Micros are compared as strings because SkuDetailDto
        // holds them as String.
        assertEquals("2990000", gold.original_price_micros);
        // Not in the product JSON; it is filled from the running app's package.
        assertEquals(activity.getPackageName(), gold.packageName);

        SkuDetailDto vip = skuDetail("vip");
        assertEquals("subs", vip.type);
        assertEquals("$4.99", vip.price);
        assertEquals("P1M", vip.subscriptionPeriod);
        // The free weekly phase of vip's trial offer fills freeTrialPeriod, while the token and
        // price come from the base offer.
        assertEquals("P1W", vip.freeTrialPeriod);
        assertEquals("vip-base", vip.skuDetailsToken);
    }

    @Test
    public void offersFillFreeTrialOrIntroductoryPriceFromTheFirstRecurringPhase() {
        SkuDetailDto vip = skuDetail("vip");
        // vip's trial offer is a free phase followed by the full price, so there is no
        // introductory price.
        assertNull(vip.introductoryPrice);

        // The non-recurring $0.49 phase is dropped, so the intro price is the $2.99 phase.
        SkuDetailDto pro = skuDetail("pro");
        // pro has no free phase, so it has no trial period.
        assertNull(pro.freeTrialPeriod);
        assertEquals("$2.99", pro.introductoryPrice);
        assertEquals(2990000, pro.introductoryPriceAmountMicros);
        assertEquals("P1M", pro.introductoryPricePeriod);
        assertEquals(3, pro.introductoryPriceCycles);
        assertEquals("$9.99", pro.price);
    }

    @Test
    public void purchaseEndsUnpaidByDefault() {
        // Nothing is queued with setNextFlowPurchase, so the flow ends without a purchase.
        DPGoogleBilling.Purchase("gold");

        PurchasingResponseData response = gson.fromJson(
                UnityMessages.lastSentTo("Store", "OnPurchaseFailed"), PurchasingResponseData.class);
        assertEquals(BillingClient.BillingResponseCode.USER_CANCELED, response.code);
        assertTrue(UnityMessages.sentTo("Store", "OnPurchased").isEmpty());
    }

    @Test
    public void purchaseReportsBoughtPendingAndUnknownProducts() {
        String bought = json("{'products':['gems'],'purchaseState':1,'purchaseToken':'gems-token'}");
        BillingClient.setNextFlowPurchase(bought);
        DPGoogleBilling.Purchase("gems");
        // The purchase JSON is an element of a JSON list, so its inner quotes arrive escaped with
        // a backslash, after code 0.
        assertEquals(json("{'code':0,'purchases':['") + bought.replace("\"", "\\\"") + json("']}"),
                UnityMessages.lastSentTo("Store", "OnPurchased"));

        String pending = json("{'products':['gems'],'purchaseState':2,'purchaseToken':'gems-pending'}");
        BillingClient.setNextFlowPurchase(pending);
        DPGoogleBilling.Purchase("gems");
        // A purchaseState 2 purchase goes to OnPurchaseFailed with isPending set and its JSON
        // unchanged. OnPurchased still holds only the first gems message.
        PendingPurchaseResponseData pendingResponse = gson.fromJson(
                UnityMessages.lastSentTo("Store", "OnPurchaseFailed"), PendingPurchaseResponseData.class);
        assertTrue(pendingResponse.isPending);
        assertEquals(pending, pendingResponse.purchaseJson);
        assertEquals(1, UnityMessages.sentTo("Store", "OnPurchased").size());

        // An id absent from the store is answered with a code alone.
        DPGoogleBilling.Purchase("unknown");
        assertEquals(json("{'code':4}"), UnityMessages.lastSentTo("Store", "OnPurchaseFailed"));
    }

    @Test
    public void purchaseChoosesExplicitThenDeveloperOfferThenBasePlanToken() {
        // The fifth argument names an offer token, which wins over the product's own offers.
        DPGoogleBilling.PurchaseWithParams("vip", "account", "profile", null, "chosen-token");
        // Without an explicit token, vip picks its trial developer offer over the base plan. basic
        // has only its base plan, and one-time gold logs a null token.
        DPGoogleBilling.Purchase("vip");
        DPGoogleBilling.Purchase("basic");
        DPGoogleBilling.Purchase("gold");

        List<String> flows = launchedFlows();
        assertEquals("launchBillingFlow vip offerToken chosen-token", flows.get(0));
        assertEquals("launchBillingFlow vip offerToken vip-trial", flows.get(1));
        assertEquals("launchBillingFlow basic offerToken basic-base", flows.get(2));
        assertEquals("launchBillingFlow gold offerToken null", flows.get(3));
    }

    @Test
    public void acknowledgePurchaseAcknowledgesTheOwnedPurchase() {
        // Acts on gold-token, owned since setUp. The check reads the store, not a Unity reply.
        DPGoogleBilling.AcknowledgePurchase("gold");

        assertTrue(owned("gold-token").isAcknowledged());
    }

    @Test
    public void acknowledgeConsumableConsumesThePurchase() {
        BillingClient.setNextFlowPurchase(json("{'products':['potion'],'purchaseState':1,'purchaseToken':'potion-token'}"));
        // The bought potion is owned as PURCHASED until AcknowledgeConsumable consumes it, which
        // removes it.
        DPGoogleBilling.Purchase("potion");
        assertEquals(Purchase.PurchaseState.PURCHASED, owned("potion-token").getPurchaseState());

        DPGoogleBilling.AcknowledgeConsumable("potion");

        assertNull(owned("potion-token"));
    }

    @Test
    public void queryPurchasesSendsBothTypes() {
        // Takes the same configuration JSON as Initialize and answers exactly once on
        // OnPurchasesQueried.
        DPGoogleBilling.QueryPurchasesJson(Configuration);

        List<String> queried = UnityMessages.sentTo("Store", "OnPurchasesQueried");
        assertEquals(1, queried.size());
        QueryPurchasesAndHistoryResponseData response =
                gson.fromJson(queried.get(0), QueryPurchasesAndHistoryResponseData.class);
        assertTrue(response.purchases.contains(OwnedGold));
        assertTrue(response.purchases.contains(OwnedVip));
    }

    @Test
    public void inAppMessagesForwardOnlyASubscriptionStatusUpdate() {
        // With no status update queued, nothing is sent to Unity.
        DPGoogleBilling.ShowInAppMessages();
        assertTrue(UnityMessages.sentTo("Store", "OnPurchasesQueried").isEmpty());

        // Once an update is queued for vip-token, its status and token go to Unity on the
        // purchases-queried callback.
        BillingClient.setSubscriptionStatusUpdated("vip-token");
        DPGoogleBilling.ShowInAppMessages();

        assertEquals(json("{'status':'SUBSCRIPTION_STATUS_UPDATED','purchaseToken':'vip-token'}"),
                UnityMessages.lastSentTo("Store", "OnPurchasesQueried"));
    }

    @Test
    public void subscriptionDeepLinkNamesTheProductAndPackage() {
        String list = "https://play.google.com/store/account/subscriptions";
        assertEquals(list + "?sku=vip&package=" + activity.getPackageName(),
                DPGoogleBilling.GetSubscriptionDeepLinkUrl("vip"));
        // Without a product id, the URL carries neither sku nor package; null and empty behave
        // alike.
        assertEquals(list, DPGoogleBilling.GetSubscriptionDeepLinkUrl(null));
        assertEquals(list, DPGoogleBilling.GetSubscriptionDeepLinkUrl(""));
    }
}
