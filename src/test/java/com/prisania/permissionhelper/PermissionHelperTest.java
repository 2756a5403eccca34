/*
 * Drives PermissionHelper through Robolectric's permission handling. A request is answered by
 * finding the ACTION_REQUEST_PERMISSIONS prompt the activity started and feeding back a result,
 * and the receiver's answers collect in results. canRequestPermission is checked against flags
 * stored in SharedPreferences named after the permission, under the permission name plus FirstTime
 * or NeverShownAndDenied.
 */
package com.prisania.permissionhelper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.provider.Settings;

import com.unity3d.player.UnityPlayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PermissionHelperTest {
    private static final String Camera = Manifest.permission.CAMERA;

    /**
     * Kept so that a test can recreate the activity while a prompt is open.
     */
    private ActivityController<Activity> controller;
    private Activity activity;
    private final List<String> results = new ArrayList<>();

    @Before
    public void setUp() {
        controller = Robolectric.buildActivity(Activity.class).setup();
        activity = controller.get();
        UnityPlayer.currentActivity = activity;
    }

    private void grant() {
        shadowOf(activity.getApplication()).grantPermissions(Camera);
    }

    /** Asks for the camera and answers the system's prompt with this result. */
    private void requestAndAnswer(int grantResult) {
        // The prompt appears only after the main looper runs, so it is read after idling. The
        // second idle lets the answer reach the receiver.
        PermissionHelper.requestPermission(Camera, results::add);
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.IntentForResult prompt = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, prompt.intent.getAction());

        // Builds the result intent the platform returns for a permission prompt: parallel arrays
        // of names and grant results, here with one entry.
        shadowOf(activity).receiveResult(prompt.intent, Activity.RESULT_OK, new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, new String[]{Camera})
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[]{grantResult}));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void hasPermissionOnlyWhenGranted() {
        assertFalse(PermissionHelper.hasPermission(Camera));
        grant();
        assertTrue(PermissionHelper.hasPermission(Camera));
    }

    @Test
    public void canRequestPermissionFirstStoresFirstTimeThenFollowsGrantAndDenial() {
        assertTrue(PermissionHelper.canRequestPermission(Camera));
        // The first call, with the permission not granted, stores the string true under the
        // permission name plus FirstTime.
        assertEquals("true", activity.getSharedPreferences(Camera, Context.MODE_PRIVATE)
                .getString(Camera + "FirstTime", null));
        assertTrue(PermissionHelper.canRequestPermission(Camera));

        // Setting NeverShownAndDenied to true makes the answer false even though the first request
        // was allowed. Granting the permission keeps it false.
        activity.getSharedPreferences(Camera, Context.MODE_PRIVATE).edit()
                .putString(Camera + "NeverShownAndDenied", "true").commit();
        assertFalse(PermissionHelper.canRequestPermission(Camera));

        grant();
        assertFalse(PermissionHelper.canRequestPermission(Camera));
    }

    @Test
    public void canRequestPermissionIsFalseWhenGrantedOnTheFirstCall() {
        grant();
        assertFalse(PermissionHelper.canRequestPermission(Camera));
        // A granted permission answers before FirstTime is written, so the key stays absent.
        assertNull(activity.getSharedPreferences(Camera, Context.MODE_PRIVATE)
                .getString(Camera + "FirstTime", null));
    }

    @Test
    public void requestPermissionReportsAuthorizedAndRemovesItsFragment() {
        grant();
        // Granted both in the application and in the answer, so the receiver gets Authorized
        // exactly once.
        requestAndAnswer(PackageManager.PERMISSION_GRANTED);

        assertEquals(List.of("Authorized"), results);
        // The request's fragment is removed after the answer, leaving the activity's fragment
        // manager empty.
        assertTrue(activity.getFragmentManager().getFragments().isEmpty());
    }

    @Test
    public void activityCanBeRecreatedWhileThePromptIsOpen() {
        PermissionHelper.requestPermission(Camera, results::add);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS,
                shadowOf(activity).getNextStartedActivityForResult().intent.getAction());

        // Recreating while the prompt is open must neither deliver a result nor start a new prompt
        // from the recreated activity.
        controller.recreate();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(results.isEmpty());
        assertNull(shadowOf(controller.get()).getNextStartedActivityForResult());
    }

    @Test
    public void deniedWithRationaleCanBeAskedAgainButDeniedForGoodCannot() {
        // This first call records FirstTime before any denial.
        assertTrue(PermissionHelper.canRequestPermission(Camera));
        // With a rationale to show, the denial still leaves requests possible. Without one, the
        // second denial makes canRequestPermission false.
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(Camera, true);
        requestAndAnswer(PackageManager.PERMISSION_DENIED);
        assertEquals(List.of("Denied"), results);
        assertTrue(PermissionHelper.canRequestPermission(Camera));

        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(Camera, false);
        requestAndAnswer(PackageManager.PERMISSION_DENIED);
        assertEquals(List.of("Denied", "Denied"), results);
        assertFalse(PermissionHelper.canRequestPermission(Camera));
    }

    @Test
    public void showAppSettingsOpensThisAppsDetails() {
        PermissionHelper.showAppSettings();

        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, started.getAction());
        // Opens this app's details page through a package: URI.
        assertEquals("package:" + activity.getPackageName(), started.getDataString());
    }
}
