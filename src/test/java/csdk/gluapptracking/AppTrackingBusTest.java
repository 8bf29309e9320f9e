/*
 * Checks how AppTrackingImpl turns events on the shared GluEventBus into tracker calls, using a
 * proxy tracker that logs each call. The first test sends SDK and lifecycle commands and compares
 * the log in order. The second uses a factory-built tracker to check that only the game activity's
 * pause and resume reach the trackers and Singular. The third checks that destroy unsubscribes
 * from the bus, announces itself on #sdk.evt and unregisters its activity callbacks.
 */
package csdk.gluapptracking;

import static org.junit.Assert.*;

import android.app.Activity;

import com.singular.sdk.Singular;
import com.wd.wolf.EadpUnityPlayerActivity;

import csdk.gluapptracking.eventbus.GluAppTrackingEventHandler;
import csdk.gluapptracking.eventbus.GluEventBus;
import csdk.gluapptracking.impl.AppTrackingImpl;
import csdk.gluapptracking.impl.IGluAppTrackingInternal;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The trackers' view of the bus and the lifecycle: a recording tracker wired as
 * GluAppTrackingFactory wires GluSingular and GluFirebase, which do nothing on most of these calls.
 */
@RunWith(RobolectricTestRunner.class)
public class AppTrackingBusTest {
    /**
     * The bus is one shared instance, so subscriptions left by any test stay live for the rest.
     */
    private static final GluEventBus BUS = GluEventBus.SHARED;
    private static final String SDK = "#csdk.gluAppTracking";
    private static final String LIFE = "#lifecycle.evt";
    private final List<String> log = new ArrayList<>();
    private ActivityController<EadpUnityPlayerActivity> game;
    private AppTrackingImpl impl;

    /**
     * The proxy implements both interfaces and logs each call as the method name followed by its
     * arguments in list form, for example "logEvent[e]". It returns null for every call.
     */
    static IGluAppTracking recorder(List<String> log) {
        return (IGluAppTracking) Proxy.newProxyInstance(IGluAppTracking.class.getClassLoader(),
                new Class<?>[]{IGluAppTracking.class, IGluAppTrackingInternal.class}, (p, m, a) -> {
                    log.add(m.getName() + (a == null ? "" : Arrays.asList(a)));
                    return null;
                });
    }

    @Before
    public void setUp() {
        game = Robolectric.buildActivity(EadpUnityPlayerActivity.class).setup();
        // One tracker keyed "r", plus one privacy listener that logs the consent flags it
        // receives, for example "privacy falsetrue".
        impl = new AppTrackingImpl(game.get(), Map.of("r", recorder(log)),
                List.of(s -> log.add("privacy " + s.gdprApplies + s.teen)), false);
        impl.init(GluAppTrackingEventHandler.subscribe(BUS, GluEventBus.GLOBAL_TOKEN, impl));
        // Clearing the log drops whatever init logged, so the tests see only the calls their own
        // events cause.
        log.clear();
    }

    private static void send(String channel, String action, Object... kv) {
        // Arguments come in name and value pairs; an odd count runs past the end of the array.
        Map<String, Object> d = new HashMap<>();
        for (int i = 0; i < kv.length; i += 2) {
            d.put((String) kv[i], kv[i + 1]);
        }
        BUS.publish(GluEventBus.GLOBAL_TOKEN, new GluEventBus.Event(channel, action, null, d));
    }

