package com.prisania.nativetestmodereceiver;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

public class NativeTestModeActionForwarder {
    /**
     * Forward commands to the test mode application
     * @return true if the test mode application is installed and the
     * action(s) could be attached to its launch intent, otherwise, false
     */
    public static boolean forwardActionsToTestModeApp(String actionNames) {
        final String appToPackage = "com.prisania.testmode";
        // No separator is added, so the extra key is
        // "com.prisania.testmodeDPTestModeCustomActions"; the receiving app must read exactly this
        // key.
        final String action_key = appToPackage + "DPTestModeCustomActions";
        boolean isDevAppInstalled = true;
        Intent i = null;
        PackageManager manager = UnityPlayer.currentActivity.getPackageManager();

        try {
            manager.getPackageInfo(
                    appToPackage, PackageManager.GET_ACTIVITIES);

            // A package without a launch activity gives null here, putExtra below then throws, and
            // the generic catch makes the method return false.
            i = manager.getLaunchIntentForPackage(appToPackage);
            i.putExtra(action_key,actionNames);

        } catch (PackageManager.NameNotFoundException e) {
            isDevAppInstalled = false;

        } catch (Exception e) {
            isDevAppInstalled = false;
            Log.e("Exception", "Could not verify if app " + appToPackage + " is installed.");
        }

        if (isDevAppInstalled) {
            try {
                startActivity(i);
            }
            catch (Exception e) {
                Log.e("Exception", "Could not verify if app " + appToPackage + " is installed.");
            }
        }

        // True once the intent was built, even if starting the activity afterwards threw.
        return isDevAppInstalled;

    }

    private static boolean startActivity(Intent i) {
        if (i != null) {
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            UnityPlayer.currentActivity.startActivity(i);
            return true;
        }
        return false;
    }


}
