/*
 * The constructor starts Singular with the launching activity's intent so that Singular can
 * resolve links. It throws nothing itself but hands Singular.init's result to Common.require. init
 * supplies the callback that publishing needs. handleIAPEvents and handleAdRevenueEvents each add
 * a subscription to the Singular channel and record it, and destroy removes every recorded
 * subscription. A purchase to validate goes out as validateInAppPurchase; the
 * inAppPurchaseValidated answer comes back on the channel and passes through internal_trackRevenue
 * and reportIapRevenue, where the flags decide whether Singular gets it. Resolved links wait in
 * mPendingDeepLink until a listener is set.
 */
package csdk.gluapptracking.impl;

import android.app.Activity;

import com.singular.sdk.Singular;
import com.singular.sdk.SingularConfig;
import com.singular.sdk.SingularLinkHandler;
import com.singular.sdk.SingularLinkParams;

import csdk.gluapptracking.DeepLinkEvent;
import csdk.gluapptracking.IAppTrackingListener;
import csdk.gluapptracking.IGluAppTracking;
import csdk.gluapptracking.PrivacyStatus;
import csdk.gluapptracking.eventbus.GluEventBus;
import csdk.gluapptracking.eventbus.IAppTrackingInternalCallback;
import csdk.gluapptracking.util.Common;
import csdk.gluapptracking.util.ConfigUtil;
import csdk.gluapptracking.util.log.YLogger;
import csdk.gluapptracking.util.log.YLoggerFactory;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * The Singular tracker. Each call maps onto Singular; revenue and ids go out only as the config
 * flags allow, and links that Singular resolves reach the app's listener as DeepLinkEvent.
 */
public class GluSingular implements IGluAppTracking, IGluAppTrackingInternal {
    /**
     * Both handler subscriptions listen on this one channel, so each receives every event on it
     * and filters by action.
     */
    private static final String CHANNEL_SINGULAR_EVT = "#csdk.gluAppTracking.singular.evt";

    private final YLogger mLog = YLoggerFactory.getLogger(getClass());
    private final boolean mIsDebug;
    private final boolean mSendRevID;
    /**
     * Sent to Singular as the service name alongside every push token.
     */
    private final String mNotificationService;
    private final List<Object> mEventExclusionList;
    private final boolean mTrackAdRevenue;
    /**
     * When true, zero amounts are reported for both purchase and ad revenue.
     */
    private final boolean mTrackZeroRevenue;
    /**
     * Gates the custom user id both at Singular setup and in setUserID and internal_SetUserID.
     */
    private final boolean mSendUserID;
    private final String mReceiptEnvironment;
    private final String mIapEndpoint;
    private final boolean mTrackIapRevenue;
    /**
     * Used only by internal_trackRevenue, to choose between the USD price and the localized price.
     */
    private final boolean mReportRevenueInUSD;
    /** Bus subscriptions of the revenue handlers, dropped by destroy. */
    private final List<Object[]> mSubscriptions = Collections.synchronizedList(new ArrayList<Object[]>());
    /**
     * Null until init; every publish through it checks for null first.
     */
    private IAppTrackingInternalCallback mCallback;
    /**
     * Read and written only under synchronized(this), together with mPendingDeepLink.
     */
    private IAppTrackingListener mListener;
    /** A link resolved before a listener was set, handed over when one is. */
    private DeepLinkEvent mPendingDeepLink;

    /**
     * trackWebStoreRevenue, trackOfferWallRevenue and shouldPassFbAppId are accepted as the
     * factory passes them; no call here depends on them. useLimitedDataSharing is applied by the
     * factory's privacy action, not here.
     */
    public GluSingular(Activity activity, String apiKey, String apiSecret, boolean isDebug,
                       boolean sendRevID, String notificationService, List<Object> eventExclusionList,
                       boolean trackAdRevenue, boolean trackZeroRevenue, boolean sendUserID,
                       String userID, String receiptEnvironment, String iapEndpoint,
                       boolean trackIapRevenue, boolean trackWebStoreRevenue,
                       boolean trackOfferWallRevenue, boolean reportRevenueInUSD,
                       boolean useLimitedDataSharing, boolean shouldPassFbAppId) {
        mIsDebug = isDebug;
        mSendRevID = sendRevID;
        mNotificationService = notificationService;
        mEventExclusionList = eventExclusionList;
        mTrackAdRevenue = trackAdRevenue;
        mTrackZeroRevenue = trackZeroRevenue;
        mSendUserID = sendUserID;
        mReceiptEnvironment = receiptEnvironment;
        mIapEndpoint = iapEndpoint;
        mTrackIapRevenue = trackIapRevenue;
        mReportRevenueInUSD = reportRevenueInUSD;

        SingularConfig config = new SingularConfig(apiKey, apiSecret)
                .withSingularLink(activity.getIntent(), new SingularLinkHandler() {
                    @Override
                    public void onResolved(SingularLinkParams params) {
                        onDeepLink(new DeepLinkEvent(params.getDeeplink(), params.getPassthrough(), params.isDeferred()));
                    }
                });
        // Without sendUserID the given userID is not passed to Singular at all.
        if (sendUserID) {
            config.withCustomUserId(userID);
        }
        Common.require(Singular.init(activity, config), "Singular init failed");
    }

