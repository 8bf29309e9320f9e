// Stand-in for the Facebook SDK's Graph request: it answers on the main thread with JSON computed
// from the path, the parameters and the token, and refuses tokens that cannot read data.
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class GraphRequest {
    private final AccessToken mToken;
    private final String mPath;
    private final Bundle mParameters;
    private final Callback mCallback;

    public interface Callback {
        void onCompleted(GraphResponse response);
    }

    public GraphRequest(AccessToken token, String path, Bundle parameters, HttpMethod method, Callback callback) {
        mToken = token;
        mPath = path;
        mParameters = parameters == null ? new Bundle() : new Bundle(parameters);
        mCallback = callback;
    }

    /**
     * Returns nothing, unlike the SDK, which returns the running task and sends the request over
     * the network.
     */
    public void executeAsync() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                GraphResponse response = respond();
                if (mCallback != null) {
                    mCallback.onCompleted(response);
                }
            }
        });
    }

    /**
     * Answers only /me and /me/friends, from the token alone: /me fills only id and sets every
     * other field to null, and friends is always empty, where the Graph API returns the user's
     * real data.
     */
    private GraphResponse respond() {
        try {
            if (mToken == null) {
                return error(104, "An access token is required to request this resource.");
            }
            if (mToken.isExpired()) {
                return error(190, "Error validating access token: Session has expired.");
            }
            if (mToken.isDataAccessExpired()) {
                return error(190, "Data access expired for this user; the app must ask the user to reauthorize.");
            }
            if ("/me".equals(mPath)) {
                String fields = mParameters.getString("fields", "id,name");
                JSONObject me = new JSONObject();
                for (String field : fields.split(",")) {
                    field = field.trim();
                    if (!field.isEmpty()) {
                        // The stand-in knows only the user id; other fields come back empty.
                        me.put(field, "id".equals(field) ? mToken.getUserId() : JSONObject.NULL);
                    }
                }
                return new GraphResponse(me.toString(), null);
            }
            if ("/me/friends".equals(mPath)) {
                JSONObject friends = new JSONObject();
                friends.put("data", new JSONArray());
                friends.put("summary", new JSONObject().put("total_count", 0));
                return new GraphResponse(friends.toString(), null);
            }
            return error(2500, "Unknown path components: " + mPath);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static GraphResponse error(int code, String message) throws JSONException {
        JSONObject body = new JSONObject().put("message", message).put("type", "OAuthException").put("code", code);
        return new GraphResponse(new JSONObject().put("error", body).toString(), new FacebookRequestError(message));
    }
}
