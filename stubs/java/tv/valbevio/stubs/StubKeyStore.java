// Stands in for the device's Android Keystore, which Robolectric lacks: a provider named
// "AndroidKeyStore" offering KeyStore.AndroidKeyStore (in memory) and KeyGenerator.AES, whose keys
// are plain AES keys usable with the default providers' "AES/GCM/NoPadding".
package tv.valbevio.stubs;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.*;
import java.security.cert.Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.util.*;
import java.util.concurrent.ConcurrentHashMap;
import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

public final class StubKeyStore {
    // Keys by alias; static, so they outlive KeyStore instances (an app restart within one JVM).
    static final Map<String, Key> KEYS = new ConcurrentHashMap<>();

    /** Registers the provider once; later calls do nothing. */
    public static synchronized void install() {
        if (Security.getProvider("AndroidKeyStore") != null) return;
        Security.addProvider(new Provider("AndroidKeyStore", "1.0", "in-memory Android Keystore stand-in") {{
            putService(new Service(this, "KeyStore", "AndroidKeyStore", Store.class.getName(), null, null) {
                @Override public Object newInstance(Object param) { return new Store(); } });
            putService(new Service(this, "KeyGenerator", "AES", Generator.class.getName(), null, null) {
                @Override public Object newInstance(Object param) { return new Generator(); } });
        }});
    }

    /** Forgets every key, as on a freshly reset device. */
    public static void clear() { KEYS.clear(); }

    /** Key entries only; load and store accept anything and keep nothing on disk. */
    public static final class Store extends KeyStoreSpi {
        @Override public Key engineGetKey(String a, char[] pw) { return KEYS.get(a); }
        @Override public Certificate[] engineGetCertificateChain(String a) { return null; }
        @Override public Certificate engineGetCertificate(String a) { return null; }
        @Override public Date engineGetCreationDate(String a) { return KEYS.containsKey(a) ? new Date() : null; }
        @Override public void engineSetKeyEntry(String a, Key key, char[] pw, Certificate[] ch) { KEYS.put(a, key); }
        @Override public void engineSetKeyEntry(String a, byte[] key, Certificate[] ch) { KEYS.put(a, new SecretKeySpec(key, "AES")); }
        @Override public void engineSetCertificateEntry(String a, Certificate c) { throw new UnsupportedOperationException(); }
        @Override public void engineDeleteEntry(String a) { KEYS.remove(a); }
        @Override public Enumeration<String> engineAliases() { return Collections.enumeration(List.copyOf(KEYS.keySet())); }
        @Override public boolean engineContainsAlias(String a) { return KEYS.containsKey(a); }
        @Override public int engineSize() { return KEYS.size(); }
        @Override public boolean engineIsKeyEntry(String a) { return KEYS.containsKey(a); }
        @Override public boolean engineIsCertificateEntry(String a) { return false; }
        @Override public String engineGetCertificateAlias(Certificate c) { return null; }
        @Override public void engineStore(OutputStream o, char[] pw) {}
        @Override public void engineLoad(InputStream i, char[] pw) {}
        // getEntry/setEntry need no password, as on the device.
        @Override public KeyStore.Entry engineGetEntry(String a, KeyStore.ProtectionParameter p) {
            Key k = KEYS.get(a);
            return k instanceof SecretKey ? new KeyStore.SecretKeyEntry((SecretKey) k) : null;
        }
        @Override public void engineSetEntry(String a, KeyStore.Entry e, KeyStore.ProtectionParameter p) throws KeyStoreException {
            if (!(e instanceof KeyStore.SecretKeyEntry)) throw new KeyStoreException("only secret keys");
            KEYS.put(a, ((KeyStore.SecretKeyEntry) e).getSecretKey());
        }
    }

    /** AES keys; init with a key spec stores each generated key under the spec's alias. */
    public static final class Generator extends KeyGeneratorSpi {
        private final SecureRandom random = new SecureRandom();
        private String alias;
        private int bits = 256;

        // The spec's class belongs to Robolectric's sandbox loader, so its getters are read reflectively.
        @Override protected void engineInit(AlgorithmParameterSpec spec, SecureRandom r) throws InvalidAlgorithmParameterException {
            try {
                alias = (String) spec.getClass().getMethod("getKeystoreAlias").invoke(spec);
                int size = (Integer) spec.getClass().getMethod("getKeySize").invoke(spec);
                bits = size > 0 ? size : 256;   // the spec reports -1 when no size was set
            } catch (ReflectiveOperationException | RuntimeException e) { throw new InvalidAlgorithmParameterException("not a key spec: " + spec, e); }
        }
        @Override protected void engineInit(SecureRandom r) { alias = null; }
        @Override protected void engineInit(int keysize, SecureRandom r) { alias = null; bits = keysize; }
        @Override protected SecretKey engineGenerateKey() {
            byte[] raw = new byte[bits / 8];
            random.nextBytes(raw);
            SecretKey key = new SecretKeySpec(raw, "AES");
            if (alias != null) KEYS.put(alias, key);
            return key;
        }
    }
}
