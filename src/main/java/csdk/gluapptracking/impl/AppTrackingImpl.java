/*
 * Fans tracking calls out to a set of named tracking backends while acting as a single tracker
 * itself. Most methods loop over the backend map and repeat the call on each entry, but privacy
 * status changes go to a separate list of callbacks instead. init must run before use: it hands
 * the bus callback to every backend and starts watching application and activity lifecycle. Those
 * lifecycle events feed back into the same fan-out methods. destroy tears down the backends,
 * notifies the callback and stops lifecycle watching, and the emptied map then turns fan-out calls
 * into no-ops.
 */
package csdk.gluapptracking.impl;

import android.app.Activity;
import android.text.TextUtils;

import csdk.gluapptracking.IAppTrackingListener;
import csdk.gluapptracking.IGluAppTracking;
import csdk.gluapptracking.PrivacyStatus;
import csdk.gluapptracking.eventbus.IAppTrackingInternalCallback;
import csdk.gluapptracking.util.Common;
import csdk.gluapptracking.util.ConfigUtil;
import csdk.gluapptracking.util.GluActivityLifecycleCallbacks;
import csdk.gluapptracking.util.IAction1;
import csdk.gluapptracking.util.IAction2;

import java.util.List;
import java.util.Map;

public class AppTrackingImpl implements IGluAppTracking {

    /**
     * Own copy of the backends. The constructor copies entries in, so later changes to the
     * caller's map are not seen here; destroy empties it.
     */
    private final Map<String, IGluAppTracking> mHandlers = Common.createMap();
    /**
     * Kept by reference, not copied, so the caller's later changes to the list are seen; null
     * entries are skipped when a status is delivered.
     */
    private final List<IAction1<PrivacyStatus>> mPrivacyStatusUpdateHandlers;
    /**
     * When true, setCustomProperties still forwards data to the backends but never derives a
     * privacy status from it.
     */
    private final boolean mDisableCustomPrivacyFlags;
    private GluActivityLifecycleCallbacks mActivityLifeCycleCallbacks;
    private Activity mActivity;
    private IAppTrackingInternalCallback mCallback;

    public AppTrackingImpl(Activity activity, Map<String, IGluAppTracking> handlers, List<IAction1<PrivacyStatus>> privacyStatusUpdateHandlers, boolean disableCustomPrivacyFlags) {
        mHandlers.putAll(handlers);
        mPrivacyStatusUpdateHandlers = privacyStatusUpdateHandlers;
        mActivity = activity;
        mDisableCustomPrivacyFlags = disableCustomPrivacyFlags;
    }

    public void init(IAppTrackingInternalCallback callback) {
        for (IGluAppTracking handler : mHandlers.values()) {
            ((IGluAppTrackingInternal) handler).init(callback);
        }
        mCallback = callback;
        // Application-level resume and pause always reach the backends. Activity-level events
        // reach them only when the event's activity equals the one given to the constructor.
        mActivityLifeCycleCallbacks = new GluActivityLifecycleCallbacks(mActivity, new IAction2<String, Activity>() {
            @Override
            public void apply(String evt, Activity arg) {
                if ("onApplicationResumed".equals(evt)) {
                    onResume();
                } else if ("onApplicationPaused".equals(evt)) {
                    onPause();
                } else if ("onActivityResumed".equals(evt)) {
                    // Once destroy sets mActivity to null, activity events are no longer
                    // forwarded.
                    if (mActivity != null && mActivity.equals(arg)) {
                        onActivityResume();
                    }
                } else if ("onActivityPaused".equals(evt)) {
                    if (mActivity != null && mActivity.equals(arg)) {
                        onActivityPause();
                    }
                }
            }
        });
    }

    @Override
    public void destroy() {
        for (IGluAppTracking handler : mHandlers.values()) {
            handler.destroy();
        }
        // Clearing the map turns later fan-out calls into no-ops.
        mHandlers.clear();
        if(mCallback != null) {
            mCallback.onDestroy();
        }
        // destroy expects init to have run, because the lifecycle callbacks used here are created
        // only in init.
        mActivityLifeCycleCallbacks.destroy();
        mActivityLifeCycleCallbacks = null;
        mActivity = null;
    }