    @Override
    public void init(IAppTrackingInternalCallback callback) {
        mCallback = callback;
    }

    /**
     * Reports the revenue of each "inAppPurchaseValidated" on the Singular channel, which carries
     * the keys of the "trackRevenue" command: sku, localizedCurrencyCode, localizedPrice, price
     * (in USD) and data.
     */
    public void handleIAPEvents(GluEventBus eventBus) {
        // The owner is GLOBAL_TOKEN; on a disconnected bus the token is still recorded but no
        // event arrives.
        subscribe(eventBus, "@csdk.gluAppTracking.singular.iap", new GluEventBus.IEventHandler() {
            @Override
            public void handleEvent(GluEventBus bus, Object token, String id, GluEventBus.Event evt) {
                // Other actions on the shared channel, such as singularAdRevenueReport, are left
                // to the other subscription.
                if ("inAppPurchaseValidated".equals(evt.action)) {
                    Map<String, Object> d = evt.data;
                    // price is passed as normalizedUSD, so mReportRevenueInUSD decides whether
                    // price or localizedPrice is reported.
                    internal_trackRevenue(ConfigUtil.getString(d, "sku"),
                            ConfigUtil.getString(d, "localizedCurrencyCode"),
                            ConfigUtil.getDouble(d, "localizedPrice"),
                            ConfigUtil.getDouble(d, "price"),
                            ConfigUtil.getMap(d, "data"));
                }
            }
        });
    }

    /**
     * Reports each "singularAdRevenueReport" on the Singular channel: "rev" in "currency" (USD
     * when absent), with the whole payload as attributes, and publishes
     * revenueReportingStatusUpdated with the currency, revenue and whether it was reported.
     */
    public void handleAdRevenueEvents(GluEventBus eventBus) {
        subscribe(eventBus, "@csdk.gluAppTracking.singular.adRevenue", new GluEventBus.IEventHandler() {
            @Override
            public void handleEvent(GluEventBus bus, Object token, String id, GluEventBus.Event evt) {
                if ("singularAdRevenueReport".equals(evt.action)) {
                    String currency = ConfigUtil.getString(evt.data, "currency", "USD");
                    double revenue = ConfigUtil.getDouble(evt.data, "rev");
                    // A status is published even when nothing was reported. For example, rev 0
                    // with mTrackZeroRevenue false gives reported false and revenue 0.0.
                    boolean reported = reportAdRevenue(currency, revenue, evt.data);
                    Map<String, Object> status = Common.createMap();
                    status.put("source", "singularAdRevenueReport");
                    status.put("currency", currency);
                    status.put("revenue", revenue);
                    status.put("reported", reported);
                    // The callback is read once so the null check and the publish use the same
                    // value.
                    IAppTrackingInternalCallback callback = mCallback;
                    if (callback != null) {
                        callback.publishRevenueReportingStatusUpdated(status);
                    }
                }
            }
        });
    }

    private void subscribe(GluEventBus eventBus, String id, GluEventBus.IEventHandler handler) {
        Object token = eventBus.subscribe(GluEventBus.GLOBAL_TOKEN, id,
                Collections.singletonList(CHANNEL_SINGULAR_EVT), handler);
        // The bus is stored with the token because the two handle methods may be given different
        // buses.
        mSubscriptions.add(new Object[]{eventBus, token});
    }

    @Override
    public void destroy() {
        // Iterating a synchronizedList needs the list's own lock, so a subscribe running at the
        // same moment waits rather than breaking the loop.
        synchronized (mSubscriptions) {
            for (Object[] s : mSubscriptions) {
                ((GluEventBus) s[0]).unsubscribe(s[1]);
            }
            mSubscriptions.clear();
        }
        // Once the listener is cleared, a link resolved afterwards goes back into
        // mPendingDeepLink. Singular itself is not stopped here.
        synchronized (this) {
            mListener = null;
            mPendingDeepLink = null;
        }
    }

    /** Privacy flags reach Singular through the factory's privacy action, not through here. */
    @Override
    public void setCustomProperties(Map<String, Object> data) {
    }

    @Override
    public void trackRevenue(String sku, double priceInUSD, Map<String, Object> data) {
        // A USD price given here is treated the same as in trackRevenueInUsd.
        trackRevenueInUsd(sku, priceInUSD, data);
    }

    @Override
    public void trackRevenueInUsd(String sku, double priceInUSD, Map<String, Object> data) {
        reportIapRevenue(sku, "USD", priceInUSD, data);
    }

    @Override
    public void internal_trackRevenue(String sku, String localizedCurrencyCode, double localizedPrice, double normalizedUSD, Map<String, Object> data) {
        // For example, with USD reporting on, a purchase of 100 in a local currency normalized to
        // 0.99 is reported as 0.99 USD; with it off, as 100 in that currency.
        if (mReportRevenueInUSD) {
            reportIapRevenue(sku, "USD", normalizedUSD, data);
        } else {
            reportIapRevenue(sku, localizedCurrencyCode, localizedPrice, data);
        }
    }

