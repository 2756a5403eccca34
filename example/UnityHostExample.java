/*
 * Calls every plug-in once in a fixed order. Billing is stocked and initialized, and a purchase is
 * attempted. A camera permission is asked for and granted through the system prompt. Then a popup
 * is answered, a test-mode action is forwarded, and Back is sent to a text field.
 * printUnityMessages uses the printed counter as a cursor into the Unity log, so each call prints
 * only the entries added since the last call. Steps that queue work on the main thread are
 * followed by idling its looper.
 */
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.KeyEvent;

import com.android.billingclient.api.BillingClient;
import com.prisania.dpgooglebilling.DPGoogleBilling;
import com.prisania.nativetestmodereceiver.NativeTestModeActionForwarder;
import com.prisania.permissionhelper.PermissionHelper;
import com.unity3d.player.UnityPlayer;

import ixlefen.prisania.com.popupplugin.UnityToAndroidBridge;
import ru.soldeza.mobileinput.DPEditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

import java.util.List;

/**
 * Plays Unity's part on an Android device (Robolectric): sets UnityPlayer.currentActivity, calls
 * each plug-in's entry points once as a Unity script would, and prints what reaches Unity.
 * Run: mvn -q test -Dtest=UnityHostExample
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHostExample {
    /**
     * Replies go to the Unity object Store under these method names. The two id lists must match
     * the products stocked in run.
     */
    private static final String Configuration = "{\"unityGameObjectName\":\"Store\","
            + "\"initializeSuccessCallbackMethodName\":\"OnInitialized\","
            + "\"initializeFailedCallbackMethodName\":\"OnInitializeFailed\","
            + "\"purchaseSuccessCallbackMethodName\":\"OnPurchased\","
            + "\"purchaseFailedCallbackMethodName\":\"OnPurchaseFailed\","
            + "\"purchasesQueriedCallbackMethodName\":\"OnPurchasesQueried\","
            + "\"iapSkuProductsIds\":[\"gems_100\"],\"subscriptionProductsIds\":[\"vip_monthly\"]}";

    /**
     * This only grows. With one Unity entry after Initialize and two after Purchase, the second
     * call prints entry 1 alone.
     */
    private int printed;

    @Test
    public void run() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The plug-ins find the activity through this field, so it is set first.
        UnityPlayer.currentActivity = activity;

        System.out.println("== Billing: Initialize");
        // Stocked before Initialize, which asks the billing client for the ids listed in
        // Configuration.
        BillingClient.addProduct("{\"productId\":\"gems_100\",\"productType\":\"inapp\","
                + "\"title\":\"100 gems\",\"description\":\"A bag of gems\","
                + "\"oneTimePurchaseOfferDetails\":{\"formattedPrice\":\"$1.99\","
                + "\"priceAmountMicros\":1990000,\"priceCurrencyCode\":\"USD\",\"offerToken\":\"gems-offer\"}}");
        BillingClient.addProduct("{\"productId\":\"vip_monthly\",\"productType\":\"subs\","
                + "\"title\":\"VIP\",\"description\":\"Monthly VIP pass\",\"subscriptionOfferDetails\":["
                + "{\"offerToken\":\"vip-base\",\"pricingPhases\":{\"pricingPhaseList\":[{\"formattedPrice\":\"$4.99\","
                + "\"priceAmountMicros\":4990000,\"priceCurrencyCode\":\"USD\",\"billingPeriod\":\"P1M\","
                + "\"recurrenceMode\":1}]}}]}");
        DPGoogleBilling.Initialize(Configuration);
        printUnityMessages();

        System.out.println("== Billing: Purchase(gems_100)");
        // No purchase is queued for the flow, so this ends on OnPurchaseFailed.
        DPGoogleBilling.Purchase("gems_100");
        printUnityMessages();

        System.out.println("== Billing: GetSubscriptionDeepLinkUrl(vip_monthly) -> "
                + DPGoogleBilling.GetSubscriptionDeepLinkUrl("vip_monthly"));

        String camera = Manifest.permission.CAMERA;
        System.out.println("== Permissions: hasPermission(CAMERA) -> " + PermissionHelper.hasPermission(camera));
        System.out.println("== Permissions: canRequestPermission(CAMERA) -> " + PermissionHelper.canRequestPermission(camera));
        System.out.println("== Permissions: requestPermission(CAMERA); the user allows it");
        PermissionHelper.requestPermission(camera,
                result -> System.out.println("  PermissionReceiver <- " + result));
        // The prompt exists only after the main looper has run the request.
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.IntentForResult prompt = shadowOf(activity).getNextStartedActivityForResult();
        // Granted before the answer so that the later hasPermission check reads true.
        shadowOf(activity.getApplication()).grantPermissions(camera);
        // The names and results extras as the system prompt returns them: one granted camera
        // permission.
        shadowOf(activity).receiveResult(prompt.intent, Activity.RESULT_OK, new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, new String[]{camera})
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS,
                        new int[]{PackageManager.PERMISSION_GRANTED}));
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("== Permissions: hasPermission(CAMERA) -> " + PermissionHelper.hasPermission(camera));
        PermissionHelper.showAppSettings();
        // showAppSettings starts an activity without awaiting a result, so it is read with
        // getNextStartedActivity.
        Intent settings = shadowOf(activity).getNextStartedActivity();
        System.out.println("== Permissions: showAppSettings() started " + settings.getAction() + " " + settings.getDataString());

        System.out.println("== Popup: ShowDialogPopup; the player taps \"Yes\"");
        UnityToAndroidBridge.ShowDialogPopup("Quit", "Leave the game?", "Yes", "No");
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        // After idling, Unity gets 0 on DPAndroidIxleFen.OnDialogPopUpCallBack, which the call
        // below prints.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        printUnityMessages();

        // No test-mode app is installed here, so this prints false.
        System.out.println("== Test mode: forwardActionsToTestModeApp(\"ResetProgress\") -> "
                + NativeTestModeActionForwarder.forwardActionsToTestModeApp("ResetProgress"));

        System.out.println("== Text field: DPEditText, Back pressed and released");
        DPEditText editText = new DPEditText(activity);
        editText.setBackButtonPressedListener(() -> System.out.println("  OnBackButtonPressedListener called"));
        // Both halves of a Back press take the pre-IME path, which a view sees before the keyboard
        // does. The output shows when the listener fires.
        editText.dispatchKeyEventPreIme(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        editText.dispatchKeyEventPreIme(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    }

    /** Prints the messages that reached Unity since the last call. */
    private void printUnityMessages() {
        List<ShadowLog.LogItem> messages = ShadowLog.getLogsForTag("Unity");
        for (; printed < messages.size(); printed++) {
            System.out.println("  Unity <- " + messages.get(printed).msg);
        }
    }
}
