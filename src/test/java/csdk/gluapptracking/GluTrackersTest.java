/*
 * Robolectric tests of the built tracker. Singular calls are read from the stub's Singular.sent,
 * and Firebase logging, receipt validation and status updates are read as events on the shared
 * GluEventBus. create disables config updates and calls logEvent until an event comes back on the
 * test thread, which shows that calls now reach the built tracker rather than the queue; it then
 * clears both records. bus() publishes game-side requests.
 */
package csdk.gluapptracking;

import static org.junit.Assert.*;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.singular.sdk.Singular;
import com.wd.wolf.EadpUnityPlayerActivity;

import csdk.gluapptracking.eventbus.GluEventBus;

import java.util.*;

import org.json.JSONStringer;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GluTrackersTest {
    /**
     * Config fragment prepended to create's keys, written as dotted keys; it turns on
     * eaTargetedMarketing and IAP revenue tracking.
     */
    static final String ON = "'debug.eaTargetedMarketing':true,'disabled.trackIapRevenue':false,";
    final List<GluEventBus.Event> out = new ArrayList<>();
    Object sub;
    IGluAppTracking t;

    @Before
    public void setUp() {
        Singular.resumeAllTracking();
        // Singular's privacy state is static, so each test starts with tracking resumed and no
        // limited data sharing.
        Singular.limitDataSharing(false);
        // Only events from calls that reach the built tracker directly, on this thread.
        Thread me = Thread.currentThread();
        sub = GluEventBus.SHARED.subscribe(GluEventBus.GLOBAL_TOKEN, "t", List.of("#csdk.gluAppTracking.evt"),
                (b, k, i, e) -> { if (Thread.currentThread() == me) out.add(e); });
    }

    @After
    public void tearDown() {
        GluEventBus.SHARED.unsubscribe(sub);
        t.destroy();
    }

    /** Builds the tracker as the game does and waits until calls reach it directly. */
    void create(Intent launch, String sdk) throws Exception {
        Activity a = Robolectric.buildActivity(EadpUnityPlayerActivity.class, launch == null ? new Intent() : launch).setup().get();
        t = new GluAppTrackingFactory(a).createAppTracking("{'csdk':{'gluAppTracking':{" + sdk
                + "'disabled.configUpdate':true,'singular.apiKey':'k','singular.apiSecret':'s','singular.sendRevID':true,"
                + "'singular.notificationService':'FCM','singular.eventExclusionList':['x'],'firebase.eventExclusionList':['y']}}}",
                Map.of("userIdentifier", "u0"));
        out.clear();
        // Up to 500 tries at 10 ms. Queued calls replay on the worker thread, which the subscriber
        // ignores, so the first event in out comes from a direct call.
        for (int i = 0; out.isEmpty() && i < 500; i++) {
            t.logEvent("ready");
            Thread.sleep(10);
        }
        out.clear();
        Singular.sent.clear();
    }

    static void bus(String action, Object... kv) {
        GluEventBus.SHARED.publish(GluEventBus.GLOBAL_TOKEN, new GluEventBus.Event("#csdk.gluAppTracking", action, null, m(kv)));
    }

    static Map<String, Object> m(Object... kv) {
        Map<String, Object> r = new HashMap<>();
        // Keys and values alternate; an odd count throws ArrayIndexOutOfBoundsException, and a
        // repeated key keeps its last value.
        for (int i = 0; i < kv.length; i += 2) r.put((String) kv[i], kv[i + 1]);
        return r;
    }

    static String sent() {
        // Drains the record, so each assertion sees only the calls since the previous one.
        String s = Arrays.deepToString(Singular.sent.toArray());
        Singular.sent.clear();
        return s;
    }

    @Test
    public void singular() throws Exception {
        create(null, ON + "'disabled.trackAdRevenue':false,'disabled.trackZeroRevenue':false,'disabled.reportRevenueInUSD':false,");
        assertEquals("u0", Singular.config.customUserId);
        t.logEvent("a");
        t.logEvent("x");
        t.logEvent("b", m("k", 1));
        t.setUserID("u1");
        t.internal_SetRevID("r1");
        t.setPushToken("p");
        t.setGlobalProperty("g", "v", true);
        t.trackRevenue("s1", 1.5, null);
        bus("trackRevenue", "sku", "s2", "localizedCurrencyCode", "EUR", "localizedPrice", 2, "price", 3);
        t.trackRevenueInUsd("s3", 0, null);
        bus("logAdRevenueInUSD", "rev", 0.5);
        // Traced: setUserID gives customUserId u1, and internal_SetRevID adds nothing here; the
        // push token goes out with FCM; the bus trackRevenue reports its USD price 3, not 2 EUR;
        // the zero from trackRevenueInUsd is kept because trackZeroRevenue is enabled.
        assertEquals("[[event, a, null], [event, b, {k=1}], [customUserId, u1], [deviceToken, FCM, p],"
                + " [revenue, USD, 1.5, s1, null], [revenue, USD, 3.0, s2, null], [revenue, USD, 0.0, s3, null],"
                + " [adRevenue, USD, 0.5, null]]", sent());
        assertEquals("v", Singular.globalProperties.get("g"));

        out.clear();
        // A revenue call with a receipt is not reported directly; it publishes a
        // validateInAppPurchase request with sku, currency, PROD environment and the validation
        // endpoint added.
        t.trackRevenue("s4", "EUR", m("receipt", "R"));
        assertEquals("validateInAppPurchase", out.get(0).action);
        assertEquals(m("receipt", "R", "sku", "s4", "currencyCode", "EUR", "receiptEnvironment", "PROD",
                "endpoint", "https://validation.example/gvs"), out.get(0).data);
        // The validation reply, not the first call, produces the revenue entry, here USD 4.0.
        bus("inAppPurchaseValidated", "sku", "s4", "price", 4);
        bus("singularAdRevenueReport", "rev", 0.25);
        assertEquals("[[revenue, USD, 4.0, s4, null], [adRevenue, USD, 0.25, {rev=0.25}]]", sent());
        assertEquals("revenueReportingStatusUpdated", out.get(1).action);
        assertEquals(m("source", "singularAdRevenueReport", "currency", "USD", "revenue", 0.25, "reported", true), out.get(1).data);
        t.destroy();

        create(null, ON + "'disabled.sendUserID':true,");
        t.setUserID("u1");
        t.internal_SetRevID("r1");
        t.trackRevenueInUsd("s3", 0, null);
        bus("trackRevenue", "sku", "s2", "localizedCurrencyCode", "EUR", "localizedPrice", 2, "price", 3);
        // With sendUserID disabled, rev id r1 becomes the user id and u1 is dropped; without the
        // first build's revenue flags, the zero sale is skipped and the bus sale keeps its local
        // EUR 2.0.
        assertEquals("[[customUserId, r1], [revenue, EUR, 2.0, s2, null]]", sent());
    }

    @Test
    public void firebase() throws Exception {
        create(null, "");
        t.logEvent("a");
        t.logEvent("y");
        t.logEvent("b", m("k", 1));
        t.setPushToken("p");
        assertEquals("[logFirebaseEvent{eventName=a}, logFirebaseEvent" + m("eventName", "b", "k", 1)
                + ", publishPushToken{pushToken=p}]", out.stream().map(e -> e.action + e.data).toList().toString());
    }

    @Test
    public void privacy() throws Exception {
        create(null, "'debug.eaTargetedMarketing':true,'debug.teen':true,'disabled.useLimitedDataSharing':true,");
        assertTrue(Singular.getLimitDataSharing());
        t.setCustomProperties(m("gdprApplies", true, "underAgeUser", false, "teen", false, "eaTargetedMarketing", true));
        assertFalse(Singular.getLimitDataSharing());
        assertEquals("[[trackingOptIn]]", sent());
        t.setCustomProperties(m("underAgeUser", true, "teen", true, "eaTargetedMarketing", true));
        assertFalse(Singular.getLimitDataSharing());
        t.destroy();

        create(null, "'debug.eaTargetedMarketing':true,'debug.underAgeUser':true,'disabled.customPrivacyFlags':true,");
        // The underAgeUser debug flag stops all tracking, and with customPrivacyFlags disabled,
        // setCustomProperties leaves it stopped.
        assertTrue(Singular.isAllTrackingStopped());
        t.setCustomProperties(m("gdprApplies", true, "underAgeUser", false, "teen", false, "eaTargetedMarketing", true));
        assertTrue(Singular.isAllTrackingStopped());
        // The GDPR consent request from the bus does decide: consent resumes tracking without a
        // trackingOptIn call, and a request without data stops it again.
        bus("updateGDPRConsentStatus", "eaTargetedMarketing", true);
        assertFalse(Singular.isAllTrackingStopped());
        assertEquals("[]", sent());
        bus("updateGDPRConsentStatus");
        assertTrue(Singular.isAllTrackingStopped());
    }

    @Test
    public void deepLink() throws Exception {
        // The launch intent carries _dl and _p query values, which the listener receives
        // URL-decoded as deepLink and passThrough.
        create(new Intent(Intent.ACTION_VIEW, Uri.parse("https://wolf.sng.link/A1?_dl=wolf%3A%2F%2Fhome&_p=abc")), "");
        List<DeepLinkEvent> links = new ArrayList<>();
        // Setting the listener delivers the launch link at once, so links has an entry on the next
        // line.
        t.setAppTrackingListener(links::add);
        JSONStringer s = new JSONStringer().object();
        links.get(0).write(s);
        assertEquals("{\"deepLink\":\"wolf:\\/\\/home\",\"passThrough\":\"abc\",\"isDeferred\":false}", s.endObject().toString());
        assertEquals(m("deepLink", null, "passThrough", null, "isDeferred", true), new DeepLinkEvent(null, null, true).toMap());
    }
}
