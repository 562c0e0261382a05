/*
 * Stand-in for the device's Android Keystore, which Robolectric lacks: a JCA provider named
 * AndroidKeyStore with the KeyStore type AndroidKeyStore and the KeyGenerator AES. A generator
 * initialised by a KeyGenParameterSpec creates a real random AES key of the spec's size and keeps
 * it under the spec's alias for the life of the process, as the device keeps it. The host installs
 * it with Security.addProvider where Android would have it.
 */
package standin;

import android.security.keystore.KeyGenParameterSpec;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreSpi;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Date;
import java.util.Enumeration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

public final class AndroidKeyStoreProvider extends Provider {
    private static final Map<String, SecretKey> KEYS = new ConcurrentHashMap<>();

    public AndroidKeyStoreProvider() {
        super("AndroidKeyStore", "1.0", "Stand-in for the device's Android Keystore");
        put("KeyStore.AndroidKeyStore", Store.class.getName());
        put("KeyGenerator.AES", AesGenerator.class.getName());
    }

    public static final class AesGenerator extends KeyGeneratorSpi {
        private String alias;
        private int bits;
        private SecureRandom random = new SecureRandom();

        /**
         * Only the alias and the key size are taken from the spec, and its purposes, block modes
         * and padding are ignored, whereas the device Keystore refuses any use of the key outside
         * them.
         */
        @Override protected void engineInit(AlgorithmParameterSpec params, SecureRandom random) {
            KeyGenParameterSpec spec = (KeyGenParameterSpec) params;
            alias = spec.getKeystoreAlias();
            bits = spec.getKeySize();
            if (random != null) this.random = random;
        }

        @Override protected void engineInit(SecureRandom random) { throw new UnsupportedOperationException(); }

        @Override protected void engineInit(int keysize, SecureRandom random) { throw new UnsupportedOperationException(); }

        @Override protected SecretKey engineGenerateKey() {
            byte[] material = new byte[bits / 8];
            random.nextBytes(material);
            // The key is a plain SecretKeySpec whose bytes any AES Cipher can read and use, while
            // a device Keystore key never gives out its material (getEncoded returns null).
            SecretKey key = new SecretKeySpec(material, "AES");
            KEYS.put(alias, key);
            return key;
        }
    }

    public static final class Store extends KeyStoreSpi {
        @Override public void engineLoad(InputStream stream, char[] password) {}

        @Override public boolean engineContainsAlias(String alias) { return KEYS.containsKey(alias); }

        @Override public KeyStore.Entry engineGetEntry(String alias, KeyStore.ProtectionParameter protection) {
            SecretKey key = KEYS.get(alias);
            return key == null ? null : new KeyStore.SecretKeyEntry(key);
        }

        // The rest is not called by the project.
        @Override public Key engineGetKey(String alias, char[] password) { throw new UnsupportedOperationException(); }

        @Override public boolean engineIsKeyEntry(String alias) { throw new UnsupportedOperationException(); }

        @Override public Enumeration<String> engineAliases() { throw new UnsupportedOperationException(); }

        @Override public int engineSize() { throw new UnsupportedOperationException(); }

        @Override public void engineDeleteEntry(String alias) { throw new UnsupportedOperationException(); }

        @Override public Certificate[] engineGetCertificateChain(String alias) { throw new UnsupportedOperationException(); }

        @Override public Certificate engineGetCertificate(String alias) { throw new UnsupportedOperationException(); }

        @Override public Date engineGetCreationDate(String alias) { throw new UnsupportedOperationException(); }

        @Override public boolean engineIsCertificateEntry(String alias) { throw new UnsupportedOperationException(); }

        @Override public String engineGetCertificateAlias(Certificate cert) { throw new UnsupportedOperationException(); }

        @Override public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) {
            throw new UnsupportedOperationException();
        }

        @Override public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) {
            throw new UnsupportedOperationException();
        }

        @Override public void engineSetCertificateEntry(String alias, Certificate cert) {
            throw new UnsupportedOperationException();
        }

        @Override public void engineStore(OutputStream stream, char[] password) {
            throw new UnsupportedOperationException();
        }
    }
}
