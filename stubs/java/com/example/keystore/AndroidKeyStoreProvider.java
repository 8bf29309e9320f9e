// Stand-in for a device's Android Keystore provider, which Robolectric lacks: a
// java.security.Provider named "AndroidKeyStore" offering KeyStore "AndroidKeyStore" and
// KeyPairGenerator "RSA" (initialized with a KeyGenParameterSpec). Pairs live in memory in this
// provider instance, each under its spec's alias with a self-signed X.509 certificate carrying
// the public key. The host installs it with Security.addProvider, as Android does at start.
package com.example.keystore;

import android.security.keystore.KeyGenParameterSpec;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyPairGeneratorSpi;
import java.security.KeyStoreSpi;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.Security;
import java.security.Signature;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;

/**
 * An in-memory provider whose KeyStore and RSA KeyPairGenerator services share one alias map.
 * Unlike the Android Keystore, its private keys are ordinary software keys from another installed
 * provider, so they can be exported. Only the spec's alias, key size, subject, serial and validity
 * are used; purposes, digests and other restrictions are ignored.
 */
public class AndroidKeyStoreProvider extends Provider {
    public static final String NAME = "AndroidKeyStore";

    /** The private key and its certificate, by alias. */
    private final Map<String, Object[]> entries = new ConcurrentHashMap<>();

    public AndroidKeyStoreProvider() {
        super(NAME, "1.0", "In-memory stand-in for the Android Keystore");
        putService(new Service(this, "KeyStore", NAME, Store.class.getName(), null, null) {
            @Override
            public Object newInstance(Object parameter) {
                return new Store(entries);
            }
        });
        putService(new Service(this, "KeyPairGenerator", "RSA", Generator.class.getName(), null, null) {
            @Override
            public Object newInstance(Object parameter) {
                return new Generator(entries);
            }
        });
    }

    /** KeyStore "AndroidKeyStore": reads the pairs the generator made; nothing is imported. */
    static final class Store extends KeyStoreSpi {
        private final Map<String, Object[]> entries;

        Store(Map<String, Object[]> entries) {
            this.entries = entries;
        }

        @Override
        public void engineLoad(InputStream stream, char[] password) {
            if (stream != null) {
                throw new IllegalArgumentException("AndroidKeyStore loads from null only");
            }
        }

        @Override
        public Key engineGetKey(String alias, char[] password) {
            Object[] entry = entries.get(alias);
            return entry == null ? null : (Key) entry[0];
        }

        @Override
        public Certificate engineGetCertificate(String alias) {
            Object[] entry = entries.get(alias);
            return entry == null ? null : (Certificate) entry[1];
        }

        @Override
        public Certificate[] engineGetCertificateChain(String alias) {
            Certificate certificate = engineGetCertificate(alias);
            return certificate == null ? null : new Certificate[] {certificate};
        }

        @Override
        public boolean engineContainsAlias(String alias) {
            return entries.containsKey(alias);
        }

        @Override
        public boolean engineIsKeyEntry(String alias) {
            return entries.containsKey(alias);
        }

        /**
         * Always false, since this stub cannot hold certificate-only entries, unlike the Android
         * Keystore.
         */
        @Override
        public boolean engineIsCertificateEntry(String alias) {
            return false;
        }

        @Override
        public Enumeration<String> engineAliases() {
            return Collections.enumeration(entries.keySet());
        }

        @Override
        public int engineSize() {
            return entries.size();
        }

        @Override
        public void engineDeleteEntry(String alias) {
            entries.remove(alias);
        }

        /**
         * Throws in this stub, unlike the Android Keystore, which reports when an entry was made.
         */
        @Override
        public Date engineGetCreationDate(String alias) {
            throw new UnsupportedOperationException();
        }

        /**
         * Importing keys throws in this stub, unlike the Android Keystore, which accepts imported
         * key entries; only generated pairs exist here.
         */
        @Override
        public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) {
            throw new UnsupportedOperationException();
        }

