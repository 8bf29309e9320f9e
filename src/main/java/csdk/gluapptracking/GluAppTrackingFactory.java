/*
 * Builds the app-tracking object from a JSON config string and returns it at once as a
 * QueuingAppTracking wrapper. The real tracker is built later on a background thread and attached
 * with delegateTo. That build uses the local config when the event bus is not connected or config
 * updates are turned off. Otherwise it uses the config passed to the callback that
 * GluAppTrackingConfigEventHandler invokes after requestConfig. The build creates a
 * Singular-backed tracker (or a dummy when it is disabled) and a Firebase tracker, joins them in
 * an AppTrackingImpl, subscribes that to the event bus and applies an initial privacy status. If
 * the build fails, the wrapper is destroyed.
 */
package csdk.gluapptracking;

import android.app.Activity;
import android.text.TextUtils;

import com.singular.sdk.Singular;

import csdk.gluapptracking.eventbus.GluAppTrackingConfigEventHandler;
import csdk.gluapptracking.eventbus.GluAppTrackingEventHandler;
import csdk.gluapptracking.eventbus.GluEventBus;
import csdk.gluapptracking.impl.AppTrackingImpl;
import csdk.gluapptracking.impl.DummyAppTracking;
import csdk.gluapptracking.impl.GluFirebase;
import csdk.gluapptracking.impl.GluSingular;
import csdk.gluapptracking.impl.QueuingAppTracking;
import csdk.gluapptracking.util.Common;
import csdk.gluapptracking.util.ConfigUtil;
import csdk.gluapptracking.util.IAction1;
import csdk.gluapptracking.util.IAction3;
import csdk.gluapptracking.util.JsonUtil;
import csdk.gluapptracking.util.log.YLogger;
import csdk.gluapptracking.util.log.YLoggerFactory;
import csdk.gluapptracking.util.log.YLoggers;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;

public class GluAppTrackingFactory {
    /**
     * Library version string, written to the startup log and passed to the event handler through
     * onInit.
     */
    private static final String VERSION = "4.5.2-8a5a387";
    private final YLogger mLog = YLoggerFactory.getLogger(getClass());
    private final Activity mActivity;

    public GluAppTrackingFactory(Activity activity) {
        // Fails fast on a null activity, since the activity is later handed to GluSingular and
        // AppTrackingImpl.
        Common.require(activity != null, "activity == null");
        mActivity = activity;

        YLoggers.sdkVersion(mLog, "GluAppTracking", VERSION);
    }

    public IGluAppTracking createAppTracking(String configJson, final Map<String, Object> runtimeConfig) {
        // Returned to the caller before any tracker exists. Each path below fills it later through
        // doCreateQueuingAppTracking, always from a newly started thread.
        final QueuingAppTracking ret = new QueuingAppTracking();
        // Invoked by the config event handler with a JSON config and a source label. Parsing and
        // building run on a fresh thread, so the callback itself returns at once.
        final IAction3<String, String, Map<String, Object>> configCallback = new IAction3<String, String, Map<String, Object>>() {
            @Override
            public void apply(final String jsonConfig, String source, final Map<String, Object> runtimeConfig) {
                mLog.d("CONFIG.RECONFIGURE", "sdk", "gluAppTracking",
                        "source", source == null ? null : source.toUpperCase(Locale.US));
                new Thread() {
                    @Override
                    public void run() {
                        Map<String, Object> map;
                        try {
                            map = JsonUtil.parseJsonObject(jsonConfig);
                        } catch (JSONException e) {
                            // A malformed config from the callback is rethrown on the worker
                            // thread before doCreateQueuingAppTracking runs. The caller of
                            // createAppTracking does not see it, and the wrapper is not destroyed.
                            throw Common.propagate(e);
                        }
                        doCreateQueuingAppTracking(ret, map, runtimeConfig);
                    }
                }.start();
            }
        };

        final Map<String, Object> config;
        String configJsonString;
        try {
            // The local config is parsed once and serialized again. configJsonString is that
            // re-serialized text, handed to the config handler together with the callback.
            config = JsonUtil.parseJsonObject(configJson);
            configJsonString = JsonUtil.toJson(config);
        } catch (JSONException e) {
            // Unlike the callback path, a malformed local config throws synchronously to the
            // caller of createAppTracking.
            throw Common.propagate(e);
        }
        boolean disabledConfigUpdate = ConfigUtil.getBoolean(config,
                "csdk.gluAppTracking.disabled.configUpdate", false);
        // Timeout in seconds, default 5, converted to milliseconds and truncated by the cast: 5
        // gives 5000, 2.5 gives 2500, 0.0015 gives 1.
        long timeoutMillis = (long) (ConfigUtil.getDouble(config,
                "csdk.gluAppTracking.configUpdate.timeoutInSec", 5d) * 1000);
        GluEventBus eventBus = eventBus(config);
        // With no connected bus, or with updates disabled, no config is requested and the local
        // config is used directly.
        if (!eventBus.isConnected() || disabledConfigUpdate) {
            mLog.d("CONFIG.RECONFIGURE", "sdk", "gluAppTracking", "source", "APP-NO-EB");

            new Thread() {
                @Override
                public void run() {
                    doCreateQueuingAppTracking(ret, config, runtimeConfig);
                }
            }.start();
        } else {
            // Here the build happens only when configCallback fires. The handler is subscribed
            // with the local config and asked for a config within timeoutMillis.
            GluAppTrackingConfigEventHandler
                    .subscribe(eventBus, GluEventBus.GLOBAL_TOKEN, configCallback,
                            configJsonString, runtimeConfig)
                    .requestConfig(timeoutMillis);
        }

        return ret;
    }

