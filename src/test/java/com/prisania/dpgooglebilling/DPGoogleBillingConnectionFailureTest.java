/*
 * Makes the billing client report itself unavailable before Initialize. It then checks that Unity
 * gets the initialize-failed reply and that a later Purchase is refused with a failure code.
 */
package com.prisania.dpgooglebilling;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import com.android.billingclient.api.BillingClient;
import com.unity3d.player.UnityMessages;
import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** A failed connection marks initialization failed for the JVM: this class runs in its own. */
@RunWith(RobolectricTestRunner.class)
public class DPGoogleBillingConnectionFailureTest {
    @Test
    public void unavailableBillingFailsInitializeAndPurchaseAnswersError() {
        UnityPlayer.currentActivity = Robolectric.buildActivity(Activity.class).setup().get();
        BillingClient.setBillingUnavailable();

        // The configuration is shared with DPGoogleBillingTest, so replies go to the object Store.
        DPGoogleBilling.Initialize(DPGoogleBillingTest.Configuration);
        assertEquals("3", UnityMessages.lastSentTo("Store", "OnInitializeFailed"));

        // Purchase runs after the failed Initialize. Its reply carries only a code, with no
        // purchases list.
        DPGoogleBilling.Purchase("gold");
        assertEquals("{\"code\":6}", UnityMessages.lastSentTo("Store", "OnPurchaseFailed"));
    }
}
