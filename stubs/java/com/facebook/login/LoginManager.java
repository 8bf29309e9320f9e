// Stand-in for the Facebook SDK's login manager: it starts the login screen for a result and turns
// that result into the current token and a call to the registered callback.
package com.facebook.login;

import android.app.Activity;
import android.content.Intent;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookActivity;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.Profile;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;

public final class LoginManager {
    private static final LoginManager INSTANCE = new LoginManager();
    private static final int REQUEST_CODE = 0xFB01;

    private LoginManager() {
    }

    public static LoginManager getInstance() {
        return INSTANCE;
    }

    public void registerCallback(CallbackManager callbackManager, final FacebookCallback<LoginResult> callback) {
        callbackManager.registerResultHandler(REQUEST_CODE, new CallbackManager.ResultHandler() {
            public void onActivityResult(int resultCode, Intent data) {
                onLoginResult(resultCode, data, callback);
            }
        });
    }

    public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
        start(activity, permissions == null ? Collections.<String>emptyList() : permissions, null);
    }

    /** Asks again for the current token's permissions, for the same user. */
    public void reauthorizeDataAccess(Activity activity) {
        AccessToken token = AccessToken.getCurrentAccessToken();
        if (token == null) {
            throw new FacebookException("Attempted to reauthorize data access with no current access token.");
        }
        start(activity, token.getPermissions(), token.getUserId());
    }

    public void logOut() {
        AccessToken.setCurrentAccessToken(null);
        Profile.setCurrentProfile(null);
    }

    /**
     * Always opens the stub screen inside this app; the SDK may instead log in through a custom
     * tab, the browser or the Facebook app.
     */
    private static void start(Activity activity, Collection<String> permissions, String userId) {
        Intent intent = new Intent(activity, FacebookActivity.class)
                .putStringArrayListExtra(FacebookActivity.EXTRA_PERMISSIONS, new ArrayList<>(permissions));
        if (userId != null) {
            intent.putExtra(FacebookActivity.EXTRA_USER_ID, userId);
        }
        activity.startActivityForResult(intent, REQUEST_CODE);
    }

    private static void onLoginResult(int resultCode, Intent data, FacebookCallback<LoginResult> callback) {
        if (resultCode == Activity.RESULT_CANCELED) {
            callback.onCancel();
            return;
        }
        String error = data == null ? "Login returned no data." : data.getStringExtra(FacebookActivity.EXTRA_ERROR);
        if (error == null && (resultCode != Activity.RESULT_OK || data.getStringExtra(FacebookActivity.EXTRA_TOKEN) == null)) {
            error = "Login returned result " + resultCode + " without a token.";
        }
        if (error != null) {
            callback.onError(new FacebookException(error));
            return;
        }
        List<String> granted = data.getStringArrayListExtra(FacebookActivity.EXTRA_PERMISSIONS);
        String userId = data.getStringExtra(FacebookActivity.EXTRA_USER_ID);
        // Declined permissions are always empty here because the stub screen grants everything
        // asked; the SDK fills them from what the user refused.
        AccessToken token = new AccessToken(data.getStringExtra(FacebookActivity.EXTRA_TOKEN),
                data.getStringExtra(FacebookActivity.EXTRA_APPLICATION_ID), userId,
                granted == null ? Collections.<String>emptyList() : granted, Collections.<String>emptyList(),
                new Date(data.getLongExtra(FacebookActivity.EXTRA_EXPIRES, 0)),
                new Date(data.getLongExtra(FacebookActivity.EXTRA_LAST_REFRESH, 0)),
                new Date(data.getLongExtra(FacebookActivity.EXTRA_DATA_ACCESS_EXPIRES, 0)));
        AccessToken.setCurrentAccessToken(token);
        Profile.setCurrentProfile(new Profile(userId));
        callback.onSuccess(new LoginResult(token));
    }
}
