/*
 * Connects an event bus to an app-tracking object in both directions. subscribe builds the handler
 * and registers it on the SDK command channel and the lifecycle channel. It stores the returned
 * token, which every later publish and the final unsubscribe use. handleEvent decodes incoming
 * events and turns them into calls on the tracking object. The callback methods put tracking
 * output into fresh maps and publish them on this SDK's event channel, while onInit and onDestroy
 * announce the handler's start and end on a shared SDK channel.
 */
package csdk.gluapptracking.eventbus;

import csdk.gluapptracking.IGluAppTracking;
import csdk.gluapptracking.PrivacyStatus;
import csdk.gluapptracking.util.Common;
import csdk.gluapptracking.util.ConfigUtil;

import java.util.Arrays;
import java.util.Map;

public class GluAppTrackingEventHandler implements GluEventBus.IEventHandler, IAppTrackingInternalCallback {

    /**
     * Commands arrive on this channel; outgoing notifications go to the .evt channel, and
     * forwarded purchase and ad-revenue events go to the singular channel.
     */
    private static final String CHANNEL_SDK = "#csdk.gluAppTracking";
    private static final String CHANNEL_SDK_EVT = "#csdk.gluAppTracking.evt";
    private static final String CHANNEL_SINGULAR_EVT = "#csdk.gluAppTracking.singular.evt";
    private static final String CHANNEL_LIFECYCLE_EVT = "#lifecycle.evt";
    private static final String ID_HANDLER = "@csdk.gluAppTracking";

    private final GluEventBus mEventBus;
    private final IGluAppTracking mAppTracking;
    /**
     * Token returned by the bus on subscribe; it identifies this handler when publishing and is
     * what onDestroy unsubscribes. It is assigned only in subscribe, after construction.
     */
    private Object mToken;

    private GluAppTrackingEventHandler(GluEventBus eventBus, IGluAppTracking appTracking) {
        mEventBus = eventBus;
        mAppTracking = appTracking;
    }

    /**
     * The constructor is private, so this is the only way to obtain a handler, which ensures
     * mToken is set before any publish method can run.
     */
    public static GluAppTrackingEventHandler subscribe(GluEventBus eventBus, Object ownerToken, IGluAppTracking appTracking) {
        final GluAppTrackingEventHandler handler = new GluAppTrackingEventHandler(eventBus, appTracking);
        handler.mToken = eventBus.subscribe(ownerToken, ID_HANDLER, Arrays.asList(CHANNEL_SDK, CHANNEL_LIFECYCLE_EVT), handler);
        return handler;
    }

    public void onInit(String version) {
        final Map<String, Object> data = Common.createMap();
        data.put("name", "GluAppTracking");
        data.put("version", version);
        // Announces on the shared SDK channel rather than this SDK's own channel, with a null id,
        // carrying only the name and the version.
        mEventBus.publish(mToken, new GluEventBus.Event("#sdk.evt", "initialized", null, data));
    }

    public void onDestroy() {
        final Map<String, Object> data = Common.createMap();
        data.put("name", "GluAppTracking");
        mEventBus.publish(mToken, new GluEventBus.Event("#sdk.evt", "destroyed", null, data));
        // The destroyed event is published before unsubscribing, so the token is still registered
        // when it goes out.
        mEventBus.unsubscribe(mToken);
    }