        @Override
        public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) {
            throw new UnsupportedOperationException();
        }

        /**
         * Certificate-only entries also throw here, unlike the Android Keystore.
         */
        @Override
        public void engineSetCertificateEntry(String alias, Certificate cert) {
            throw new UnsupportedOperationException();
        }

        @Override
        public String engineGetCertificateAlias(Certificate cert) {
            throw new UnsupportedOperationException();
        }

        @Override
        public void engineStore(OutputStream stream, char[] password) {
            throw new UnsupportedOperationException();
        }
    }

    /** KeyPairGenerator "RSA": makes the pair with another installed provider and stores it. */
    static final class Generator extends KeyPairGeneratorSpi {
        private final Map<String, Object[]> entries;
        private KeyGenParameterSpec spec;
        private SecureRandom random;

        Generator(Map<String, Object[]> entries) {
            this.entries = entries;
        }

        @Override
        public void initialize(int keysize, SecureRandom random) {
            throw new UnsupportedOperationException("needs a KeyGenParameterSpec");
        }

        @Override
        public void initialize(java.security.spec.AlgorithmParameterSpec params, SecureRandom random)
                throws InvalidAlgorithmParameterException {
            if (!(params instanceof KeyGenParameterSpec)) {
                throw new InvalidAlgorithmParameterException("needs a KeyGenParameterSpec");
            }
            this.spec = (KeyGenParameterSpec) params;
            this.random = random != null ? random : new SecureRandom();
        }

        @Override
        public KeyPair generateKeyPair() {
            if (spec == null) {
                throw new IllegalStateException("not initialized");
            }
            try {
                KeyPairGenerator rsa = null;
                for (Provider provider : Security.getProviders("KeyPairGenerator.RSA")) {
                    if (!provider.getName().equals(NAME)) {
                        rsa = KeyPairGenerator.getInstance("RSA", provider);
                        break;
                    }
                }
                if (rsa == null) {
                    throw new IllegalStateException("no other provider makes RSA pairs");
                }
                rsa.initialize(spec.getKeySize() > 0 ? spec.getKeySize() : 2048, random);
                KeyPair pair = rsa.generateKeyPair();
                entries.put(spec.getKeystoreAlias(), new Object[] {pair.getPrivate(), selfSigned(pair)});
                return pair;
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }

        /** A v3 certificate with the spec's subject (also the issuer), serial and validity. */
        private Certificate selfSigned(KeyPair pair) throws Exception {
            byte[] name = spec.getCertificateSubject().getEncoded();
            byte[] algorithm = der(0x30, der(0x06, new byte[] {0x2a, (byte) 0x86, 0x48, (byte) 0x86,
                    (byte) 0xf7, 0x0d, 0x01, 0x01, 0x0b}), der(0x05)); // sha256WithRSAEncryption
            byte[] tbs = der(0x30,
                    der(0xa0, der(0x02, new byte[] {2})),
                    der(0x02, spec.getCertificateSerialNumber().toByteArray()),
                    algorithm, name,
                    der(0x30, time(spec.getCertificateNotBefore()), time(spec.getCertificateNotAfter())),
                    name, pair.getPublic().getEncoded());
            Signature signer = Signature.getInstance("SHA256withRSA");
            signer.initSign(pair.getPrivate());
            signer.update(tbs);
            byte[] signature = signer.sign();
            byte[] bits = new byte[signature.length + 1];
            System.arraycopy(signature, 0, bits, 1, signature.length);
            return CertificateFactory.getInstance("X.509").generateCertificate(
                    new ByteArrayInputStream(der(0x30, tbs, algorithm, der(0x03, bits))));
        }

        /** UTCTime up to 2049, GeneralizedTime after, as RFC 5280 asks. */
        private static byte[] time(Date date) {
            SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss'Z'");
            format.setTimeZone(TimeZone.getTimeZone("UTC"));
            String text = format.format(date);
            boolean utc = text.compareTo("2050") < 0 && text.compareTo("1950") >= 0;
            return der(utc ? 0x17 : 0x18, (utc ? text.substring(2) : text).getBytes(StandardCharsets.US_ASCII));
        }

        /** One DER element: tag, definite length, then the parts. */
        private static byte[] der(int tag, byte[]... parts) {
            ByteArrayOutputStream content = new ByteArrayOutputStream();
            for (byte[] part : parts) {
                content.writeBytes(part);
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            out.write(tag);
            int length = content.size();
            if (length < 0x80) {
                out.write(length);
            } else {
                byte[] size = BigInteger.valueOf(length).toByteArray();
                int skip = size[0] == 0 ? 1 : 0;
                out.write(0x80 | (size.length - skip));
                out.write(size, skip, size.length - skip);
            }
            out.writeBytes(content.toByteArray());
            return out.toByteArray();
        }
    }
}
