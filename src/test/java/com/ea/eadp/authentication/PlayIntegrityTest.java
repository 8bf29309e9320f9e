/*
 * Requests two integrity tokens and checks the native callbacks that result: the first succeeds
 * with a token and a hash of build properties, and the second is refused because of its nonce.
 */
package com.ea.eadp.authentication;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Build;
import android.os.Looper;
import android.util.Base64;

import com.ea.eadp.natives.NativeCallbacks;
import com.wd.wolf.EadpUnityPlayerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.security.MessageDigest;

@RunWith(RobolectricTestRunner.class)
public class PlayIntegrityTest {
    // A token with the device hash, and a refused nonce as an error only.
    @Test
    public void tokenOrError() throws Exception {
        Robolectric.buildActivity(EadpUnityPlayerActivity.class).setup();
        NativeCallbacks.calls.clear();
        PlayIntegrity.requestIntegrityToken(7L, "bm9uY2Utbm9uY2Utbm9uY2U");
        // The nonce holds '+' and '/', which the expected error calls not URL-safe.
        PlayIntegrity.requestIntegrityToken(8L, "abc+/abc+/abc+/abc");
        // Runs the work posted to the main looper, so both callbacks are recorded before the
        // checks.
        shadowOf(Looper.getMainLooper()).idle();
        String data = Build.MANUFACTURER + Build.PRODUCT + Build.MODEL + Build.DEVICE + Build.BOARD
                + Runtime.getRuntime().availableProcessors();
        String hash = Base64.encodeToString(MessageDigest.getInstance("SHA-256").digest(data.getBytes()), 0);
        // SHA-256 gives 32 bytes, which Base64 with flags 0 turns into 44 characters plus a
        // trailing newline, hence 45.
        assertEquals(45, hash.length());
        Object[] ok = NativeCallbacks.calls.get(0);
        // ok[3] is compared with itself, so any token passes here; the next check only requires it
        // to be non-empty.
        assertArrayEquals(new Object[]{"onCallback", 7L, null, ok[3], hash}, ok);
        assertFalse(((String) ok[3]).isEmpty());
        Object[] bad = NativeCallbacks.calls.get(1);
        assertEquals(8L, bad[1]);
        assertTrue(((String) bad[2]).startsWith("IntegrityTokenRequest failed with exception:\nCause:Nonce is not URL-safe"));
        assertNull(bad[3]);
        assertNull(bad[4]);
    }
}
