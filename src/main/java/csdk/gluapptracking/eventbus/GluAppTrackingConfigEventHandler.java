package csdk.gluapptracking.eventbus;

import csdk.gluapptracking.util.Common;
import csdk.gluapptracking.util.IAction3;
import csdk.gluapptracking.util.JsonUtil;

import java.util.Arrays;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONException;

/**
 * Asks the event bus for an updated GluAppTracking config. requestConfig publishes "requestConfig"
 * on "#config" with the app's config; a "reconfigure" reply on "#config.evt" for the sdk
 * "gluAppTracking" carries the config to use, as JSON text or as a map. The callback runs exactly
 * once, with source "eb" for a reply or "app" with the app's own config when no reply comes in
 * time, and the subscription ends with it.
 */
public class GluAppTrackingConfigEventHandler implements GluEventBus.IEventHandler {

    private static final String CHANNEL_CONFIG = "#config";
    private static final String CHANNEL_CONFIG_EVT = "#config.evt";
    private static final String ID_HANDLER = "@csdk.gluAppTracking.config";
    private static final String SDK = "gluAppTracking";

    private final GluEventBus mEventBus;
    private final IAction3<String, String, Map<String, Object>> mCallback;
    private final String mConfigJson;
    private final Map<String, Object> mRuntimeConfig;
    private final AtomicBoolean mDone = new AtomicBoolean();
    private Timer mTimer;
    private Object mToken;

    private GluAppTrackingConfigEventHandler(GluEventBus eventBus, IAction3<String, String, Map<String, Object>> callback,
                                             String configJson, Map<String, Object> runtimeConfig) {
        mEventBus = eventBus;
        mCallback = callback;
        mConfigJson = configJson;
        mRuntimeConfig = runtimeConfig;
    }

    public static GluAppTrackingConfigEventHandler subscribe(GluEventBus eventBus, Object ownerToken,
                                                             IAction3<String, String, Map<String, Object>> callback,
                                                             String configJson, Map<String, Object> runtimeConfig) {
        GluAppTrackingConfigEventHandler handler = new GluAppTrackingConfigEventHandler(eventBus, callback, configJson, runtimeConfig);
        handler.mToken = eventBus.subscribe(ownerToken, ID_HANDLER, Arrays.asList(CHANNEL_CONFIG_EVT), handler);
        return handler;
    }

    /**
     * The timer starts before the request goes out, since a reply may come while it is published.
     */
    public void requestConfig(long timeoutMillis) {
        synchronized (this) {
            if (!mDone.get()) {
                mTimer = new Timer("GluAppTrackingConfig", true);
                mTimer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        finish(mConfigJson, "app");
                    }
                }, Math.max(0, timeoutMillis));
            }
        }
        Map<String, Object> data = Common.createMap();
        data.put("sdk", SDK);
        data.put("config", mConfigJson);
        mEventBus.publish(mToken, new GluEventBus.Event(CHANNEL_CONFIG, "requestConfig", null, data));
    }

    @Override
    public void handleEvent(GluEventBus bus, Object token, String id, GluEventBus.Event evt) {
        if (!"reconfigure".equals(evt.action) || evt.data == null || !SDK.equals(evt.data.get("sdk"))) {
            return;
        }
        Object config = evt.data.get("config");
        if (config instanceof Map) {
            try {
                @SuppressWarnings("unchecked")
                Map<String, Object> map = (Map<String, Object>) config;
                config = JsonUtil.toJson(map);
            } catch (JSONException e) {
                throw Common.propagate(e);
            }
        }
        if (config instanceof String) {
            finish((String) config, "eb");
        }
    }

    private void finish(String configJson, String source) {
        if (!mDone.compareAndSet(false, true)) {
            return;
        }
        synchronized (this) {
            if (mTimer != null) {
                mTimer.cancel();
            }
        }
        mEventBus.unsubscribe(mToken);
        mCallback.apply(configJson, source, mRuntimeConfig);
    }
}
