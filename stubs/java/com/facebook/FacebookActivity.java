// Stand-in for the Facebook SDK's login screen: it grants the permissions that it was asked for,
// for the same user when reauthorizing, and finishes with OK and the new token's values.
package com.facebook;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

public class FacebookActivity extends Activity {
    public static final String EXTRA_PERMISSIONS = "com.facebook.stand_in.PERMISSIONS";
    public static final String EXTRA_USER_ID = "com.facebook.stand_in.USER_ID";
    public static final String EXTRA_TOKEN = "com.facebook.stand_in.TOKEN";
    public static final String EXTRA_APPLICATION_ID = "com.facebook.stand_in.APPLICATION_ID";
    public static final String EXTRA_LAST_REFRESH = "com.facebook.stand_in.LAST_REFRESH";
    public static final String EXTRA_EXPIRES = "com.facebook.stand_in.EXPIRES";
    public static final String EXTRA_DATA_ACCESS_EXPIRES = "com.facebook.stand_in.DATA_ACCESS_EXPIRES";
    public static final String EXTRA_ERROR = "com.facebook.stand_in.ERROR";
    private static final SecureRandom RANDOM = new SecureRandom();

    /**
     * Grants every permission it was asked for at once, with no dialog or network; the SDK's
     * screen shows a login dialog, where the user can decline permissions or cancel.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent request = getIntent();
        ArrayList<String> permissions = request.getStringArrayListExtra(EXTRA_PERMISSIONS);
        Intent result = new Intent();
        if (permissions == null) {
            result.putExtra(EXTRA_ERROR, "Login screen started without a login request.");
        } else {
            String userId = request.getStringExtra(EXTRA_USER_ID);
            if (userId == null) {
                userId = String.valueOf(100000000000000L + (RANDOM.nextLong() >>> 1) % 900000000000000L);
            }
            byte[] token = new byte[24];
            RANDOM.nextBytes(token);
            StringBuilder hex = new StringBuilder();
            for (byte b : token) {
                hex.append(String.format("%02x", b));
            }
            long now = System.currentTimeMillis();
            result.putStringArrayListExtra(EXTRA_PERMISSIONS, permissions)
                    .putExtra(EXTRA_USER_ID, userId)
                    .putExtra(EXTRA_TOKEN, hex.toString())
                    .putExtra(EXTRA_APPLICATION_ID, FacebookSdk.applicationId())
                    .putExtra(EXTRA_LAST_REFRESH, now)
                    .putExtra(EXTRA_EXPIRES, now + TimeUnit.DAYS.toMillis(60))
                    .putExtra(EXTRA_DATA_ACCESS_EXPIRES, now + TimeUnit.DAYS.toMillis(90));
        }
        setResult(RESULT_OK, result);
        finish();
    }
}
