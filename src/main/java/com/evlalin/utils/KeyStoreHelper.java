/*
 * Encrypts and decrypts strings with an AES-GCM key that is kept in private SharedPreferences only
 * in RSA-wrapped form, using the Unity player's current activity as the context. The constructor
 * opens the Android Keystore and, on first run, creates the RSA pair and then the AES key. Encrypt
 * and decrypt unwrap the AES key through the Keystore private key on every call. Failures are
 * logged and returned as an empty string instead of being thrown.
 */
package com.evlalin.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

import java.security.GeneralSecurityException;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Keeps a random 16-byte AES-128 key in SharedPreferences, wrapped with an RSA key pair held in
 * the Android Keystore under KEYSTORE_ALIAS. The wrapped key and a GCM IV are stored as Base64
 * text; each encryption takes a fresh IV and puts it in front of its ciphertext.
 */
public class KeyStoreHelper
{
    /**
     * Holds the wrapped AES key and the stored IV as Base64 strings under PREF_KEY_AES and
     * PREF_KEY_IV.
     */
    private SharedPreferences prefsHelper;

    private static final String AES_MODE = "AES/GCM/NoPadding";
    private static final String RSA_MODE = "RSA/ECB/PKCS1Padding";
    private static final String KEYSTORE_PROVIDER = "AndroidKeyStore";
    private static final String KEYSTORE_ALIAS = "WOLF_KEYSTORE";
    private static final String PREF_KEY_AES = "WOLF_PREF_KEY_AES";
    private static final String PREF_KEY_IV = "WOLF_PREF_KEY_IV";
    private static final String PREF_KEY_INPUT = "WOLF_PREF_KEY_INPUT";

    private static final String TAG = "KEYSTORE";
    private KeyStore keyStore;

