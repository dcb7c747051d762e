/*
 * Registers an in-memory JCA provider under the AndroidKeyStore name whose KeyStore, EC and RSA
 * KeyPairGenerator and KeyFactory services share one static map from alias to key, certificate and
 * spec; generating a key pair fills the map, and install() empties it.
 */
package standin;

import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyInfo;
import android.security.keystore.KeyProperties;

import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.security.InvalidAlgorithmParameterException;
import java.security.Key;
import java.security.KeyFactorySpi;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyPairGeneratorSpi;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.KeyStoreSpi;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;
import java.security.spec.RSAKeyGenParameterSpec;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

/**
 * A stand-in for the device's AndroidKeyStore, which Robolectric lacks: a JCA provider named
 * "AndroidKeyStore" with what util/KeystoreUtil calls (the KeyStore type, EC and RSA key pair
 * generation from a KeyGenParameterSpec, KeyFactory.getKeySpec(key, KeyInfo.class)). Keys are
 * software keys held in memory, each with the self-signed certificate the spec describes.
 * {@link #install()} (tests and the launcher) replaces an earlier instance and starts empty,
 * like a fresh device. (Maven Central serves no such provider for Robolectric.)
 */
public final class AndroidKeyStoreStandIn extends java.security.Provider {

    public static final String NAME = "AndroidKeyStore";

    private static final class Entry {
        final PrivateKey key;
        final Certificate cert;
        final KeyGenParameterSpec spec;
        final Date created = new Date();

        Entry(PrivateKey key, Certificate cert, KeyGenParameterSpec spec) {
            this.key = key;
            this.cert = cert;
            this.spec = spec;
        }
    }

    /**
     * Unlike the device's AndroidKeyStore, entries are not persisted: they live only in this
     * process and install() clears them.
     */
    private static final Map<String, Entry> ENTRIES = new ConcurrentHashMap<>();

    /** Installs the provider (last, so only callers naming it get it) with an empty key store. */
    public static void install() {
        Security.removeProvider(NAME);
        ENTRIES.clear();
        Security.addProvider(new AndroidKeyStoreStandIn());
    }

    public AndroidKeyStoreStandIn() {
        super(NAME, "1.0", "in-memory stand-in for the AndroidKeyStore");
        add("KeyStore", NAME, Store::new);
        add("KeyPairGenerator", "EC", () -> new Generator("EC"));
        add("KeyPairGenerator", "RSA", () -> new Generator("RSA"));
        add("KeyFactory", "EC", Info::new);
        add("KeyFactory", "RSA", Info::new);
    }

    private void add(String type, String algorithm, Supplier<Object> spi) {
        putService(new Service(this, type, algorithm, spi.get().getClass().getName(), null, null) {
            @Override
            public Object newInstance(Object constructorParameter) {
                return spi.get();
            }
        });
    }

    /** The KeyStore: aliases of generated key pairs. */
    public static final class Store extends KeyStoreSpi {
        @Override
        public Key engineGetKey(String alias, char[] password) {
            Entry e = ENTRIES.get(alias);
            return e == null ? null : e.key;
        }

        @Override
        public Certificate[] engineGetCertificateChain(String alias) {
            Entry e = ENTRIES.get(alias);
            return e == null ? null : new Certificate[]{e.cert};
        }

        @Override
        public Certificate engineGetCertificate(String alias) {
            Entry e = ENTRIES.get(alias);
            return e == null ? null : e.cert;
        }

        @Override
        public Date engineGetCreationDate(String alias) {
            Entry e = ENTRIES.get(alias);
            return e == null ? null : e.created;
        }

        @Override
        public KeyStore.Entry engineGetEntry(String alias, KeyStore.ProtectionParameter protParam) {
            Entry e = ENTRIES.get(alias);
            return e == null ? null : new KeyStore.PrivateKeyEntry(e.key, new Certificate[]{e.cert});
        }

        @Override
        public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) throws KeyStoreException {
            // This stub refuses every key import, unlike the device's AndroidKeyStore, which can
            // import keys.
            throw new KeyStoreException("keys are only made by the KeyPairGenerator");
        }

