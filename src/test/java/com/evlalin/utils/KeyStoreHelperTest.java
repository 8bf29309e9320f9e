/*
 * Round-trips text through KeyStoreHelper, then checks how failures and stored keys are handled.
 * Tampered input decrypts to the empty string. A new helper can decrypt earlier output because it
 * reloads the RSA-wrapped AES key from the WOLF_KEYSTORE_SETTING preferences. The last part
 * rebuilds that AES key by hand from the key store and preferences, so it can produce the older
 * ciphertext format and confirm that decrypt still accepts it.
 */
package com.evlalin.utils;

import static org.junit.Assert.*;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import com.example.keystore.AndroidKeyStoreProvider;
import com.wd.wolf.EadpUnityPlayerActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.security.KeyStore;
import java.security.Security;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/** KeyStoreHelper encrypt / decrypt with its key wrapped in the key store. */
@RunWith(RobolectricTestRunner.class)
public class KeyStoreHelperTest {

    private Context activity;

    @Before
    public void setUp() {
        // Removing the provider before adding it again makes each test use a fresh
        // AndroidKeyStoreProvider instance. Security.addProvider leaves an already-installed
        // provider in place.
        Security.removeProvider(AndroidKeyStoreProvider.NAME);
        Security.addProvider(new AndroidKeyStoreProvider());
        activity = Robolectric.buildActivity(EadpUnityPlayerActivity.class).setup().get();
    }

    @Test
    public void roundTripTamperAndKeyReuse() throws Exception {
        KeyStoreHelper first = new KeyStoreHelper();
        String ascii = first.encrypt("wolf 42");
        // The non-ASCII text checks that characters wider than one byte survive encryption and
        // decryption.
        String other = first.encrypt("狼人 é");
        assertNotEquals("wolf 42", ascii);
        assertEquals("wolf 42", first.decrypt(ascii));
        assertEquals("狼人 é", first.decrypt(other));

        byte[] changed = Base64.decode(ascii, Base64.DEFAULT);
        changed[0] ^= 1;
        // Flipping one bit breaks the GCM authentication check, and decrypt reports this as the
        // empty string rather than throwing.
        assertEquals("", first.decrypt(Base64.encodeToString(changed, Base64.DEFAULT)));
        // A new helper decrypts text made by the first one, so the AES key is read back from
        // storage rather than kept only in memory.
        assertEquals("wolf 42", new KeyStoreHelper().decrypt(ascii));

        // Each encryption takes its own IV, and text encrypted under the stored IV, as every
        // encryption was before, still decrypts.
        String again = first.encrypt("wolf 42");
        assertNotEquals(ascii, again);
        assertEquals("wolf 42", first.decrypt(again));

        SharedPreferences prefs = activity.getSharedPreferences("WOLF_KEYSTORE_SETTING", Context.MODE_PRIVATE);
        KeyStore keyStore = KeyStore.getInstance(AndroidKeyStoreProvider.NAME);
        keyStore.load(null);
        Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        rsa.init(Cipher.DECRYPT_MODE, keyStore.getKey("WOLF_KEYSTORE", null));
        // The AES key is stored in preferences as Base64 of its RSA encryption under the key
        // store's WOLF_KEYSTORE key, so that key unwraps it.
        byte[] key = rsa.doFinal(Base64.decode(prefs.getString("WOLF_PREF_KEY_AES", ""), Base64.DEFAULT));
        Cipher aes = Cipher.getInstance("AES/GCM/NoPadding");
        aes.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"),
                new GCMParameterSpec(128, Base64.decode(prefs.getString("WOLF_PREF_KEY_IV", ""), Base64.DEFAULT)));
        // The hand-made ciphertext is the bare GCM output with its 128-bit tag and no IV in front.
        // decrypt falls back to the stored IV for this form.
        assertEquals("old", first.decrypt(Base64.encodeToString(aes.doFinal("old".getBytes()), Base64.DEFAULT)));
    }
}
