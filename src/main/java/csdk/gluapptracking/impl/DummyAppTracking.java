/*
 * Stands in wherever an IGluAppTracking and IGluAppTrackingInternal are needed but nothing should
 * be tracked or published.
 */
package csdk.gluapptracking.impl;

import csdk.gluapptracking.IAppTrackingListener;
import csdk.gluapptracking.IGluAppTracking;
import csdk.gluapptracking.PrivacyStatus;
import csdk.gluapptracking.eventbus.IAppTrackingInternalCallback;

import java.util.Map;

/**
 * The tracker of a disabled SDK or tracker: every call does nothing, by design.
 */
public class DummyAppTracking implements IGluAppTracking, IGluAppTrackingInternal {
    /**
     * The callback is not kept, so this tracker never publishes anything on the event bus.
     */
    @Override
    public void init(IAppTrackingInternalCallback callback) {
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

    /**
     * No revenue is reported for validated purchases either, even when an inAppPurchaseValidated
     * answer arrives.
     */
    @Override
    public void internal_trackRevenue(String sku, String localizedCurrencyCode, double localizedPrice, double normalizedUSD, Map<String, Object> data) {
    }

    /**
     * No validateInAppPurchase request is published, so no validation answer follows for purchases
     * tracked here.
     */
    @Override
    public void trackRevenue(String sku, String currencyCode, Map<String, Object> data) {
    }

    @Override
    public void logEvent(String name) {
    }

    @Override
    public void logEvent(String name, Map<String, Object> data) {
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

    /**
     * The push token is dropped, so nothing receives it through this tracker.
     */
    @Override
    public void setPushToken(String token) {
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

    /**
     * The listener is not stored, so the app gets no DeepLinkEvent from this tracker.
     */
    @Override
    public void setAppTrackingListener(IAppTrackingListener listener) {
    }

    @Override
    public void setUserID(String id) {
    }

    @Override
    public void internal_updatePrivacyStatus(PrivacyStatus status) {
    }

    /**
     * Ad revenue is neither reported nor answered with a status update.
     */
    @Override
    public void internal_logAdRevenueInUSD(double normalized) {
    }
}