    @Test
    public void sdkAndLifecycleCommandsReachTrackers() {
        List<String> singular = new ArrayList<>();
        // Captures the actions that the implementation republishes on the Singular channel rather
        // than passing to trackers.
        Object sub = BUS.subscribe(GluEventBus.GLOBAL_TOKEN, "t", List.of(SDK + ".singular.evt"), (b, t, i, e) -> singular.add(e.action));
        send(SDK, "setUserID", "id", "u");
        send(SDK, "logEvent", "name", "e");
        send(SDK, "setPushToken", "val", "p");
        send(SDK, "setRevID", "revID", "r");
        // The integer prices 2 and 3 reach the tracker as 2.0 and 3.0, followed by a trailing
        // null.
        send(SDK, "trackRevenue", "sku", "s", "localizedCurrencyCode", "EUR", "localizedPrice", 2, "price", 3);
        send(SDK, "trackRevenueInUSD", "sku", "s", "price", 4);
        send(SDK, "logAdRevenueInUSD", "rev", 0.5);
        // Consent updates go to the privacy listeners and do not appear as a tracker call.
        send(SDK, "updateGDPRConsentStatus", "teen", true);
        send(LIFE, "resume");
        send(LIFE, "pause");
        send(SDK, "inAppPurchaseValidated");
        send(SDK, "singularAdRevenueReport");
        // An unknown action throws out of publish, which shows that the bus delivers events while
        // publish is still running.
        assertThrows(UnsupportedOperationException.class, () -> send(SDK, "nope"));
        send(SDK, "destroy");
        // The two Singular-only actions leave no entry here, and the unknown action adds nothing.
        assertEquals(List.of("internal_SetUserID[u]", "logEvent[e]", "setPushToken[p]", "internal_SetRevID[r]",
                "internal_trackRevenue[s, EUR, 2.0, 3.0, null]", "trackRevenueInUsd[s, 4.0, null]",
                "internal_logAdRevenueInUSD[0.5]", "privacy falsetrue", "onResume", "onPause", "destroy"), log);
        // distinct: trackers other tests left subscribed pass these on too
        assertEquals(List.of("inAppPurchaseValidated", "singularAdRevenueReport"), singular.stream().distinct().toList());
        BUS.unsubscribe(sub);
    }

    @Test
    public void gameActivityAndApplicationLifecycleReachTrackers() throws Exception {
        IGluAppTracking built = new GluAppTrackingFactory(game.get()).createAppTracking(
                AppTrackingFactoryTest.cfg("k", ",disabled:{configUpdate:true}"), Map.of());
        AppTrackingFactoryTest.awaitBuilt(built);
        Singular.sent.clear();
        game.pause();
        ActivityController<Activity> other = Robolectric.buildActivity(Activity.class).setup();
        game.stop();
        other.pause().stop();
        game.start().resume();
        // The other activity's pause and stop, and the game's own stop and start, add nothing.
        // Only the game's pause and resume are logged, in that order.
        assertEquals(List.of("onActivityPause", "onPause", "onResume", "onActivityResume"), log);
        // Only the game activity's pause and resume reach Singular.
        assertEquals("[[activityPaused], [activityResumed]]", Arrays.deepToString(Singular.sent.toArray()));
        // Both trackers are destroyed so their subscriptions and callbacks do not reach later
        // tests.
        impl.destroy();
        built.destroy();
    }

    @Test
    public void destroyTearsDownTrackersBusAndCallbacks() {
        List<String> sdkEvents = new ArrayList<>();
        // Captures what the implementation announces on the SDK channel when it is destroyed.
        Object sub = BUS.subscribe(GluEventBus.GLOBAL_TOKEN, "t", List.of("#sdk.evt"), (b, t, i, e) -> sdkEvents.add(e.action + e.data));
        // This is the application's own list of registered activity callbacks, read so the test
        // can count the one that destroy removes.
        List<?> callbacks = ReflectionHelpers.getField(game.get().getApplication(), "mActivityLifecycleCallbacks");
        int registered = callbacks.size();
        impl.destroy();
        BUS.unsubscribe(sub);
        // Still subscribed, impl would get this destroy too, and a second destroy throws.
        send(LIFE, "destroy");
        // Only the direct destroy was logged, so the later lifecycle destroy found impl no longer
        // subscribed.
        assertEquals(List.of("destroy"), log);
        assertEquals(List.of("destroyed{name=GluAppTracking}"), sdkEvents);
        // destroy unregistered exactly one activity lifecycle callback.
        assertEquals(registered - 1, callbacks.size());
    }
}