    /**
     * On any RuntimeException, including the IllegalArgumentException for missing Singular
     * settings, the wrapper is destroyed before the exception is rethrown on the worker thread.
     */
    private void doCreateQueuingAppTracking(
            QueuingAppTracking queuingAppTracking, Map<String, Object> config,
            Map<String, Object> runtimeConfig) {
        try {
            queuingAppTracking.delegateTo(doCreateAppTracking(config, runtimeConfig));
        } catch (RuntimeException e) {
            queuingAppTracking.destroy();
            throw Common.propagate(e);
        }
    }

    private IGluAppTracking doCreateAppTracking(Map<String, Object> config,
                                                Map<String, Object> runtimeConfig) {
        // Disabling the whole library returns before any tracker, event-bus subscription or
        // privacy listener is set up.
        if (ConfigUtil.getBoolean(config, "csdk.disabled.gluAppTracking")) {
            YLoggers.sdkConfiguration(mLog, "gluAppTracking", "enabled", false);
            return new DummyAppTracking();
        }

        // debug.all and the custom privacy flag are read from the csdk.gluAppTracking sub-map.
        // When debug.all is absent, the top-level build.development flag decides.
        boolean debug = ConfigUtil.getBoolean(configSdk(config), "debug.all", ConfigUtil.getBoolean(config, "build.development"));
        boolean disableCustomPrivacyFlags = ConfigUtil.getBoolean(configSdk(config), "disabled.customPrivacyFlags", false);

        // These four debug flags, each false by default, make up the privacy status that is
        // applied as the last build step.
        boolean gdprApplies = ConfigUtil.getBoolean(configSdk(config), "debug.gdprApplies", false);
        boolean underAgeUser = ConfigUtil.getBoolean(configSdk(config), "debug.underAgeUser", false);
        boolean teen = ConfigUtil.getBoolean(configSdk(config), "debug.teen", false);
        boolean eaTargetedMarketing = ConfigUtil.getBoolean(configSdk(config), "debug.eaTargetedMarketing", false);

        // Filled by createSingular with the Singular privacy listener, then handed to
        // AppTrackingImpl.
        ArrayList<IAction1<PrivacyStatus>> privacyListeners = new ArrayList<>();

        PrivacyStatus privacyStatus = new PrivacyStatus(gdprApplies, underAgeUser, teen, eaTargetedMarketing);

        GluEventBus eventBus = eventBus(config);
        IGluAppTracking singular = createSingular(mActivity, config, debug, privacyStatus, privacyListeners, eventBus, runtimeConfig);
        IGluAppTracking firebase = createFirebase(config);

        // Trackers are keyed by name. Neither creator below returns null, so both keys are
        // present, with the singular entry possibly a DummyAppTracking.
        Map<String, IGluAppTracking> trackers = Common.createMap();
        putIfNotNull(trackers, "singular", singular);
        putIfNotNull(trackers, "firebase", firebase);

        AppTrackingImpl ret = new AppTrackingImpl(mActivity, trackers, privacyListeners, disableCustomPrivacyFlags);
        // The handler is subscribed with ret before ret.init receives it. onInit and then the
        // initial privacy update follow, as the last steps before returning.
        GluAppTrackingEventHandler handler = GluAppTrackingEventHandler.subscribe(
                eventBus, GluEventBus.GLOBAL_TOKEN, ret);
        ret.init(handler);
        handler.onInit(VERSION);
        ret.internal_updatePrivacyStatus(privacyStatus);

        return ret;
    }

