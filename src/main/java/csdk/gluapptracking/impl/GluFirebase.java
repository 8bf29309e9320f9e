/*
 * Passes event names and the push token from the game to the callback that init supplies, dropping
 * any event name on the exclusion list. Nothing can be published until init has set the callback.
 * Calls made before then are lost rather than queued. The callback and the exclusion list are the
 * only state. Revenue, ids, privacy and lifecycle calls reach no one.
 */
package csdk.gluapptracking.impl;

import csdk.gluapptracking.IAppTrackingListener;
import csdk.gluapptracking.IGluAppTracking;
import csdk.gluapptracking.PrivacyStatus;
import csdk.gluapptracking.eventbus.IAppTrackingInternalCallback;

import java.util.List;
import java.util.Map;

/**
 * The Firebase tracker. Firebase is reached only through the event bus: events and the push token
 * are published there, and every other call does nothing.
 */
public class GluFirebase implements IGluAppTracking, IGluAppTrackingInternal {
    /**
     * Checked with contains against the event name, so only elements equal to the name exclude it;
     * null excludes nothing.
     */
    private final List<Object> mEventExclusionList;
    /**
     * Null until init; every publishing method checks it.
     */
    private IAppTrackingInternalCallback mCallback;

    public GluFirebase(List<Object> eventExclusionList) {
        mEventExclusionList = eventExclusionList;
    }

    @Override
    public void init(IAppTrackingInternalCallback callback) {
        mCallback = callback;
    }

    @Override
    public void logEvent(String name) {
        // The one-argument form publishes with null params.
        logEvent(name, null);
    }

    @Override
    public void logEvent(String name, Map<String, Object> data) {
        // Read once into a local, so the null check and the call use the same value even if init
        // runs meanwhile.
        IAppTrackingInternalCallback callback = mCallback;
        // With an exclusion list of ["level_up"], logEvent("level_up") publishes nothing, while
        // logEvent("level_start") is published.
        if (callback != null && (mEventExclusionList == null || !mEventExclusionList.contains(name))) {
            callback.publishFirebaseEvent(name, data);
        }
    }

    @Override
    public void setPushToken(String token) {
        // The push token is not filtered by the exclusion list.
        IAppTrackingInternalCallback callback = mCallback;
        if (callback != null) {
            callback.publishPushToken(token);
        }
    }

    @Override
    public void destroy() {
    }

    @Override
    public void setCustomProperties(Map<String, Object> data) {
    }

    @Override
    public void trackRevenue(String sku, double priceInUSD, Map<String, Object> data) {
    }

    @Override
    public void trackRevenueInUsd(String sku, double priceInUSD, Map<String, Object> data) {
    }

    @Override
    public void internal_trackRevenue(String sku, String localizedCurrencyCode, double localizedPrice, double normalizedUSD, Map<String, Object> data) {
    }

    /**
     * No validation request is published here, so purchases tracked through this tracker get no
     * validated answer.
     */
    @Override
    public void trackRevenue(String sku, String currencyCode, Map<String, Object> data) {
    }

    @Override
    public void onPause() {
    }

    @Override
    public void onResume() {
    }

    @Override
    public void onActivityPause() {
    }

    @Override
    public void onActivityResume() {
    }

    @Override
    public void setGlobalProperty(String key, String value, boolean overwrite) {
    }

    @Override
    public void internal_SetRevID(String revID) {
    }

    @Override
    public void internal_SetUserID(String userID) {
    }

    @Override
    public void setAppTrackingListener(IAppTrackingListener listener) {
    }

    @Override
    public void setUserID(String id) {
    }

    @Override
    public void internal_updatePrivacyStatus(PrivacyStatus status) {
    }

    @Override
    public void internal_logAdRevenueInUSD(double normalized) {
    }
}
