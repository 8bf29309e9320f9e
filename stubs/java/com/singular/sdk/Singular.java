// Stand-in for the Singular attribution SDK (no registry here serves it): it keeps what it is
// given where a test reads it, records nothing while all tracking is stopped, and resolves a
// Singular link from the launch intent at init.
package com.singular.sdk;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class Singular {
    private static final String TAG = "Singular";
    /** The config of the latest init. */
    public static volatile SingularConfig config;
    /**
     * What was sent, oldest first: {"event", name, attributes}, {"revenue", currency, amount,
     * sku, attributes}, {"adRevenue", currency, amount, attributes}, {"customUserId", id},
     * {"deviceToken", service, token}, {"trackingOptIn"}, {"activityResumed"} or
     * {"activityPaused"}.
     */
    public static final List<Object[]> sent = new CopyOnWriteArrayList<>();
    public static final Map<String, String> globalProperties = new ConcurrentHashMap<>();
    private static volatile boolean sTrackingStopped;
    private static volatile boolean sLimitDataSharing;

    /** Returns false, keeping nothing, without a context or credentials. */
    public static boolean init(Context context, SingularConfig singularConfig) {
        if (context == null || singularConfig == null || isEmpty(singularConfig.apiKey)
                || isEmpty(singularConfig.secret)) {
            return false;
        }
        config = singularConfig;
        if (singularConfig.customUserId != null) {
            setCustomUserId(singularConfig.customUserId);
        }
        resolveLink(singularConfig.linkIntent, singularConfig.linkHandler);
        return true;
    }

    /**
     * A Singular link is an http(s) link on a host under sng.link; its deep link is the "_dl"
     * query parameter and its passthrough "_p". A link that opens the app is not deferred.
     */
    private static void resolveLink(Intent intent, SingularLinkHandler handler) {
        Uri uri = intent == null ? null : intent.getData();
        if (handler == null || uri == null || uri.getHost() == null
                || !("http".equals(uri.getScheme()) || "https".equals(uri.getScheme()))
                || !(uri.getHost().equals("sng.link") || uri.getHost().endsWith(".sng.link"))) {
            return;
        }
        handler.onResolved(new SingularLinkParams(uri.getQueryParameter("_dl"),
                uri.getQueryParameter("_p"), false));
    }

    public static void event(String name) {
        event(name, null);
    }

    public static void event(String name, Map<String, Object> attributes) {
        record("event", name, attributes);
    }

    public static void revenue(String currency, double amount, String productSku, Map<String, Object> attributes) {
        record("revenue", currency, amount, productSku, attributes);
    }

    public static void adRevenue(String currency, double amount, Map<String, Object> attributes) {
        record("adRevenue", currency, amount, attributes);
    }

    public static void setCustomUserId(String id) {
        record("customUserId", id);
    }

    /** The push token for the given notification service, such as "FCM". */
    public static void setDeviceToken(String service, String token) {
        record("deviceToken", service, token);
    }

    /** Returns whether the property was set: an existing one is kept unless overwrite. */
    public static boolean setGlobalProperty(String key, String value, boolean overwrite) {
        if (key == null || value == null || (!overwrite && globalProperties.containsKey(key))) {
            return false;
        }
        globalProperties.put(key, value);
        return true;
    }

    /** Called from the activity's resume when Singular is set up after it started. */
    public static void onActivityResumed() {
        record("activityResumed");
    }

    public static void onActivityPaused() {
        record("activityPaused");
    }

    public static void trackingOptIn() {
        record("trackingOptIn");
    }

    public static void stopAllTracking() {
        sTrackingStopped = true;
    }

    public static void resumeAllTracking() {
        sTrackingStopped = false;
    }

    public static boolean isAllTrackingStopped() {
        return sTrackingStopped;
    }

    public static void limitDataSharing(boolean limit) {
        sLimitDataSharing = limit;
    }

    public static boolean getLimitDataSharing() {
        return sLimitDataSharing;
    }

    private static void record(Object... entry) {
        if (sTrackingStopped) {
            Log.i(TAG, "tracking stopped, dropped " + entry[0]);
            return;
        }
        Log.i(TAG, java.util.Arrays.deepToString(entry));
        sent.add(entry);
    }

    private static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }
}
