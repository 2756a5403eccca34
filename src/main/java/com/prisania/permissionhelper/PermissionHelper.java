package com.prisania.permissionhelper;

import android.app.FragmentManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Settings;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

/**
 * Plugin for checking and requesting runtime permissions and opening the app settings.
 */
public class PermissionHelper {

    /**
     * Opens the settings of the current application.
     */
    public static void showAppSettings() {
        Intent intent = new Intent();
        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        // Produces a URI such as "package:com.prisania.learningworld", the form the app details
        // screen expects.
        Uri uri = Uri.fromParts("package", UnityPlayer.currentActivity.getPackageName(), null);
        intent.setData(uri);
        UnityPlayer.currentActivity.startActivity(intent);
    }

    /**
     * Check if application has specific permission granted
     *
     * @return Returns true if has permissions otherwise returns false.
     */
    public static boolean hasPermission(String permission) {
        return UnityPlayer.currentActivity.checkCallingOrSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Creates a runtime permission fragment to check if permission has been granted or not.
     */
    public static void requestPermission(String permission, PermissionReceiver permissionReceiver) {
        PermissionFragment permissionFragment = new PermissionFragment(permissionReceiver, permission);
        FragmentManager fragmentManager = UnityPlayer.currentActivity.getFragmentManager();
        // Container id 0 adds the fragment with no view; commit is asynchronous, so the prompt
        // appears only after the transaction runs.
        fragmentManager.beginTransaction().add(0, permissionFragment).commit();
    }

    /**
     * Check if permission exist and can request permission
     *
     * @return Returns false, function can't request more permissions. Otherwise returns true.
     */
    public static boolean canRequestPermission(String permission) {

        // Each permission has its own preferences file named after it, shared with
        // PermissionFragment, which writes the NeverShownAndDenied key there.
        SharedPreferences sp = UnityPlayer.currentActivity.getSharedPreferences(permission, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        // FirstTime is set by the first call to this method, not by an actual request, so a first
        // call not followed by requestPermission still counts.
        String firstTime = sp.getString(permission + "FirstTime", null);
        String neverShownAndDenied = sp.getString(permission + "NeverShownAndDenied", null);

        //Not first time used of this preference
        if (firstTime != null) {
            // Already granted or permanently denied permission
            if (UnityPlayer.currentActivity.checkCallingOrSelfPermission(permission) == PackageManager.PERMISSION_GRANTED) {
                Log.d("PermissionHelper", permission + " Permission is granted");
                // A granted permission never needs a request.
                return false;
            } else if (neverShownAndDenied != null) {
                Log.d("PermissionHelper", "Toggle never shown and denied option " + permission);
                return false;
            }
            else {
                Log.d("PermissionHelper", "Not toggle never shown and denied option " + permission);
                return true;
            }
        } else {

            // Checks permission is first time requested
            Log.d("PermissionHelper", "shouldShowRequestPermissionRationale: " + UnityPlayer.currentActivity.shouldShowRequestPermissionRationale(permission));
            // If the permission is already granted on the first call, FirstTime stays unset and
            // the next call takes this branch again.
            if (hasPermission(permission)) {
                Log.d("PermissionHelper", "Can't request permission already has permission " + permission);
                return false;
            }
            // Stored before any prompt is shown; from the next call on, only the grant state and
            // the denial flag decide.
            editor.putString(permission + "FirstTime", "true");
            editor.commit();
            return true;
        }
    }
}
