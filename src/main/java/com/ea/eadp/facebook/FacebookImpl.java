/*
 * Bridges the Facebook Android SDK to native code. Login, reauthorization and Graph requests start
 * here, and their outcomes go to native methods along with an opaque callback holder that the
 * caller passed in. init registers this object for activity events. When the SDK's
 * FacebookActivity is created, a CallbackManager and a login callback are set up once, and
 * onActivityResult forwards results to that manager. Login and reauthorization share the callback,
 * which reports to each pending holder and then resets it to zero. Token getters read the SDK's
 * current AccessToken on every call and return null or zero when there is none.
 */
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

class FacebookImpl extends ApplicationLifecycle.ActivityEventHandler implements IFacebook {
    private static final String LOGTAG = "eadp.facebook";
    /**
     * Result codes sent to the native callbacks. 1 means success, and the others name the kind of
     * failure.
     */
    private final int ERROR_OK = 1;
    private final int NOT_AUTHENTICATED = 107;
    private final int NOT_INITIALIZED = 108;
    private final int UNEXPECTED_RESPONSE = 110;
    private final int CANCELED = 112;
    private final int IDENTITY_LOGIN_CANCELED = 4001;
    /**
     * Holder for the login in progress, where 0 means none is pending. Each outcome reports to it
     * once and then resets it to 0.
     */
    private long m_callbackPtrHolderForLogin = 0;
    /**
     * Plays the same role for reauthorizeDataAccess. It can be pending together with a login, and
     * then both holders receive the same outcome.
     */
    private long m_callbackPtrHolderForReauthorizeDataAccess = 0;
    /**
     * Null until a FacebookActivity has been created, and until then onActivityResult forwards
     * nothing.
     */
    private CallbackManager m_callbackManager = null;
    /**
     * Both adapters are created on first use and then reused. Each only routes to its matching
     * native method.
     */
    private RequestFriendsCallback m_requestFriendsCallback = null;
    private RequestUserInfoCallback m_requestUserInfoCallback = null;

    /**
     * Lets sendGraphRequest report each request type to a different native method through one
     * signature.
     */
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

    /**
     * Registers this object with ApplicationLifecycle to receive the activity events handled
     * below. cleanup removes it.
     */
    public void init() {
        Log.v(LOGTAG, "FacebookImpl.init() Using Facebook SDK version " + FacebookSdk.getSdkVersion());
        ApplicationLifecycle.getInstance().registerActivityEventObserver(this);
    }

