package com.ea.eadp.facebook;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.ea.eadp.foundation.ApplicationLifecycle;
import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.HttpMethod;
import com.facebook.Profile;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Facebook SDK wrapper for native code. Results return through the native callbacks with the
 * caller's holder. Codes: 1 ok, 107 not logged in, 108 SDK not initialized, 110 error, 112
 * canceled, 4001 login canceled by the user.
 */
class FacebookImpl extends ApplicationLifecycle.ActivityEventHandler implements IFacebook {
    private static final String LOGTAG = "eadp.facebook";
    private final int ERROR_OK = 1;
    private final int NOT_AUTHENTICATED = 107;
    private final int NOT_INITIALIZED = 108;
    private final int UNEXPECTED_RESPONSE = 110;
    private final int CANCELED = 112;
    private final int IDENTITY_LOGIN_CANCELED = 4001;
    /**
     * 0 means nothing is pending. Each non-zero holder receives one callback and is then reset to
     * 0.
     */
    private long m_callbackPtrHolderForLogin = 0;
    private long m_callbackPtrHolderForReauthorizeDataAccess = 0;
    /**
     * Created only once, when the SDK's FacebookActivity first appears.
     */
    private CallbackManager m_callbackManager = null;
    private RequestFriendsCallback m_requestFriendsCallback = null;
    private RequestUserInfoCallback m_requestUserInfoCallback = null;

    private interface IRequestCallback {
        void callback(long callbackPtrHolder, String response, int code, String error);
    }

    private class RequestFriendsCallback implements IRequestCallback {
        private RequestFriendsCallback() {
        }

        public void callback(long callbackPtrHolder, String response, int code, String error) {
            FacebookImpl.this.onRequestFriendsCallback(callbackPtrHolder, response, code, error);
        }
    }

    private class RequestUserInfoCallback implements IRequestCallback {
        private RequestUserInfoCallback() {
        }

        public void callback(long callbackPtrHolder, String response, int code, String error) {
            FacebookImpl.this.onRequestUserInfoCallback(callbackPtrHolder, response, code, error);
        }
    }

    FacebookImpl() {
    }

    public void init() {
        Log.v("eadp.facebook", "FacebookImpl.init() Using Facebook SDK version " + FacebookSdk.getSdkVersion());
        ApplicationLifecycle.getInstance().registerActivityEventObserver(this);
    }

    public void cleanup() {
        Log.v("eadp.facebook", "FacebookImpl.cleanup()");
        ApplicationLifecycle.getInstance().unregisterActivityEventObserver(this);
    }