        @Override
        public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) throws KeyStoreException {
            throw new KeyStoreException("keys are only made by the KeyPairGenerator");
        }

        @Override
        public void engineSetCertificateEntry(String alias, Certificate cert) throws KeyStoreException {
            // The device's AndroidKeyStore can hold trusted certificate entries; this stub refuses
            // them, and engineIsCertificateEntry is always false.
            throw new KeyStoreException("no certificate entries");
        }

        @Override
        public void engineDeleteEntry(String alias) {
            ENTRIES.remove(alias);
        }

        @Override
        public Enumeration<String> engineAliases() {
            return Collections.enumeration(ENTRIES.keySet());
        }

        @Override
        public boolean engineContainsAlias(String alias) {
            return ENTRIES.containsKey(alias);
        }

        @Override
        public int engineSize() {
            return ENTRIES.size();
        }

        @Override
        public boolean engineIsKeyEntry(String alias) {
            return ENTRIES.containsKey(alias);
        }

        @Override
        public boolean engineIsCertificateEntry(String alias) {
            return false;
        }

        @Override
        public String engineGetCertificateAlias(Certificate cert) {
            for (Map.Entry<String, Entry> e : ENTRIES.entrySet()) {
                if (e.getValue().cert.equals(cert)) {
                    return e.getKey();
                }
            }
            return null;
        }

        @Override
        public void engineStore(OutputStream stream, char[] password) {
            // held in memory only
        }

        @Override
        public void engineLoad(InputStream stream, char[] password) {
            // nothing to load: the entries live as long as the process
        }

        @Override
        public void engineLoad(KeyStore.LoadStoreParameter param) {
            // as above
        }
    }

    /** Key pair generation from a KeyGenParameterSpec: alias, size or curve, certificate data. */
    public static final class Generator extends KeyPairGeneratorSpi {
        private final String algorithm;
        private KeyGenParameterSpec spec;

        Generator(String algorithm) {
            this.algorithm = algorithm;
        }

        @Override
        public void initialize(int keysize, SecureRandom random) {
            throw new UnsupportedOperationException("the AndroidKeyStore needs a KeyGenParameterSpec");
        }

        @Override
        public void initialize(AlgorithmParameterSpec params, SecureRandom random) throws InvalidAlgorithmParameterException {
            if (!(params instanceof KeyGenParameterSpec)) {
                throw new InvalidAlgorithmParameterException("KeyGenParameterSpec required");
            }
            spec = (KeyGenParameterSpec) params;
        }

        @Override
        public KeyPair generateKeyPair() {
            try {
                boolean ec = algorithm.equals("EC");
                KeyPairGenerator g = KeyPairGenerator.getInstance(algorithm, StandInCrypto.BC);
                AlgorithmParameterSpec p = spec.getAlgorithmParameterSpec();
                int size = spec.getKeySize() > 0 ? spec.getKeySize() : ec ? 256 : 2048;
                if (p instanceof ECGenParameterSpec || p instanceof RSAKeyGenParameterSpec) {
                    g.initialize(p);
                } else if (ec) {
                    g.initialize(new ECGenParameterSpec(size == 384 ? "secp384r1" : size == 521 ? "secp521r1" : "secp256r1"));
                } else {
                    g.initialize(size);
                }
                KeyPair kp = g.generateKeyPair();
                X500Name subject = new X500Name(spec.getCertificateSubject().getName());
                BigInteger serial = spec.getCertificateSerialNumber();
                Certificate cert = new JcaX509CertificateConverter().getCertificate(new JcaX509v3CertificateBuilder(subject,
                        serial.signum() > 0 ? serial : serial.negate().add(BigInteger.ONE), spec.getCertificateNotBefore(),
                        spec.getCertificateNotAfter(), subject, kp.getPublic())
                        .build(new JcaContentSignerBuilder(ec ? "SHA256withECDSA" : "SHA256withRSA").setProvider(StandInCrypto.BC).build(kp.getPrivate())));
                ENTRIES.put(spec.getKeystoreAlias(), new Entry(kp.getPrivate(), cert, spec));
                return kp;
            } catch (Exception e) {
                throw new IllegalStateException("key generation failed", e);
            }
        }
    }

    /** KeyFactory.getKeySpec(key, KeyInfo.class) for keys of this store. */
    public static final class Info extends KeyFactorySpi {
        @Override
        @SuppressWarnings("unchecked")
        protected <T extends KeySpec> T engineGetKeySpec(Key key, Class<T> keySpec) throws InvalidKeySpecException {
            for (Map.Entry<String, Entry> e : ENTRIES.entrySet()) {
                KeyGenParameterSpec s = e.getValue().spec;
                if (e.getValue().key.equals(key) && keySpec.isAssignableFrom(KeyInfo.class)) {
                    // KeyInfo here always reports a software key outside secure hardware, with
                    // user authentication not enforced by secure hardware, whatever the device's
                    // store would report.
                    return (T) new KeyInfo(e.getKey(), false, KeyProperties.ORIGIN_GENERATED,
                            e.getValue().cert.getPublicKey() instanceof java.security.interfaces.ECKey
                                    ? ((java.security.interfaces.ECKey) e.getValue().cert.getPublicKey()).getParams().getCurve().getField().getFieldSize()
                                    : ((java.security.interfaces.RSAKey) e.getValue().cert.getPublicKey()).getModulus().bitLength(),
                            s.getKeyValidityStart(), s.getKeyValidityForConsumptionEnd(), s.getKeyValidityForOriginationEnd(),
                            s.getPurposes(), s.getEncryptionPaddings(), s.getSignaturePaddings(), s.isDigestsSpecified() ? s.getDigests() : new String[0],
                            s.getBlockModes(), s.isUserAuthenticationRequired(), s.getUserAuthenticationValidityDurationSeconds(),
                            s.getUserAuthenticationType(), false, s.isUserAuthenticationValidWhileOnBody(), s.isUnlockedDeviceRequired(),
                            s.isUserPresenceRequired(), s.isInvalidatedByBiometricEnrollment(), s.isUserConfirmationRequired(),
                            KeyProperties.SECURITY_LEVEL_SOFTWARE, KeyProperties.UNRESTRICTED_USAGE_COUNT);
                }
            }
            throw new InvalidKeySpecException("not a key of this key store, or not a KeyInfo request");
        }

        @Override
        protected PublicKey engineGeneratePublic(KeySpec keySpec) throws InvalidKeySpecException {
            throw new InvalidKeySpecException("keys are only made by the KeyPairGenerator");
        }

        @Override
        protected PrivateKey engineGeneratePrivate(KeySpec keySpec) throws InvalidKeySpecException {
            throw new InvalidKeySpecException("keys are only made by the KeyPairGenerator");
        }

        @Override
        protected Key engineTranslateKey(Key key) {
            return key;
        }
    }
}