    private static GluEventBus eventBus(Map<String, Object> config) {
        // The SHARED bus is the default; the disabled.eventBus flag selects DISCONNECTED instead.
        return ConfigUtil.getBoolean(config,
                "csdk.gluAppTracking.disabled.eventBus", false) ? GluEventBus.DISCONNECTED
                : GluEventBus.SHARED;
    }

    private static Map<String, Object> configSdk(Map<String, Object> config) {
        return ConfigUtil.getMap(config, "csdk.gluAppTracking");
    }

    private static Map<String, Object> configDisabled(Map<String, Object> config) {
        // Nested map of disabled switches under csdk.gluAppTracking; createSingular reads the
        // singular switch from it.
        return ConfigUtil.getMap(configSdk(config), "disabled");
    }

    private static void putIfNotNull(Map<String, IGluAppTracking> trackers, String tracker, IGluAppTracking appTracking) {
        if (appTracking != null) {
            trackers.put(tracker, appTracking);
        }
    }

    private IGluAppTracking createFirebase(Map<String, Object> config) {
        // Firebase is created whenever the library is enabled; only its event exclusion list comes
        // from config.
        List<Object> eventExclusionList = ConfigUtil.getList(config, "csdk.gluAppTracking.firebase.eventExclusionList");

        return new GluFirebase(eventExclusionList);
    }