    public void cleanup() {
        Log.v(LOGTAG, "FacebookImpl.cleanup()");
        ApplicationLifecycle.getInstance().unregisterActivityEventObserver(this);
    }

    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        Log.v(LOGTAG, "FacebookImpl.onActivityResult() activity: " + activity.getLocalClassName());
        if (this.m_callbackManager != null) {
            this.m_callbackManager.onActivityResult(requestCode, resultCode, data);
        }
    }

    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        Log.v(LOGTAG, "FacebookImpl.onActivityCreated() activity: " + activity.getLocalClassName());
        // Matches by class name and only while no manager exists, so the SDK login callback is
        // registered once for the life of this object.
        if (activity.getLocalClassName().equals("com.facebook.FacebookActivity") && this.m_callbackManager == null) {
            this.m_callbackManager = CallbackManager.Factory.create();
            LoginManager.getInstance().registerCallback(this.m_callbackManager, new FacebookCallback<LoginResult>() {
                public void onSuccess(LoginResult loginResult) {
                    // Takes the same monitor that login, logout and reauthorizeDataAccess hold
                    // around their SDK calls.
                    synchronized (FacebookImpl.this) {
                        if (FacebookImpl.this.m_callbackPtrHolderForLogin != 0) {
                            Log.v(LOGTAG, "FacebookImpl: Login success");
                            FacebookImpl.this.onLoginCallback(FacebookImpl.this.m_callbackPtrHolderForLogin, ERROR_OK, "");
                            FacebookImpl.this.m_callbackPtrHolderForLogin = 0;
                        }
                        if (FacebookImpl.this.m_callbackPtrHolderForReauthorizeDataAccess != 0) {
                            Log.v(LOGTAG, "FacebookImpl: Reauthorize data access success");
                            FacebookImpl.this.onReauthorizeDataAccessCallback(FacebookImpl.this.m_callbackPtrHolderForReauthorizeDataAccess, ERROR_OK, "");
                            FacebookImpl.this.m_callbackPtrHolderForReauthorizeDataAccess = 0;
                        }
                    }
                }

                // A canceled login reports 4001, while a canceled reauthorization reports 112,
                // each with its own message.
                public void onCancel() {
                    synchronized (FacebookImpl.this) {
                        if (FacebookImpl.this.m_callbackPtrHolderForLogin != 0) {
                            Log.v(LOGTAG, "FacebookImpl: Login canceled");
                            FacebookImpl.this.onLoginCallback(FacebookImpl.this.m_callbackPtrHolderForLogin, IDENTITY_LOGIN_CANCELED, "User Canceled Login");
                            FacebookImpl.this.m_callbackPtrHolderForLogin = 0;
                        }
                        if (FacebookImpl.this.m_callbackPtrHolderForReauthorizeDataAccess != 0) {
                            Log.v(LOGTAG, "FacebookImpl: Reauthorize data access canceled");
                            FacebookImpl.this.onReauthorizeDataAccessCallback(FacebookImpl.this.m_callbackPtrHolderForReauthorizeDataAccess, CANCELED, "User Canceled Reauthorize Data Access");
                            FacebookImpl.this.m_callbackPtrHolderForReauthorizeDataAccess = 0;
                        }
                    }
                }

                // An SDK error reports 110 to both pending holders, with the exception's text as
                // the message.
                public void onError(FacebookException error) {
                    synchronized (FacebookImpl.this) {
                        if (FacebookImpl.this.m_callbackPtrHolderForLogin != 0) {
                            Log.e(LOGTAG, "FacebookImpl: Login failed. Error: " + error.toString());
                            FacebookImpl.this.onLoginCallback(FacebookImpl.this.m_callbackPtrHolderForLogin, UNEXPECTED_RESPONSE, error.toString());
                            FacebookImpl.this.m_callbackPtrHolderForLogin = 0;
                        }
                        if (FacebookImpl.this.m_callbackPtrHolderForReauthorizeDataAccess != 0) {
                            Log.e(LOGTAG, "FacebookImpl: Reauthorize data access failed. Error: " + error.toString());
                            FacebookImpl.this.onReauthorizeDataAccessCallback(FacebookImpl.this.m_callbackPtrHolderForReauthorizeDataAccess, UNEXPECTED_RESPONSE, error.toString());
                            FacebookImpl.this.m_callbackPtrHolderForReauthorizeDataAccess = 0;
                        }
                    }
                }
            });
        }
    }

    public void login(List<String> permissions, long callbackPtrHolder) {
        Log.v(LOGTAG, "FacebookImpl.login()");
        // The holder is stored first so that the early failure below can report through it and
        // then clear it.
        this.m_callbackPtrHolderForLogin = callbackPtrHolder;
        // If the SDK is not initialized, the caller gets 108 at once and nothing is left pending.
        if (!FacebookSdk.isInitialized()) {
            onLoginCallback(this.m_callbackPtrHolderForLogin, NOT_INITIALIZED, "");
            this.m_callbackPtrHolderForLogin = 0;
            return;
        }
        synchronized (this) {
            // Opens the SDK login on the current activity. The outcome arrives later through the
            // callback set up in onActivityCreated.
            LoginManager.getInstance().logInWithReadPermissions(ApplicationLifecycle.getInstance().getCurrentActivity(), permissions);
        }
    }

    /**
     * Clears the SDK login state, the current token and the profile, so hasOpenSession returns
     * false afterwards.
     */
    public void logout() {
        Log.v(LOGTAG, "FacebookImpl.logout()");
        synchronized (this) {
            LoginManager.getInstance().logOut();
            AccessToken.setCurrentAccessToken(null);
            Profile.setCurrentProfile(null);
        }
    }

    /**
     * Shared path for Graph GET requests. Without an unexpired token it reports 107 at once with
     * an empty response. Otherwise it posts the request to the main looper and reports from the
     * SDK's completion callback. For example, an error response gives code 110 with the SDK's
     * error message, and any other response gives code 1 with an empty error. The raw response
     * text is passed in both cases.
     */
    private void sendGraphRequest(String path, HashMap<String, String> params, long callbackPtrHolder, IRequestCallback callback) {
        Log.v(LOGTAG, "FacebookImpl.sendGraphRequest()");
        if (!hasOpenSession()) {
            Log.d(LOGTAG, "FacebookImpl: Unable to send FB Graph request to " + path + " as there is no currently active session.");
            callback.callback(callbackPtrHolder, "", NOT_AUTHENTICATED, "User not logged in facebook.");
            return;
        }
        // The Graph request is built and started on the main thread
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                Bundle bundle = new Bundle();
                // A null params map sends the request with no parameters. Otherwise each entry
                // becomes a string parameter.
                if (params != null) {
                    for (Map.Entry<String, String> entry : params.entrySet()) {
                        bundle.putString(entry.getKey(), entry.getValue());
                    }
                }
                // The token is read when the runnable runs, not when the request was made.
                new GraphRequest(AccessToken.getCurrentAccessToken(), path, bundle, HttpMethod.GET, new GraphRequest.Callback() {
                    public void onCompleted(GraphResponse response) {
                        String error = "";
                        int code = ERROR_OK;
                        if (response != null) {
                            if (response.getError() != null) {
                                error = response.getError().getErrorMessage();
                                Log.d(LOGTAG, "FacebookImpl: Response of FB Graph request to " + path + " failed due to error: " + error);
                                code = UNEXPECTED_RESPONSE;
                            } else {
                                Log.d(LOGTAG, "FacebookImpl: Response of FB Graph request " + path + " returned with data: " + response.getRawResponse());
                            }
                        }
                        callback.callback(callbackPtrHolder, response.getRawResponse(), code, error);
                    }
                }).executeAsync();
            }
        });
    }

    /**
     * A map without a "fields" key is replaced, not extended. For example, {limit=5} is dropped
     * and only the default field list is sent. A map that has "fields" is passed through as given.
     */
    public void requestUserInfo(HashMap<String, String> args, long callbackPtrHolder) {
        Log.v(LOGTAG, "FacebookImpl.requestUserInfo()");
        if (args == null || !args.containsKey("fields")) {
            args = new HashMap<>();
            args.put("fields", "id, email, name, first_name, last_name, gender, link, locale, timezone, updated_time, verified");
        }
        if (this.m_requestUserInfoCallback == null) {
            this.m_requestUserInfoCallback = new RequestUserInfoCallback();
        }
        sendGraphRequest("/me", args, callbackPtrHolder, this.m_requestUserInfoCallback);
    }

    /**
     * No default fields are added, and a null args map sends the request with no parameters.
     */
    public void requestFriends(HashMap<String, String> args, long callbackPtrHolder) {
        Log.v(LOGTAG, "FacebookImpl.requestFriends()");
        if (this.m_requestFriendsCallback == null) {
            this.m_requestFriendsCallback = new RequestFriendsCallback();
        }
        sendGraphRequest("/me/friends", args, callbackPtrHolder, this.m_requestFriendsCallback);
    }

    /**
     * True only when a current token exists and has not expired. sendGraphRequest and
     * reauthorizeDataAccess both check this first.
     */
    public boolean hasOpenSession() {
        Log.v(LOGTAG, "FacebookImpl.hasOpenSession()");
        AccessToken token = AccessToken.getCurrentAccessToken();
        return token != null && !token.isExpired();
    }

    public String getAccessToken() {
        Log.v(LOGTAG, "FacebookImpl.getAccessToken()");
        AccessToken token = AccessToken.getCurrentAccessToken();
        if (token != null) {
            return token.getToken();
        }
        return null;
    }

    /**
     * Returns a new list copied from the token's permission set, or null when there is no token.
     */
    public List<String> getPermissions() {
        Log.v(LOGTAG, "FacebookImpl.getPermissions()");
        AccessToken token = AccessToken.getCurrentAccessToken();
        if (token != null) {
            return new ArrayList<>(token.getPermissions());
        }
        return null;
    }

    /**
     * Returns false when there is no token, so a missing session does not count as expired data
     * access.
     */
    public boolean isDataAccessExpired() {
        Log.v(LOGTAG, "FacebookImpl.isDataAccessExpired()");
        AccessToken token = AccessToken.getCurrentAccessToken();
        if (token != null) {
            return token.isDataAccessExpired();
        }
        return false;
    }

    /**
     * Without an open session this reports 107 at once and clears the holder. Otherwise the SDK
     * flow starts, and the shared login callback reports later.
     */
    public void reauthorizeDataAccess(long callbackPtrHolder) {
        Log.v(LOGTAG, "FacebookImpl.reauthorizeDataAccess()");
        this.m_callbackPtrHolderForReauthorizeDataAccess = callbackPtrHolder;
        if (!hasOpenSession()) {
            Log.d(LOGTAG, "FacebookImpl: Unable to send reauthorizeDataAccessRequest as there is no currently active session.");
            onReauthorizeDataAccessCallback(this.m_callbackPtrHolderForReauthorizeDataAccess, NOT_AUTHENTICATED, "User not logged in facebook.");
            this.m_callbackPtrHolderForReauthorizeDataAccess = 0;
            return;
        }
        synchronized (this) {
            LoginManager.getInstance().reauthorizeDataAccess(ApplicationLifecycle.getInstance().getCurrentActivity());
        }
    }

    public String getAppId() {
        Log.v(LOGTAG, "FacebookImpl.getAppId()");
        AccessToken token = AccessToken.getCurrentAccessToken();
        if (token != null) {
            return token.getApplicationId();
        }
        return null;
    }

    public String getUserId() {
        Log.v(LOGTAG, "FacebookImpl.getUserId()");
        AccessToken token = AccessToken.getCurrentAccessToken();
        if (token != null) {
            return token.getUserId();
        }
        return null;
    }

    public List<String> getDeclinedPermissions() {
        Log.v(LOGTAG, "FacebookImpl.getDeclinedPermissions()");
        AccessToken token = AccessToken.getCurrentAccessToken();
        if (token != null) {
            return new ArrayList<>(token.getDeclinedPermissions());
        }
        return null;
    }

    /**
     * Gives milliseconds since the epoch from Date.getTime, or 0 when there is no token. The two
     * getters below follow the same rule.
     */
    public long getExpirationTime() {
        Log.v(LOGTAG, "FacebookImpl.getExpirationTime()");
        AccessToken token = AccessToken.getCurrentAccessToken();
        if (token != null) {
            return token.getExpires().getTime();
        }
        return 0;
    }

    public long getLastRefreshTime() {
        Log.v(LOGTAG, "FacebookImpl.getLastRefreshTime()");
        AccessToken token = AccessToken.getCurrentAccessToken();
        if (token != null) {
            return token.getLastRefresh().getTime();
        }
        return 0;
    }

    public long getDataAccessExpirationTime() {
        Log.v(LOGTAG, "FacebookImpl.getDataAccessExpirationTime()");
        AccessToken token = AccessToken.getCurrentAccessToken();
        if (token != null) {
            return token.getDataAccessExpirationTime().getTime();
        }
        return 0;
    }

    /**
     * Native receivers for the results. Each one gets back the holder that its request was started
     * with.
     */
    private native void onLoginCallback(long callbackPtrHolder, int code, String error);

    private native void onReauthorizeDataAccessCallback(long callbackPtrHolder, int code, String error);

    private native void onRequestFriendsCallback(long callbackPtrHolder, String response, int code, String error);

    private native void onRequestUserInfoCallback(long callbackPtrHolder, String response, int code, String error);
}