    @Override
    public void setCustomProperties(Map<String, Object> data) {
        for (IGluAppTracking handler : mHandlers.values()) {
            handler.setCustomProperties(data);
        }

        if(mDisableCustomPrivacyFlags) {
            return;
        }

        String[] keys = new String[]{"gdprApplies", "underAgeUser", "teen", "eaTargetedMarketing"};

        // The privacy status is only updated when every flag is present
        boolean hasAllProps = true;
        for (String k : keys) {
            if(!data.containsKey(k)) {
                hasAllProps = false;
                break;
            }
        }

        // For example, a map holding gdprApplies, underAgeUser and teen but no eaTargetedMarketing
        // is still forwarded to the backends but leaves the privacy status untouched.
        if (hasAllProps) {
            // Values are read with false as the fallback. They then go through
            // internal_updatePrivacyStatus to the privacy callbacks, not to the backends.
            final boolean gdprApplies = ConfigUtil.getBoolean(data, "gdprApplies", false);
            final boolean underAgeUser = ConfigUtil.getBoolean(data, "underAgeUser", false);
            final boolean teen = ConfigUtil.getBoolean(data, "teen", false);
            final boolean eaTargetedMarketing = ConfigUtil.getBoolean(data, "eaTargetedMarketing", false);
            internal_updatePrivacyStatus(new PrivacyStatus(gdprApplies, underAgeUser, teen, eaTargetedMarketing));
        }
    }

    @Override
    public void trackRevenue(String sku, double priceInUSD, Map<String, Object> data) {
        // Two trackRevenue overloads exist: this one takes a USD price, the one below a currency
        // code. Both pass their arguments through unchanged.
        for (IGluAppTracking handler : mHandlers.values()) {
            handler.trackRevenue(sku, priceInUSD, data);
        }
    }

    @Override
    public void trackRevenueInUsd(String sku, double priceInUSD, Map<String, Object> data) {
        for (IGluAppTracking handler : mHandlers.values()) {
            handler.trackRevenueInUsd(sku, priceInUSD, data);
        }
    }

    @Override
    public void internal_trackRevenue(String sku, String localizedCurrencyCode, double localizedPrice, double normalizedUSD, Map<String, Object> data) {
        for (IGluAppTracking handler : mHandlers.values()) {
            handler.internal_trackRevenue(sku, localizedCurrencyCode, localizedPrice, normalizedUSD, data);
        }
    }

    @Override
    public void trackRevenue(String sku, String currencyCode, Map<String, Object> data) {
        for (IGluAppTracking handler : mHandlers.values()) {
            handler.trackRevenue(sku, currencyCode, data);
        }
    }

    @Override
    public void logEvent(String name) {
        for (IGluAppTracking handler : mHandlers.values()) {
            handler.logEvent(name);
        }
    }

    @Override
    public void logEvent(String name, Map<String, Object> data) {
        for (IGluAppTracking handler : mHandlers.values()) {
            handler.logEvent(name, data);
        }
    }

    @Override
    public void onPause() {
        for (IGluAppTracking handler : mHandlers.values()) {
            handler.onPause();
        }
    }

    @Override
    public void onResume() {
        for (IGluAppTracking handler : mHandlers.values()) {
            handler.onResume();
        }
    }

    @Override
    public void onActivityPause() {
        for (IGluAppTracking handler : mHandlers.values()) {
            handler.onActivityPause();
        }
    }

    @Override
    public void onActivityResume() {
        for (IGluAppTracking handler : mHandlers.values()) {
            handler.onActivityResume();
        }
    }

    @Override
    public void setPushToken(String token) {
        for (IGluAppTracking handler : mHandlers.values()) {
            handler.setPushToken(token);
        }
    }

    @Override
    public void setGlobalProperty(String key, String value, boolean overwrite) {
        // Null or empty keys are dropped before any backend sees them.
        if(TextUtils.isEmpty(key)) {
            return;
        }
        for (IGluAppTracking handler : mHandlers.values()) {
            handler.setGlobalProperty(key, value, overwrite);
        }
    }

    @Override
    public void internal_SetRevID(String revID) {
        for (IGluAppTracking handler : mHandlers.values()) {
            handler.internal_SetRevID(revID);
        }
    }

    @Override
    public void internal_SetUserID(String userID) {
        for (IGluAppTracking handler : mHandlers.values()) {
            handler.internal_SetUserID(userID);
        }
    }

    @Override
    public void setAppTrackingListener(IAppTrackingListener listener) {
        for (IGluAppTracking handler : mHandlers.values()) {
            handler.setAppTrackingListener(listener);
        }
    }

    @Override
    public void setUserID(String id) {
        for (IGluAppTracking handler : mHandlers.values()) {
            handler.setUserID(id);
        }
    }

    @Override
    public void internal_updatePrivacyStatus(PrivacyStatus status) {
        // Unlike the other methods, this one targets the privacy callbacks from the constructor
        // rather than the backend map, so it still delivers after destroy has cleared the
        // backends.
        for (IAction1<PrivacyStatus> handler : mPrivacyStatusUpdateHandlers) {
            if (handler != null) {
                handler.apply(status);
            }
        }
    }

    @Override
    public void internal_logAdRevenueInUSD(double normalized) {
        for (IGluAppTracking handler : mHandlers.values()) {
            handler.internal_logAdRevenueInUSD(normalized);
        }
    }
}
