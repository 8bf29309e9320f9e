/*
 * Callback contract for receiving the results of permission requests.
 */
package com.zenbevio.androidplugin;

public interface PermissionActivityListener {
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults);
}