    /**
     * Published as validateInAppPurchase with the sku, currency code, receipt environment and
     * endpoint added to the data; handleIAPEvents reports the answer.
     */
    @Override
    public void trackRevenue(String sku, String currencyCode, Map<String, Object> data) {
        Map<String, Object> request = Common.createMap();
        // The caller's map is copied, not changed. The four keys set below overwrite any keys of
        // the same name in data.
        if (data != null) {
            request.putAll(data);
        }
        request.put("sku", sku);
        request.put("currencyCode", currencyCode);
        request.put("receiptEnvironment", mReceiptEnvironment);
        request.put("endpoint", mIapEndpoint);
        IAppTrackingInternalCallback callback = mCallback;
        // Before init the request is dropped, so no inAppPurchaseValidated answer will follow for
        // it.
        if (callback != null) {
            callback.publishValidateInAppPurchase(request);
        }
    }

    private void reportIapRevenue(String sku, String currency, double amount, Map<String, Object> data) {
        // The amount is compared only with zero: 0 is skipped unless mTrackZeroRevenue is set,
        // while 0.99 or a negative amount goes through whenever mTrackIapRevenue is on.
        if (mTrackIapRevenue && (amount != 0 || mTrackZeroRevenue)) {
            Singular.revenue(currency, amount, sku, data);
        } else if (mIsDebug) {
            // A skip is logged only in debug builds; a report sent to Singular is not logged.
            mLog.d("SINGULAR.REVENUE", null, null, "skipped", sku, "amount", amount);
        }
    }

    private boolean reportAdRevenue(String currency, double amount, Map<String, Object> data) {
        // Same rule as for purchases, gated by mTrackAdRevenue; the result becomes the status's
        // "reported" flag.
        if (mTrackAdRevenue && (amount != 0 || mTrackZeroRevenue)) {
            Singular.adRevenue(currency, amount, data);
            return true;
        }
        return false;
    }

    @Override
    public void logEvent(String name) {
        if (!isExcluded(name)) {
            Singular.event(name);
        }
    }

    @Override
    public void logEvent(String name, Map<String, Object> data) {
        if (!isExcluded(name)) {
            Singular.event(name, data);
        }
    }

    private boolean isExcluded(String name) {
        return mEventExclusionList != null && mEventExclusionList.contains(name);
    }

    @Override
    public void onPause() {
    }

    @Override
    public void onResume() {
    }

    @Override
    public void onActivityPause() {
        // Singular is told about pauses and resumes only at the activity level; the app-level
        // onPause and onResume above do nothing.
        Singular.onActivityPaused();
    }

    @Override
    public void onActivityResume() {
        Singular.onActivityResumed();
    }

    @Override
    public void setPushToken(String token) {
        Singular.setDeviceToken(mNotificationService, token);
    }

    @Override
    public void setGlobalProperty(String key, String value, boolean overwrite) {
        Singular.setGlobalProperty(key, value, overwrite);
    }

    @Override
    public void internal_SetRevID(String revID) {
        if (mSendRevID) {
            // revID and setUserID both set Singular's custom user id, so with both flags on,
            // whichever call runs last wins.
            Singular.setCustomUserId(revID);
        }
    }

    @Override
    public void internal_SetUserID(String userID) {
        setUserID(userID);
    }

    @Override
    public void setUserID(String id) {
        if (mSendUserID) {
            Singular.setCustomUserId(id);
        }
    }

    @Override
    public void setAppTrackingListener(IAppTrackingListener listener) {
        // The pending link is taken under the lock but handed over outside it, so the listener
        // does not run while the lock is held.
        DeepLinkEvent pending;
        synchronized (this) {
            mListener = listener;
            // Setting a null listener keeps any pending link for the next listener.
            pending = listener == null ? null : mPendingDeepLink;
            if (pending != null) {
                mPendingDeepLink = null;
            }
        }
        // A pending link is delivered only once, since it was cleared above while the lock was
        // held.
        if (pending != null) {
            listener.onDeepLinkReceived(pending);
        }
    }

    private void onDeepLink(DeepLinkEvent event) {
        IAppTrackingListener listener;
        synchronized (this) {
            listener = mListener;
            if (listener == null) {
                // Only one link is kept: a second link resolved before any listener is set
                // replaces the first.
                mPendingDeepLink = event;
            }
        }
        if (mIsDebug) {
            mLog.d("SINGULAR.DEEPLINK", null, null, "deepLink", event.deepLink, "isDeferred", event.isDeferred);
        }
        if (listener != null) {
            listener.onDeepLinkReceived(event);
        }
    }

    /** Applied by AppTrackingImpl through the factory's privacy action. */
    @Override
    public void internal_updatePrivacyStatus(PrivacyStatus status) {
    }

    @Override
    public void internal_logAdRevenueInUSD(double normalized) {
        // Gated like the bus path, but no revenueReportingStatusUpdated is published from here.
        reportAdRevenue("USD", normalized, null);
    }
}