    @Override
    public void handleEvent(GluEventBus bus, Object token, String id, GluEventBus.Event evt) {
        final Map<String, Object> d = evt.data;

        if (CHANNEL_SDK.equals(evt.channel)) {
            final String action = evt.action;
            // Any action without a case throws UnsupportedOperationException, so a new command
            // needs a case here; getAppTrackingDeviceID is accepted and has no effect in this
            // handler.
            switch (action) {
                case "getAppTrackingDeviceID":
                    break;
                case "setUserID":
                    mAppTracking.internal_SetUserID(ConfigUtil.getString(d, "id"));
                    break;
                case "logEvent":
                    mAppTracking.logEvent(ConfigUtil.getString(d, "name"));
                    break;
                case "inAppPurchaseValidated":
                case "singularAdRevenueReport":
                    // Forward these events to the Singular channel unchanged
                    evt.channel = CHANNEL_SINGULAR_EVT;
                    // The same event object is republished with its channel overwritten, so
                    // action, id and data carry over unchanged, and any other holder of this event
                    // now sees the new channel.
                    mEventBus.publish(mToken, evt);
                    break;
                case "setPushToken":
                    mAppTracking.setPushToken(ConfigUtil.getString(d, "val"));
                    break;
                case "setRevID":
                    mAppTracking.internal_SetRevID(ConfigUtil.getString(d, "revID"));
                    break;
                case "destroy":
                    mAppTracking.destroy();
                    break;
                case "trackRevenueInUSD":
                    // Reads the sku, a double price and a nested map from the event data; the
                    // price goes to the tracker as a USD amount.
                    mAppTracking.trackRevenueInUsd(ConfigUtil.getString(d, "sku"), ConfigUtil.getDouble(d, "price"), ConfigUtil.getMap(d, "data"));
                    break;
                case "trackRevenue":
                    // Forwards both a localized price with its currency code and a USD price, each
                    // read from its own key.
                    mAppTracking.internal_trackRevenue(ConfigUtil.getString(d, "sku"),
                            ConfigUtil.getString(d, "localizedCurrencyCode"),
                            ConfigUtil.getDouble(d, "localizedPrice"),
                            ConfigUtil.getDouble(d, "price"),
                            ConfigUtil.getMap(d, "data")
                    );
                    break;
                case "logAdRevenueInUSD":
                    mAppTracking.internal_logAdRevenueInUSD(ConfigUtil.getDouble(d, "rev"));
                    break;
                case "updateGDPRConsentStatus":
                    // Each flag is read with false as the fallback. The four values form one
                    // PrivacyStatus, the same shape that setCustomProperties builds in the
                    // implementation.
                    final boolean gdprApplies = ConfigUtil.getBoolean(d, "gdprApplies", false);
                    final boolean underAgeUser = ConfigUtil.getBoolean(d, "underAgeUser", false);
                    final boolean teen = ConfigUtil.getBoolean(d, "teen", false);
                    final boolean eaTargetedMarketing = ConfigUtil.getBoolean(d, "eaTargetedMarketing", false);
                    mAppTracking.internal_updatePrivacyStatus(new PrivacyStatus(gdprApplies, underAgeUser, teen, eaTargetedMarketing));
                    break;
                default:
                    throw new UnsupportedOperationException();
            }
        } else if (CHANNEL_LIFECYCLE_EVT.equals(evt.channel)) {
            final String action = evt.action;
            // This switch has no default branch, so unknown lifecycle actions are ignored, unlike
            // on the command channel.
            switch (action) {
                case "resume":
                    mAppTracking.onResume();
                    break;
                case "pause":
                    mAppTracking.onPause();
                    break;
                case "destroy":
                    mAppTracking.destroy();
                    break;
            }
        }

    }

    @Override
    public void publishFirebaseEvent(String name, Map<String, Object> params) {
        // The name is stored under eventName and the params are merged in afterwards, so a param
        // also keyed eventName replaces the name.
        Map<String, Object> data = Common.createMap();
        data.put("eventName", name);
        if(params != null) {
            data.putAll(params);
        }

        mEventBus.publish(mToken, new GluEventBus.Event(CHANNEL_SDK_EVT, "logFirebaseEvent", null, data));
    }

    @Override
    public void publishPushToken(String token) {
        Map<String, Object> data = Common.createMap();
        data.put("pushToken", token);

        mEventBus.publish(mToken, new GluEventBus.Event(CHANNEL_SDK_EVT, "publishPushToken", null, data));
    }

    @Override
    public void publishValidateInAppPurchase(Map<String, Object> data) {
        // Copies into a fresh map, so a null input becomes an empty payload and the caller's map
        // is not the object placed on the bus.
        Map<String, Object> finalData = Common.createMap();
        if(data != null) {
            finalData.putAll(data);
        }
        mEventBus.publish(mToken, new GluEventBus.Event(CHANNEL_SDK_EVT, "validateInAppPurchase", null, finalData));
    }

    @Override
    public void publishRevenueReportingStatusUpdated(Map<String, Object> data) {
        // Same copy as above: null becomes an empty payload, and the caller's map is not the one
        // published.
        Map<String, Object> finalData = Common.createMap();
        if(data != null) {
            finalData.putAll(data);
        }
        mEventBus.publish(mToken, new GluEventBus.Event(CHANNEL_SDK_EVT, "revenueReportingStatusUpdated", null, finalData));
    }
}
