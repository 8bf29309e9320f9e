/*
 * Contract for passing an activity's permission request results on to a listener.
 */
package com.evlalin.utils.permissions;

public interface PermissionActivityListener {
    void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults);
}
