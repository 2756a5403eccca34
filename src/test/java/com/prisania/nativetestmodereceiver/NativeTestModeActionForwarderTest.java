/*
 * Checks that forwarding a test-mode action starts the launcher activity of the
 * com.prisania.testmode package, with the action in a string extra. It also checks that the call
 * returns false and starts nothing when that package is missing or has no launcher activity. setUp
 * points UnityPlayer.currentActivity at a fresh activity whose package manager the tests fill.
 */
package com.prisania.nativetestmodereceiver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;

import com.unity3d.player.UnityPlayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPackageManager;

@RunWith(RobolectricTestRunner.class)
public class NativeTestModeActionForwarderTest {
    private static final String TestModeApp = "com.prisania.testmode";

    private Activity activity;
    private ShadowPackageManager packageManager;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        UnityPlayer.currentActivity = activity;
        packageManager = shadowOf(activity.getPackageManager());
    }

    /**
     * Registers only the package, with no activities, so on its own it is installed but not
     * launchable.
     */
    private void installTestModeApp() {
        PackageInfo packageInfo = new PackageInfo();
        packageInfo.packageName = TestModeApp;
        packageManager.installPackage(packageInfo);
    }

    @Test
    public void forwardsTheActionsToTheInstalledTestModeApp() {
        installTestModeApp();
        ComponentName launcher = new ComponentName(TestModeApp, TestModeApp + ".MainActivity");
        // The forwarder finds the activity through its MAIN/LAUNCHER filter. Without the filter
        // the call answers false, as the second test shows.
        packageManager.addActivityIfNotPresent(launcher);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        packageManager.addIntentFilterForActivity(launcher, filter);

        assertTrue(NativeTestModeActionForwarder.forwardActionsToTestModeApp("ResetProgress"));

        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(launcher, started.getComponent());
        // The extra key is the package name followed directly by DPTestModeCustomActions, with no
        // separator.
        assertEquals("ResetProgress", started.getStringExtra(TestModeApp + "DPTestModeCustomActions"));
    }

    @Test
    public void answersFalseAndStartsNothingWithoutALaunchableTestModeApp() {
        assertFalse(NativeTestModeActionForwarder.forwardActionsToTestModeApp("ResetProgress"));

        installTestModeApp();
        // A package that is installed but not launchable still answers false. The null check
        // covers both calls.
        assertFalse(NativeTestModeActionForwarder.forwardActionsToTestModeApp("ResetProgress"));
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
