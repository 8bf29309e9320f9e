// Stand-in for the Facebook SDK's entry point: it remembers that it was initialized and the app id
// that the manifest declares.
package com.facebook;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

public final class FacebookSdk {
    private static volatile boolean sInitialized;
    private static volatile String sApplicationId;

    private FacebookSdk() {
    }

    public static String getSdkVersion() {
        return "stand-in-1";
    }

    /** Reads the app id from the manifest meta-data com.facebook.sdk.ApplicationId, else uses the package name. */
    public static synchronized void sdkInitialize(Context context) {
        String appId = null;
        try {
            ApplicationInfo info = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            if (info.metaData != null) {
                appId = info.metaData.getString("com.facebook.sdk.ApplicationId");
            }
        } catch (PackageManager.NameNotFoundException e) {
            // falls back below
        }
        sApplicationId = appId != null ? appId : context.getPackageName();
        sInitialized = true;
    }

    public static boolean isInitialized() {
        return sInitialized;
    }

    static String applicationId() {
        return sApplicationId;
    }
}
