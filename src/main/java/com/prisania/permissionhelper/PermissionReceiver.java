package com.prisania.permissionhelper;

/**
 * Receives the result of a runtime permission request; Unity hands in its implementation.
 */
public interface PermissionReceiver {
    /**
     * @param result "Authorized" or "Denied"
     */
    void OnRequestPermissionResult(String result);
}