    private IGluAppTracking createSingular(Activity activity, Map<String, Object> config, final boolean isDebug, final PrivacyStatus privacyStatus, List<IAction1<PrivacyStatus>> privacyListeners, GluEventBus eventBus, Map<String, Object> runtimeConfig) {
        Map<String, Object> configDisabled = configDisabled(config);
        boolean sendRevID = ConfigUtil.getBoolean(config, "csdk.gluAppTracking.singular.sendRevID", false);
        String apiKey = ConfigUtil.getString(config, "csdk.gluAppTracking.singular.apiKey");
        String apiSecret = ConfigUtil.getString(config, "csdk.gluAppTracking.singular.apiSecret");
        String notificationService = ConfigUtil.getString(config, "csdk.gluAppTracking.singular.notificationService");
        List<Object> eventExclusionList = ConfigUtil.getList(config, "csdk.gluAppTracking.singular.eventExclusionList");
        // Each disabled flag is negated into an enable flag. Where its default is true (ad, zero,
        // IAP, web store and offer wall revenue, and USD reporting), the feature stays off unless
        // config sets the flag to false.
        boolean trackAdRevenue = !ConfigUtil.getBoolean(config, "csdk.gluAppTracking.disabled.trackAdRevenue", true);
        boolean trackZeroRevenue = !ConfigUtil.getBoolean(config, "csdk.gluAppTracking.disabled.trackZeroRevenue", true);
        // sendUserID and setUIDFromRuntimeConfig are on by default, because their disabled flags
        // default to false.
        boolean sendUserID = !ConfigUtil.getBoolean(config, "csdk.gluAppTracking.disabled.sendUserID", false);
        boolean setUIDFromRuntimeConfig = !ConfigUtil.getBoolean(config, "csdk.gluAppTracking.disabled.setUIDFromRTConf", false);
        String receiptEnvironment = ConfigUtil.getString(config, "csdk.gluAppTracking.singular.iapValidation.receiptEnvironment", "PROD");
        String iapEndpoint = ConfigUtil.getString(config, "csdk.gluAppTracking.singular.iapValidation.endpoint", "https://validation.example/gvs");
        boolean trackIapRevenue = !ConfigUtil.getBoolean(config, "csdk.gluAppTracking.disabled.trackIapRevenue", true);
        boolean trackWebStoreRevenue = !ConfigUtil.getBoolean(config, "csdk.gluAppTracking.disabled.trackWebStoreRevenue", true);
        boolean trackOfferWallRevenue = !ConfigUtil.getBoolean(config, "csdk.gluAppTracking.disabled.trackOfferWallRevenue", true);
        boolean reportRevenueInUSD = !ConfigUtil.getBoolean(config, "csdk.gluAppTracking.disabled.reportRevenueInUSD", true);
        // These two are read without negation, so each is true when its key under disabled is
        // true. shouldPassFbAppId is true by default.
        final boolean useLimitedDataSharing = ConfigUtil.getBoolean(config, "csdk.gluAppTracking.disabled.useLimitedDataSharing", false);
        final boolean shouldPassFbAppId = ConfigUtil.getBoolean(config, "csdk.gluAppTracking.disabled.shouldPassFBAppId", true);
        String userID = "";
        // The user ID comes only from the runtime config's userIdentifier. When that is missing, a
        // warning is logged and Singular still starts with an empty ID.
        if (setUIDFromRuntimeConfig) {
            userID = ConfigUtil.getString(runtimeConfig, "userIdentifier", "");
            if (TextUtils.isEmpty(userID)) {
                mLog.w("SINGULAR.INIT", null, null, "Missing 'userIdentifier' in runtime config. Singular will be initialized with empty userID", true);
            }
        }
        // Sending the user ID overrides sendRevID. With sendRevID set to true and sendUserID at
        // its default, GluSingular still receives false.
        if (sendUserID) {
            sendRevID = false;
        }
        // On by default. When on, the privacy listener treats a status with eaTargetedMarketing
        // false the same way as an under-age or teen user.
        final boolean eaTargetedMarketingStopsTracking = !ConfigUtil.getBoolean(config, "csdk.gluAppTracking.disabled.eaTargetedMarketingStopsTracking", false);

        // The disabled switch is checked first, so missing settings are ignored when Singular is
        // off. Otherwise each of the three strings must be non-empty, or an
        // IllegalArgumentException stops the build.
        if (ConfigUtil.getBoolean(configDisabled, "singular")) {
            YLoggers.sdkConfiguration(this.mLog, "singular", "l", "gluAppTracking", "enabled", false);
            return new DummyAppTracking();
        } else if (TextUtils.isEmpty(apiKey)) {
            throw new IllegalArgumentException("Singular API key is null or empty.");
        } else if (TextUtils.isEmpty(apiSecret)) {
            throw new IllegalArgumentException("Singular API secret is null or empty.");
        } else if (TextUtils.isEmpty(notificationService)) {
            throw new IllegalArgumentException("Notification service is null or empty.");
        } else {
            GluSingular singular = new GluSingular(activity, apiKey, apiSecret, isDebug, sendRevID, notificationService, eventExclusionList, trackAdRevenue, trackZeroRevenue, sendUserID, userID, receiptEnvironment, iapEndpoint, trackIapRevenue, trackWebStoreRevenue, trackOfferWallRevenue, reportRevenueInUSD, useLimitedDataSharing, shouldPassFbAppId);
            YLoggers.sdkConfiguration(this.mLog, "singular", "l", "gluAppTracking", "enabled", true);
            // Runs for each privacy status update. A restrictive status either stops all tracking
            // or, with limited data sharing, keeps tracking running but limited.
            privacyListeners.add(new IAction1<PrivacyStatus>() {
                public void apply(PrivacyStatus eventValue) {
                    // Example: underAgeUser and teen false, eaTargetedMarketing false, with the
                    // stops-tracking flag at its default of true, takes the restrictive branch.
                    if (eventValue.underAgeUser || eventValue.teen || (eaTargetedMarketingStopsTracking && !eventValue.eaTargetedMarketing)) {
                        if (useLimitedDataSharing) {
                            // Resuming first lets limited sharing replace a full stop left by an
                            // earlier update.
                            if (Singular.isAllTrackingStopped()) {
                                Singular.resumeAllTracking();
                            }
                            Singular.limitDataSharing(true);
                        } else {
                            Singular.stopAllTracking();
                        }
                    } else {
                        // A permissive status undoes either restriction from an earlier update,
                        // and opts in only when gdprApplies is set.
                        if (Singular.isAllTrackingStopped()) {
                            Singular.resumeAllTracking();
                        }
                        if (useLimitedDataSharing) {
                            Singular.limitDataSharing(false);
                        }
                        if (eventValue.gdprApplies) {
                            Singular.trackingOptIn();
                        }
                    }
                    if (isDebug) {
                        mLog.d("SINGULAR.PRIVACY", null, null, "limitDataSharing", Singular.getLimitDataSharing());
                        mLog.d("SINGULAR.PRIVACY", null, null, "trackingStopped", Singular.isAllTrackingStopped());
                    }
                }
            });
            // Ad revenue and IAP events are wired to the bus only when their tracking is enabled
            // and the bus is connected.
            if (trackAdRevenue && eventBus.isConnected()) {
                singular.handleAdRevenueEvents(eventBus);
            }
            if (trackIapRevenue && eventBus.isConnected()) {
                singular.handleIAPEvents(eventBus);
            }
            return singular;
        }
    }
}
