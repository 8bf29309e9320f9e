package com.evlalin.utils;

import static org.junit.Assert.*;

import android.util.Base64;

import com.example.keystore.AndroidKeyStoreProvider;
import com.wd.wolf.EadpUnityPlayerActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.security.Security;

/** Job 23: KeyStoreHelper encrypt / decrypt with its key wrapped in the key store. */
@RunWith(RobolectricTestRunner.class)
public class KeyStoreHelperTest {

    @Before
    public void setUp() {
        Security.removeProvider(AndroidKeyStoreProvider.NAME);
        Security.addProvider(new AndroidKeyStoreProvider());
        Robolectric.buildActivity(EadpUnityPlayerActivity.class).setup();
    }

    @Test
    public void roundTripTamperAndKeyReuse() {
        KeyStoreHelper first = new KeyStoreHelper();
        String ascii = first.encrypt("wolf 42");
        String other = first.encrypt("狼人 é");
        assertNotEquals("wolf 42", ascii);
        assertEquals("wolf 42", first.decrypt(ascii));
        assertEquals("狼人 é", first.decrypt(other));

        byte[] changed = Base64.decode(ascii, Base64.DEFAULT);
        changed[0] ^= 1;
        assertEquals("", first.decrypt(Base64.encodeToString(changed, Base64.DEFAULT)));
        assertEquals("wolf 42", new KeyStoreHelper().decrypt(ascii));
    }
}
