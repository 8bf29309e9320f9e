/*
 * Drives the Facebook wrapper through login, logout, graph requests and data-access
 * reauthorization, reading each answer from the newest entry in NativeCallbacks.calls. Every test
 * starts with a freshly started game activity, no current access token and an empty callback list.
 * Login screens are simulated by building the FacebookActivity the game started and handing its
 * result, or a cancel, back to the game.
 */
package com.ea.eadp.facebook;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.ea.eadp.natives.NativeCallbacks;
import com.facebook.AccessToken;
import com.facebook.FacebookActivity;
import com.facebook.FacebookSdk;
import com.wd.wolf.EadpUnityPlayerActivity;

import java.util.*;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

@RunWith(RobolectricTestRunner.class)
public class FacebookTest {
    private static final String NO_SESSION = "User not logged in facebook.";
    private ActivityController<EadpUnityPlayerActivity> game;
    private IFacebook fb;

    @Before
    public void start() {
        game = Robolectric.buildActivity(EadpUnityPlayerActivity.class).setup();
        // Clearing the token keeps a session from one test out of the next.
        AccessToken.setCurrentAccessToken(null);
        NativeCallbacks.calls.clear();
        fb = Facebook.create();
        fb.init();
    }

    /** Runs the login screen the game started and returns its result (or a back-out) to the game. */
    private Object[] loginScreen(boolean ok) {
        // Pausing the game before the result arrives and resuming it afterwards mirrors leaving
        // for the login screen and coming back.
        IntentForResult started = shadowOf(game.get()).getNextStartedActivityForResult();
        game.pause();
        Activity screen = Robolectric.buildActivity(FacebookActivity.class, started.intent).create().get();
        // On success the screen's own result code and intent are returned; otherwise a cancel is
        // returned with no data.
        shadowOf(game.get()).receiveResult(started.intent, ok ? shadowOf(screen).getResultCode() : Activity.RESULT_CANCELED,
                ok ? shadowOf(screen).getResultIntent() : null);
        game.resume();
        return last();
    }

    private static Object[] last() {
        return NativeCallbacks.calls.get(NativeCallbacks.calls.size() - 1);
    }

    /**
     * Builds a session for user "42" with the email permission, an expiry far ahead, a last
     * refresh of now, and data access ending dataAccessLeft milliseconds from now, so -1 makes it
     * already expired.
     */
    private static void session(long dataAccessLeft) {
        long now = System.currentTimeMillis();
        AccessToken.setCurrentAccessToken(new AccessToken("t", "a", "42", List.of("email"), List.of(),
                new Date(now + 99999999), new Date(now), new Date(now + dataAccessLeft)));
    }

    @Test
    public void login() {
        // Before the SDK is initialized, login answers at once with code 108 and an empty message.
        fb.login(List.of("email"), 5L);
        assertArrayEquals(new Object[] {"onLoginCallback", 5L, 108, ""}, last());
        FacebookSdk.sdkInitialize(game.get());
        fb.login(List.of("email", "user_friends"), 6L);
        assertArrayEquals(new Object[] {"onLoginCallback", 6L, 1, ""}, loginScreen(true));
        AccessToken token = AccessToken.getCurrentAccessToken();
        assertTrue(fb.hasOpenSession());
        assertEquals(token.getToken(), fb.getAccessToken());
        // The granted permissions are those requested in the second login.
        assertEquals(List.of("email", "user_friends"), fb.getPermissions());
        assertEquals(token.getExpires().getTime(), fb.getExpirationTime());
        assertEquals(token.getLastRefresh().getTime(), fb.getLastRefreshTime());
        assertEquals(token.getDataAccessExpirationTime().getTime(), fb.getDataAccessExpirationTime());
        assertTrue(fb.getExpirationTime() > fb.getLastRefreshTime());

        fb.login(List.of("email"), 7L);
        assertArrayEquals(new Object[] {"onLoginCallback", 7L, 4001, "User Canceled Login"}, loginScreen(false));
    }

    @Test
    public void logout() {
        session(60000);
        fb.logout();
        // After logout every getter reports no session: nulls for the token and permissions, and
        // zero for the times.
        assertFalse(fb.hasOpenSession());
        assertNull(fb.getAccessToken());
        assertNull(fb.getPermissions());
        assertEquals(0, fb.getExpirationTime());
        assertEquals(0, fb.getLastRefreshTime());
        assertEquals(0, fb.getDataAccessExpirationTime());
    }

    @Test
    public void graphRequests() {
        fb.requestUserInfo(null, 1L);
        // Without a session the answer comes at once, with an empty result and the not-logged-in
        // message.
        assertArrayEquals(new Object[] {"onRequestUserInfoCallback", 1L, "", 107, NO_SESSION}, last());
        session(60000);
        fb.requestUserInfo(null, 2L);
        fb.requestUserInfo(new HashMap<>(Map.of("fields", "id")), 3L);
        fb.requestFriends(null, 4L);
        // The graph answers arrive through the main looper, so they are recorded only after
        // idling.
        shadowOf(Looper.getMainLooper()).idle();
        List<Object[]> calls = NativeCallbacks.calls;
        // Entry 0 is the no-session answer, so the three requests sit at entries 1 to 3 in order.
        String me = (String) calls.get(1)[2];
        assertEquals(1, calls.get(1)[3]);
        // Without a fields map, the answer includes id, email and verified; with fields=id, only
        // the id comes back.
        assertTrue(me.contains("\"id\":\"42\"") && me.contains("\"email\"") && me.contains("\"verified\""));
        assertEquals("{\"id\":\"42\"}", calls.get(2)[2]);
        assertEquals("onRequestFriendsCallback", calls.get(3)[0]);
        assertTrue(((String) calls.get(3)[2]).startsWith("{\"data\":[]"));

        session(-1);
        fb.requestUserInfo(null, 5L);
        shadowOf(Looper.getMainLooper()).idle();
        // Expired data access fails the request with code 110 and a data-access-expired message.
        assertEquals(110, last()[3]);
        assertTrue(((String) last()[4]).startsWith("Data access expired"));
    }

    @Test
    public void reauthorizeDataAccess() {
        fb.reauthorizeDataAccess(1L);
        assertArrayEquals(new Object[] {"onReauthorizeDataAccessCallback", 1L, 107, NO_SESSION}, last());
        session(-1);
        assertTrue(fb.isDataAccessExpired());
        fb.reauthorizeDataAccess(2L);
        // Reauthorizing through the screen renews data access and keeps the same user id.
        assertArrayEquals(new Object[] {"onReauthorizeDataAccessCallback", 2L, 1, ""}, loginScreen(true));
        assertFalse(fb.isDataAccessExpired());
        assertEquals("42", fb.getUserId());
        fb.reauthorizeDataAccess(3L);
        assertArrayEquals(new Object[] {"onReauthorizeDataAccessCallback", 3L, 112,
                "User Canceled Reauthorize Data Access"}, loginScreen(false));
    }
}