    public KeyStoreHelper()
    {
        try
        {
            // Any exception in this block is only printed, so a field may stay null. Later calls
            // then fail inside encrypt or decrypt and return an empty string.
            prefsHelper = UnityPlayer.currentActivity.getSharedPreferences("WOLF_KEYSTORE_SETTING", Context.MODE_PRIVATE);
            keyStore = KeyStore.getInstance(KEYSTORE_PROVIDER);
            // An AndroidKeyStore instance must be loaded, with a null parameter, before
            // containsAlias, getCertificate or getKey can be used.
            keyStore.load(null);

            // A missing alias is treated as first run: the stored IV is blanked, the RSA pair is
            // made, then the AES key. The pair must come first because genAESKey wraps the key
            // with its public key.
            if(!keyStore.containsAlias(KEYSTORE_ALIAS))
            {
                setIV("");
                genKeyStoreKey(UnityPlayer.currentActivity);
                genAESKey();
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    private void genKeyStoreKey(Context context) throws Exception
    {
        generateRSAKey_AboveApi23();
    }

    private void generateRSAKey_AboveApi23() throws Exception
    {
        KeyPairGenerator generator = KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_RSA, KEYSTORE_PROVIDER);
        KeyGenParameterSpec keySpec = new KeyGenParameterSpec.Builder(KEYSTORE_ALIAS, KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                .setDigests(KeyProperties.DIGEST_SHA256, KeyProperties.DIGEST_SHA512)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_RSA_PKCS1).build();
        generator.initialize(keySpec);
        generator.generateKeyPair();
    }

    /**
     * Even an empty input gives 12 IV bytes plus the GCM tag, so an empty result here always means
     * the encryption failed.
     */
    public String encrypt(String input)
    {
        String result = "";
        try
        {
            result = encryptAES(input);
        }
        catch (Exception e)
        {
            Log.d(TAG, Log.getStackTraceString(e));
        }
        return result;
    }

    /**
     * Any failure, such as malformed Base64, a wrong key or altered data, returns an empty string,
     * which is also what an encrypted empty string decrypts to.
     */
    public String decrypt(String value)
    {
        try
        {
            return decryptAES(value);
        }
        catch (Exception e)
        {
            Log.d(TAG, Log.getStackTraceString(e));
            return "";
        }
    }

    /**
     * Wraps raw bytes with the public key taken from the alias's Keystore certificate; only the
     * matching private key in decryptRSA can unwrap them.
     */
    private String encryptRSA(byte[] input) throws Exception
    {
        Certificate certificate = keyStore.getCertificate(KEYSTORE_ALIAS);
        PublicKey publicKey = certificate.getPublicKey();

        Cipher cipher = Cipher.getInstance(RSA_MODE);
        cipher.init(Cipher.ENCRYPT_MODE, publicKey);
        byte[] result = cipher.doFinal(input);

        return Base64.encodeToString(result, Base64.DEFAULT);
    }

    private byte[] decryptRSA(String input) throws Exception
    {
        // Keystore entries take no password, so null is passed; the cast expects the alias to hold
        // the pair made by generateRSAKey_AboveApi23.
        PrivateKey privateKey = (PrivateKey)keyStore.getKey(KEYSTORE_ALIAS, null);

        Cipher cipher = Cipher.getInstance(RSA_MODE);
        cipher.init(Cipher.DECRYPT_MODE, privateKey);
        return cipher.doFinal(Base64.decode(input, Base64.DEFAULT));
    }

    private void genAESKey() throws Exception
    {
        // The 16 random bytes become the AES-128 key and are stored only after RSA wrapping, as
        // Base64 of the RSA ciphertext.
        byte[] key = new byte[16];

        SecureRandom secureRandom = new SecureRandom();
        secureRandom.nextBytes(key);
        // The stored 12-byte IV is written before the key; it only decrypts text encrypted before
        // each encryption took its own IV.
        byte[] IV = secureRandom.generateSeed(12);
        setIV(Base64.encodeToString(IV, Base64.DEFAULT));

        setAESKey(encryptRSA(key));
    }

    private String encryptAES(String input) throws Exception
    {
        Cipher cipher = Cipher.getInstance(AES_MODE);

        // A GCM IV must never repeat under one key, so each encryption draws its own 12 bytes and
        // the result is the IV followed by the ciphertext.
        byte[] IV = new byte[12];
        new SecureRandom().nextBytes(IV);
        IvParameterSpec ivParameterSpec = new IvParameterSpec(IV);
        cipher.init(Cipher.ENCRYPT_MODE, getAESKey(), ivParameterSpec);

        byte[] plain = input.getBytes();
        // The buffer starts as a copy of the IV, zero-extended to full length, and doFinal writes
        // ciphertext and 16-byte tag from offset 12. For "abc", 3 bytes, the output size is 3 + 16
        // = 19 and the buffer 12 + 19 = 31 bytes.
        byte[] result = Arrays.copyOf(IV, IV.length + cipher.getOutputSize(plain.length));
        cipher.doFinal(plain, 0, plain.length, result, IV.length);

        return Base64.encodeToString(result, Base64.DEFAULT);
    }

    private String decryptAES(String input) throws Exception
    {
        // The layout matches encryptAES: the first 12 bytes are the IV and the rest is ciphertext
        // plus tag.
        final byte[] encryptedBytes = Base64.decode(input.getBytes(), Base64.DEFAULT);
        Cipher cipher = Cipher.getInstance(AES_MODE);

        SecretKeySpec key = getAESKey();
        try
        {
            // Input shorter than 12 bytes makes this constructor throw an unchecked exception,
            // which skips the stored-IV retry and reaches decrypt's handler.
            cipher.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(encryptedBytes, 0, 12));
            return new String(cipher.doFinal(encryptedBytes, 12, encryptedBytes.length - 12));
        }
        catch (GeneralSecurityException e)
        {
            // Text encrypted before each encryption took its own IV used the stored one.
        }
        IvParameterSpec ivParameterSpec = new IvParameterSpec(getIV());
        cipher.init(Cipher.DECRYPT_MODE, key, ivParameterSpec);

        // On the retry the whole buffer, including its first 12 bytes, is treated as ciphertext
        // under the stored IV.
        final byte[] cipherText = cipher.doFinal(encryptedBytes);

        return new String(cipherText);
    }

    private byte[] getIV()
    {
        String IV = prefsHelper.getString(PREF_KEY_IV, "");

        return Base64.decode(IV, Base64.DEFAULT);
    }

    private void setIV(String iv)
    {
        prefsHelper.edit().putString(PREF_KEY_IV, iv).apply();
    }

    private SecretKeySpec getAESKey() throws Exception
    {
        // The key is unwrapped again on every call rather than cached, so each encrypt and decrypt
        // needs the Keystore private key.
        String aes = prefsHelper.getString(PREF_KEY_AES, "");
        byte[] key = decryptRSA(aes);

        return new SecretKeySpec(key, AES_MODE);
    }

    private void setAESKey(String key)
    {
        prefsHelper.edit().putString(PREF_KEY_AES, key).apply();
    }
}