    /**
     * Passes activity results to the SDK so the login callbacks fire. Nothing happens before the
     * callback manager exists.
     */
    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        Log.v("eadp.facebook", "FacebookImpl.onActivityResult() activity: " + activity.getLocalClassName());
        CallbackManager callbackManager = this.m_callbackManager;
        if (callbackManager != null) {
            callbackManager.onActivityResult(requestCode, resultCode, data);
        }
    }

    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        Log.v("eadp.facebook", "FacebookImpl.onActivityCreated() activity: " + activity.getLocalClassName());
        // Registers the login callback once for this object's lifetime. Later FacebookActivity
        // instances reuse it.
        if (activity.getLocalClassName().equals("com.facebook.FacebookActivity") && this.m_callbackManager == null) {
            this.m_callbackManager = CallbackManager.Factory.create();
            LoginManager.getInstance().registerCallback(this.m_callbackManager, new FacebookCallback<LoginResult>() {
                public void onSuccess(LoginResult loginResult) {
                    // One SDK result completes both pending login and pending reauthorize, and
                    // resets each holder afterwards.
                    synchronized (FacebookImpl.this) {
                        if (FacebookImpl.this.m_callbackPtrHolderForLogin != 0) {
                            Log.v("eadp.facebook", "FacebookImpl: Login success");
                            FacebookImpl facebookImpl = FacebookImpl.this;
                            facebookImpl.onLoginCallback(facebookImpl.m_callbackPtrHolderForLogin, 1, "");
                            FacebookImpl.this.m_callbackPtrHolderForLogin = 0;
                        }
                        if (FacebookImpl.this.m_callbackPtrHolderForReauthorizeDataAccess != 0) {
                            Log.v("eadp.facebook", "FacebookImpl: Reauthorize data access success");
                            FacebookImpl facebookImpl2 = FacebookImpl.this;
                            facebookImpl2.onReauthorizeDataAccessCallback(facebookImpl2.m_callbackPtrHolderForReauthorizeDataAccess, 1, "");
                            FacebookImpl.this.m_callbackPtrHolderForReauthorizeDataAccess = 0;
                        }
                    }
                }

                public void onCancel() {
                    synchronized (FacebookImpl.this) {
                        if (FacebookImpl.this.m_callbackPtrHolderForLogin != 0) {
                            Log.v("eadp.facebook", "FacebookImpl: Login canceled");
                            FacebookImpl facebookImpl = FacebookImpl.this;
                            // A user cancel reports 4001 for login but 112 for reauthorize.
                            facebookImpl.onLoginCallback(facebookImpl.m_callbackPtrHolderForLogin, 4001, "User Canceled Login");
                            FacebookImpl.this.m_callbackPtrHolderForLogin = 0;
                        }
                        if (FacebookImpl.this.m_callbackPtrHolderForReauthorizeDataAccess != 0) {
                            Log.v("eadp.facebook", "FacebookImpl: Reauthorize data access canceled");
                            FacebookImpl facebookImpl2 = FacebookImpl.this;
                            facebookImpl2.onReauthorizeDataAccessCallback(facebookImpl2.m_callbackPtrHolderForReauthorizeDataAccess, 112, "User Canceled Reauthorize Data Access");
                            FacebookImpl.this.m_callbackPtrHolderForReauthorizeDataAccess = 0;
                        }
                    }
                }

                public void onError(FacebookException error) {
                    synchronized (FacebookImpl.this) {
                        if (FacebookImpl.this.m_callbackPtrHolderForLogin != 0) {
                            Log.e("eadp.facebook", "FacebookImpl: Login failed. Error: " + error.toString());
                            FacebookImpl facebookImpl = FacebookImpl.this;
                            // Errors pass the exception's toString() as the message.
                            facebookImpl.onLoginCallback(facebookImpl.m_callbackPtrHolderForLogin, 110, error.toString());
                            FacebookImpl.this.m_callbackPtrHolderForLogin = 0;
                        }
                        if (FacebookImpl.this.m_callbackPtrHolderForReauthorizeDataAccess != 0) {
                            Log.e("eadp.facebook", "FacebookImpl: Reauthorize data access failed. Error: " + error.toString());
                            FacebookImpl facebookImpl2 = FacebookImpl.this;
                            facebookImpl2.onReauthorizeDataAccessCallback(facebookImpl2.m_callbackPtrHolderForReauthorizeDataAccess, 110, error.toString());
                            FacebookImpl.this.m_callbackPtrHolderForReauthorizeDataAccess = 0;
                        }
                    }
                }
            });
        }
    }

    /**
     * Stored before the init check, so even the immediate failure reports through it. A new call
     * replaces any holder still pending.
     */
    public void login(List<String> permissions, long callbackPtrHolder) {
        Log.v("eadp.facebook", "FacebookImpl.login()");
        this.m_callbackPtrHolderForLogin = callbackPtrHolder;
        // With the SDK not initialized, 108 is reported at once and the holder is cleared.
        if (!FacebookSdk.isInitialized()) {
            onLoginCallback(this.m_callbackPtrHolderForLogin, 108, "");
            this.m_callbackPtrHolderForLogin = 0;
            return;
        }
        synchronized (this) {
            LoginManager.getInstance().logInWithReadPermissions(ApplicationLifecycle.getInstance().getCurrentActivity(), permissions);
        }
    }

    public void logout() {
        Log.v("eadp.facebook", "FacebookImpl.logout()");
        synchronized (this) {
            LoginManager.getInstance().logOut();
            AccessToken.setCurrentAccessToken(null);
            Profile.setCurrentProfile(null);
        }
    }

    private void sendGraphRequest(String path, HashMap<String, String> params, long callbackPtrHolder, IRequestCallback callback) {
        Log.v("eadp.facebook", "FacebookImpl.sendGraphRequest()");
        // With no valid token, 107 is reported synchronously with an empty response and nothing is
        // posted.
        if (!hasOpenSession()) {
            Log.d("eadp.facebook", "FacebookImpl: Unable to send FB Graph request to " + path + " as there is no currently active session.");
            callback.callback(callbackPtrHolder, "", 107, "User not logged in facebook.");
            return;
        }
        // The Graph request is built and started on the main thread
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                Bundle bundle = new Bundle();
                // Null params send the request with no parameters.
                if (params != null) {
                    for (Map.Entry<String, String> entry : params.entrySet()) {
                        bundle.putString(entry.getKey(), entry.getValue());
                    }
                }
                new GraphRequest(AccessToken.getCurrentAccessToken(), path, bundle, HttpMethod.GET, new GraphRequest.Callback() {
                    public void onCompleted(GraphResponse response) {
                        String error = "";
                        // Stays 1 unless the response has an error. In that case it becomes 110
                        // with the SDK's error message.
                        int code = 1;
                        if (response != null) {
                            if (response.getError() != null) {
                                error = response.getError().getErrorMessage();
                                Log.d(FacebookImpl.LOGTAG, "FacebookImpl: Response of FB Graph request to " + path + " failed due to error: " + error);
                                code = 110;
                            } else {
                                Log.d(FacebookImpl.LOGTAG, "FacebookImpl: Response of FB Graph request " + path + " returned with data: " + response.getRawResponse());
                            }
                        }
                        // The raw response is passed on error as well.
                        callback.callback(callbackPtrHolder, response.getRawResponse(), code, error);
                    }
                }).executeAsync();
            }
        });
    }

    /**
     * When args is null or has no "fields", a fixed field list replaces it. A caller map with
     * "fields" is sent as given.
     */
    public void requestUserInfo(HashMap<String, String> args, long callbackPtrHolder) {
        Log.v("eadp.facebook", "FacebookImpl.requestUserInfo()");
        if (args == null || !args.containsKey("fields")) {
            HashMap<String, String> parameters = new HashMap<>();
            parameters.put("fields", "id, email, name, first_name, last_name, gender, link, locale, timezone, updated_time, verified");
            args = parameters;
        }
        // Callback wrappers are created on first use and reused afterwards.
        if (this.m_requestUserInfoCallback == null) {
            this.m_requestUserInfoCallback = new RequestUserInfoCallback();
        }
        sendGraphRequest("/me", args, callbackPtrHolder, this.m_requestUserInfoCallback);
    }

    public void requestFriends(HashMap<String, String> args, long callbackPtrHolder) {
        Log.v("eadp.facebook", "FacebookImpl.requestFriends()");
        if (this.m_requestFriendsCallback == null) {
            this.m_requestFriendsCallback = new RequestFriendsCallback();
        }
        // There is no default field list here. Null args send no parameters.
        sendGraphRequest("/me/friends", args, callbackPtrHolder, this.m_requestFriendsCallback);
    }

    /**
     * Checks only token presence and expiry. Data-access expiry is separate.
     */
    public boolean hasOpenSession() {
        Log.v("eadp.facebook", "FacebookImpl.hasOpenSession()");
        AccessToken token = AccessToken.getCurrentAccessToken();
        return (token == null || token.isExpired()) ? false : true;
    }

    public String getAccessToken() {
        Log.v("eadp.facebook", "FacebookImpl.getAccessToken()");
        AccessToken token = AccessToken.getCurrentAccessToken();
        if (token != null) {
            return token.getToken();
        }
        return null;
    }

    public List<String> getPermissions() {
        Log.v("eadp.facebook", "FacebookImpl.getPermissions()");
        AccessToken token = AccessToken.getCurrentAccessToken();
        if (token != null) {
            // Copied so the caller gets its own list. Returns null, not an empty list, when there
            // is no token.
            return new ArrayList<>(token.getPermissions());
        }
        return null;
    }

    public boolean isDataAccessExpired() {
        Log.v("eadp.facebook", "FacebookImpl.isDataAccessExpired()");
        AccessToken token = AccessToken.getCurrentAccessToken();
        if (token != null) {
            return token.isDataAccessExpired();
        }
        return false;
    }

    /**
     * Same holder rules as login: stored first, and cleared after an immediate 107.
     */
    public void reauthorizeDataAccess(long callbackPtrHolder) {
        Log.v("eadp.facebook", "FacebookImpl.reauthorizeDataAccess()");
        this.m_callbackPtrHolderForReauthorizeDataAccess = callbackPtrHolder;
        if (!hasOpenSession()) {
            Log.d("eadp.facebook", "FacebookImpl: Unable to send reauthorizeDataAccessRequest as there is no currently active session.");
            onReauthorizeDataAccessCallback(this.m_callbackPtrHolderForReauthorizeDataAccess, 107, "User not logged in facebook.");
            this.m_callbackPtrHolderForReauthorizeDataAccess = 0;
            return;
        }
        synchronized (this) {
            // The SDK result arrives through the callback registered in onActivityCreated.
            LoginManager.getInstance().reauthorizeDataAccess(ApplicationLifecycle.getInstance().getCurrentActivity());
        }
    }

    public String getAppId() {
        Log.v("eadp.facebook", "FacebookImpl.getAppId()");
        AccessToken token = AccessToken.getCurrentAccessToken();
        if (token != null) {
            return token.getApplicationId();
        }
        return null;
    }

    public String getUserId() {
        Log.v("eadp.facebook", "FacebookImpl.getUserId()");
        AccessToken token = AccessToken.getCurrentAccessToken();
        if (token != null) {
            return token.getUserId();
        }
        return null;
    }

    public List<String> getDeclinedPermissions() {
        Log.v("eadp.facebook", "FacebookImpl.getDeclinedPermissions()");
        AccessToken token = AccessToken.getCurrentAccessToken();
        if (token != null) {
            return new ArrayList<>(token.getDeclinedPermissions());
        }
        return null;
    }

    /**
     * Milliseconds since the epoch, or 0 with no token. The two methods below follow the same
     * rule.
     */
    public long getExpirationTime() {
        Log.v("eadp.facebook", "FacebookImpl.getExpirationTime()");
        AccessToken token = AccessToken.getCurrentAccessToken();
        if (token != null) {
            return token.getExpires().getTime();
        }
        return 0;
    }

    public long getLastRefreshTime() {
        Log.v("eadp.facebook", "FacebookImpl.getLastRefreshTime()");
        AccessToken token = AccessToken.getCurrentAccessToken();
        if (token != null) {
            return token.getLastRefresh().getTime();
        }
        return 0;
    }

    public long getDataAccessExpirationTime() {
        Log.v("eadp.facebook", "FacebookImpl.getDataAccessExpirationTime()");
        AccessToken token = AccessToken.getCurrentAccessToken();
        if (token != null) {
            return token.getDataAccessExpirationTime().getTime();
        }
        return 0;
    }

    private native void onLoginCallback(long callbackPtrHolder, int code, String error);

    private native void onReauthorizeDataAccessCallback(long callbackPtrHolder, int code, String error);

    private native void onRequestFriendsCallback(long callbackPtrHolder, String response, int code, String error);

    private native void onRequestUserInfoCallback(long callbackPtrHolder, String response, int code, String error);
}
