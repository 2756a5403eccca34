/*
 * Shows the system prompt for one runtime permission and reports the outcome. requestPermission in
 * PermissionHelper adds this fragment with a receiver and a permission; onCreate then asks the
 * system for that permission. onRequestPermissionsResult maps the first result to "Authorized" or
 * "Denied" and hands it to the receiver, then the fragment removes itself. When a denial comes
 * without a rationale to show, it stores "<permission>NeverShownAndDenied" in a preferences file
 * named after the permission, and canRequestPermission reads that flag.
 */
package com.prisania.permissionhelper;

import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.unity3d.player.UnityPlayer;

/**
 * Fragment used to retrieve runtime permissions.
 */
public class PermissionFragment extends Fragment {
    private final PermissionReceiver permissionReceiver;
    private String permission;
    private String[] permissions;
    private String result;
    /**
     * Lets onRequestPermissionsResult ignore results that belong to other requests.
     */
    private static final int PERMISSIONS_REQUEST_CODE = 122655;

    /**
     * Used by the system when it re-creates the fragment; that copy has no receiver or permission,
     * so it neither asks nor answers.
     */
    public PermissionFragment() {
        this(null, null);
    }

    /**
     * Create a runtime permissions fragment to retrieve app's runtime permissions.
     */
    public PermissionFragment (PermissionReceiver permissionReceiver, String permission) {
        this.permissionReceiver = permissionReceiver;
        this.permission = permission;
    }

    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        // The array is built even when permission is null, but the request is only made when a
        // permission was given.
        permissions = new String[]{this.permission};
        if( permission != null ){
            requestPermissions( permissions, PERMISSIONS_REQUEST_CODE);
        }
    }

    /**
     * Send request result to message receiver
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        if( requestCode == PERMISSIONS_REQUEST_CODE && permission!=null ){

            // If no result came back, the method returns early, so the receiver is not called and
            // the fragment stays attached.
            if( permissions.length == 0 || grantResults == null || grantResults.length==0 ){
                return;
            }

            SharedPreferences sp = UnityPlayer.currentActivity.getSharedPreferences(permissions[0], Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sp.edit();

            if( grantResults[0] == PackageManager.PERMISSION_GRANTED ){
                result = "Authorized";
            } else {
                if(shouldShowRequestPermissionRationale(permissions[0])){
                    result = "Denied";
                } else {
                    // Once this flag is set, canRequestPermission returns false for this
                    // permission even if it is asked again later.
                    editor.putString(permissions[0] + "NeverShownAndDenied", "true");
                    editor.commit();
                    result = "Denied";
                }

            }

            permissionReceiver.OnRequestPermissionResult(result);
            FragmentManager fragmentManager = getFragmentManager();
            // The fragment is removed only after the receiver has the result, so each request adds
            // and removes one fragment.
            fragmentManager.beginTransaction().remove(this).commit();
        }
    }
}
