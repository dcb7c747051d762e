package standin;

import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.cert.X509Certificate;
import java.security.spec.ECGenParameterSpec;
import java.util.Base64;
import java.util.Date;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.interfaces.DHPrivateKey;
import javax.crypto.interfaces.DHPublicKey;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.util.BigIntegers;

/**
 * The stand-in server's cryptography, on named providers, so that a provider a test installs
 * first (Robolectric puts Conscrypt first, which breaks SunEC's key generation) is not picked by
 * chance: EC on BouncyCastle, AES, DH and PBKDF2 on the JDK's SunJCE.
 */
final class StandInCrypto {

    static final SecureRandom RANDOM = new SecureRandom();
    static final Base64.Encoder B64 = Base64.getEncoder();
    static final Base64.Decoder B64D = Base64.getMimeDecoder();
    static final Provider BC = new BouncyCastleProvider();

    private StandInCrypto() {
    }

    static String hex(int bytes) {
        byte[] b = random(bytes);
        StringBuilder sb = new StringBuilder();
        for (byte x : b) {
            sb.append(String.format("%02X", x));
        }
        return sb.toString();
    }

    static byte[] random(int n) {
        byte[] b = new byte[n];
        RANDOM.nextBytes(b);
        return b;
    }

    /** A fresh session key as the client stores it: base64 of 32 random bytes. */
    static String newAesKey() {
        return B64.encodeToString(random(32));
    }

    static KeyPair newP256() throws Exception {
        KeyPairGenerator g = KeyPairGenerator.getInstance("EC", BC);
        g.initialize(new ECGenParameterSpec("secp256r1"));
        return g.generateKeyPair();
    }

    /** Self-signed certificate; with ip set, its SAN names that address (and localhost). */
    static X509Certificate selfSigned(KeyPair kp, String cn, String ip) throws Exception {
        long now = new Date().getTime(); // the real clock (not the one a test may fake)
        JcaX509v3CertificateBuilder b = new JcaX509v3CertificateBuilder(new X500Name("CN=" + cn),
                new BigInteger(64, RANDOM), new Date(now - 86_400_000L), new Date(now + 3650L * 86_400_000L),
                new X500Name("CN=" + cn), kp.getPublic());
        if (ip != null) {
            b.addExtension(Extension.subjectAlternativeName, false, new GeneralNames(new GeneralName[]{
                    new GeneralName(GeneralName.iPAddress, ip), new GeneralName(GeneralName.dNSName, "localhost")}));
        }
        return new JcaX509CertificateConverter().getCertificate(
                b.build(new JcaContentSignerBuilder("SHA256withECDSA").setProvider(BC).build(kp.getPrivate())));
    }

    /** ECDSA P-256 / SHA-256 over data, as raw 32-byte R followed by 32-byte S. */
    static byte[] signRaw(PrivateKey key, byte[] data) throws Exception {
        Signature s = Signature.getInstance("SHA256withECDSA", BC);
        s.initSign(key);
        s.update(data);
        ASN1Sequence seq = ASN1Sequence.getInstance(s.sign());
        byte[] out = new byte[64];
        System.arraycopy(BigIntegers.asUnsignedByteArray(32, ASN1Integer.getInstance(seq.getObjectAt(0)).getValue()), 0, out, 0, 32);
        System.arraycopy(BigIntegers.asUnsignedByteArray(32, ASN1Integer.getInstance(seq.getObjectAt(1)).getValue()), 0, out, 32, 32);
        return out;
    }

    static boolean verify(String alg, PublicKey key, byte[] data, byte[] sig) {
        try {
            Signature s = Signature.getInstance(alg);
            s.initVerify(key);
            s.update(data);
            return s.verify(sig);
        } catch (Exception e) {
            return false;
        }
    }

    /** AES-GCM, 128-bit tag; the result is ciphertext followed by the tag. */
    static byte[] gcm(int mode, byte[] key, byte[] iv, byte[] data) throws Exception {
        Cipher c = Cipher.getInstance("AES/GCM/NoPadding", "SunJCE");
        c.init(mode, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, iv));
        return c.doFinal(data);
    }

    /** Decrypts with the first key that fits (the GCM tag tells), or returns null. */
    static String tryDecrypt(Iterable<String> keysB64, byte[] iv, byte[] data, String[] usedKey) {
        for (String k : keysB64) {
            try {
                byte[] plain = gcm(Cipher.DECRYPT_MODE, B64D.decode(k), iv, data);
                usedKey[0] = k;
                return new String(plain, java.nio.charset.StandardCharsets.UTF_8).trim();
            } catch (Exception ignored) {
                // not this key
            }
        }
        return null;
    }

    /** Server half of a DH exchange in the JDK's fixed 2048-bit group (generator 2). */
    static KeyPair dhKeyPair() throws Exception {
        KeyPairGenerator g = KeyPairGenerator.getInstance("DH", "SunJCE");
        g.initialize(2048);
        return g.generateKeyPair();
    }

    static BigInteger dhP(KeyPair kp) {
        return ((DHPublicKey) kp.getPublic()).getParams().getP();
    }

    static BigInteger dhG(KeyPair kp) {
        return ((DHPublicKey) kp.getPublic()).getParams().getG();
    }

    static BigInteger dhY(KeyPair kp) {
        return ((DHPublicKey) kp.getPublic()).getY();
    }

    /** K = pubKeyB ^ a mod P, then PBKDF2-HMAC-SHA256 over its decimal digits, as the client derives it. */
    static byte[] dhSharedKey(KeyPair kp, BigInteger pubKeyB, byte[] salt, int iterations) throws Exception {
        BigInteger k = pubKeyB.modPow(((DHPrivateKey) kp.getPrivate()).getX(), dhP(kp));
        PBEKeySpec spec = new PBEKeySpec(k.toString(10).toCharArray(), salt, iterations, 256);
        return SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256", "SunJCE").generateSecret(spec).getEncoded();
    }
}
