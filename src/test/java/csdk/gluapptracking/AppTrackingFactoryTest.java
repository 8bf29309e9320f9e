/*
 * Robolectric tests of GluAppTrackingFactory, which returns a tracker that queues calls until a
 * worker thread has built the real delegate. The build waits for a config reply on the shared
 * GluEventBus, or for a timeout after which the app's own JSON is used. A disabled SDK gets a
 * DummyAppTracking, and a failing build throws on the worker thread. Singular's static fields
 * record what reached the SDK, so setUp resets them before each test, and each test that
 * subscribes to the bus unsubscribes at its end.
 */
package csdk.gluapptracking;

import static org.junit.Assert.*;

import android.app.Activity;

import com.singular.sdk.Singular;
import com.wd.wolf.EadpUnityPlayerActivity;

import csdk.gluapptracking.eventbus.GluEventBus;
import csdk.gluapptracking.impl.DummyAppTracking;
import csdk.gluapptracking.impl.QueuingAppTracking;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class AppTrackingFactoryTest {
    private Activity activity;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(EadpUnityPlayerActivity.class).setup().get();
        // Singular's fields are static, so calls, config and tracking state from an earlier test
        // would otherwise show up here.
        Singular.sent.clear();
        Singular.config = null;
        Singular.resumeAllTracking();
    }

    /**
     * Example: cfg("app", ",x:1") puts x:1 beside singular inside gluAppTracking, with apiKey app.
     */
    static String cfg(String apiKey, String extra) {
        return "{csdk:{gluAppTracking:{debug:{eaTargetedMarketing:true},singular:{apiKey:" + apiKey
                + ",apiSecret:s,notificationService:FCM}" + extra + "}}}";
    }

    private IGluAppTracking create(String json) {
        return new GluAppTrackingFactory(activity).createAppTracking(json, Map.of("userIdentifier", "u1"));
    }

    private static void await(BooleanSupplier done) throws InterruptedException {
        // Polls up to 500 times at 10 ms, about five seconds, then asserts, so a condition that
        // never holds fails the test.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
        }
        assertTrue(done.getAsBoolean());
    }

    /** Waits until the worker thread has handed the built tracker over. */
    static void awaitBuilt(IGluAppTracking t) throws InterruptedException {
        await(() -> ReflectionHelpers.getField(t, "mDelegate") != null);
    }

    private static String sent() {
        // Joins each recorded call with no separator, e.g. "[event, a, null][event, b, {k=1}]".
        return Singular.sent.stream().map(Arrays::deepToString).collect(Collectors.joining());
    }

    @Test
    public void busReplyConfigBuildsTrackerThatReplaysQueuedCalls() throws Exception {
        List<GluEventBus.Event> requests = new ArrayList<>();
        List<String> sdkEvents = new ArrayList<>();
        Object sub = GluEventBus.SHARED.subscribe(GluEventBus.GLOBAL_TOKEN, "t", List.of("#config"), (b, t, i, e) -> requests.add(e));
        Object sdkSub = GluEventBus.SHARED.subscribe(GluEventBus.GLOBAL_TOKEN, "s", List.of("#sdk.evt"), (b, t, i, e) -> sdkEvents.add(e.action + " " + e.data.get("name") + " " + e.data.get("version")));
        IGluAppTracking tracker = create(cfg("app", ""));
        tracker.logEvent("a");
        tracker.logEvent("b", Map.of("k", 1));
        // Empty because both events are still queued while the tracker waits for the config reply.
        assertEquals("", sent());
        assertEquals("gluAppTracking", requests.get(0).data.get("sdk"));
        // The reply names the same sdk and carries a config whose apiKey eb replaces app.
        GluEventBus.SHARED.publish(GluEventBus.GLOBAL_TOKEN, new GluEventBus.Event("#config.evt", "reconfigure", null,
                Map.of("sdk", "gluAppTracking", "config", cfg("eb", ""))));
        awaitBuilt(tracker);
        assertEquals("eb", Singular.config.apiKey);
        // The user id goes out first, then the queued events replay in call order.
        assertEquals("[customUserId, u1][event, a, null][event, b, {k=1}]", sent());
        tracker.destroy();
        assertEquals(List.of("initialized GluAppTracking 4.5.2-8a5a387", "destroyed GluAppTracking null"), sdkEvents);
        GluEventBus.SHARED.unsubscribe(sub);
        GluEventBus.SHARED.unsubscribe(sdkSub);
    }

    @Test
    public void noReplyBuildsFromAppConfigAfterTimeout() throws Exception {
        // With a half-second timeout and no reply, the tracker is not built at once but from this
        // config afterwards.
        IGluAppTracking tracker = create(cfg("app", ",configUpdate:{timeoutInSec:0.5}"));
        assertNull(Singular.config);
        awaitBuilt(tracker);
        assertEquals("app", Singular.config.apiKey);
        tracker.destroy();
    }

    @Test
    public void disabledSdkGetsDummyAndBadConfigFailsOnWorkerThread() throws Exception {
        QueuingAppTracking off = (QueuingAppTracking) create("{csdk:{disabled:{gluAppTracking:true},gluAppTracking:{disabled:{configUpdate:true}}}}");
        awaitBuilt(off);
        assertTrue(ReflectionHelpers.getField(off, "mDelegate") instanceof DummyAppTracking);

        AtomicReference<Throwable> error = new AtomicReference<>();
        Thread.UncaughtExceptionHandler old = Thread.getDefaultUncaughtExceptionHandler();
        // The failure happens on the worker thread, so only the default handler can catch it;
        // finally restores the old handler for later tests.
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> error.set(e));
        QueuingAppTracking bad;
        try {
            bad = (QueuingAppTracking) create(cfg("''", ",disabled:{configUpdate:true}"));
            await(() -> error.get() != null);
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(old);
        }
        assertEquals("Singular API key is null or empty.", error.get().getMessage());
        bad.logEvent("late");
        // A delegate arriving now gets only the destroy that the failed build left.
        List<String> log = new ArrayList<>();
        bad.delegateTo(AppTrackingBusTest.recorder(log));
        assertEquals(List.of("destroy"), log);
    }
}
