/*
 * Checks the recovery path. After a successful Initialize, calling onBillingServiceDisconnected on
 * the shared instance makes it connect again and also report a failure to Unity. Both effects are
 * counted through the Unity log.
 */
package com.prisania.dpgooglebilling;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import com.unity3d.player.UnityMessages;
import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** A lost connection marks initialization failed for the JVM: this class runs in its own. */
@RunWith(RobolectricTestRunner.class)
public class DPGoogleBillingDisconnectTest {
    @Test
    public void lostConnectionReconnectsAndReportsMinusOne() {
        UnityPlayer.currentActivity = Robolectric.buildActivity(Activity.class).setup().get();
        DPGoogleBilling.Initialize(DPGoogleBillingTest.Configuration);
        // The count matters because the retry adds a second OnInitialized, so exactly one must
        // exist before the disconnect.
        assertEquals(1, UnityMessages.sentTo("Store", "OnInitialized").size());

        // What the billing client calls when it loses the service.
        DPGoogleBilling.GetInstance().onBillingServiceDisconnected();

        // The retried connection initializes again before the loss is reported.
        assertEquals(2, UnityMessages.sentTo("Store", "OnInitialized").size());
        // lastSentTo filters by method, so this checks the latest failure value, not its order
        // relative to OnInitialized.
        assertEquals("-1", UnityMessages.lastSentTo("Store", "OnInitializeFailed"));
    }
}
