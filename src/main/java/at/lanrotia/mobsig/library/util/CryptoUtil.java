/*
 * Provides static crypto helpers: random nonces and IVs from SecureRandom, uppercase hex encoding,
 * PBKDF2 derivation of 256-bit keys over HMAC-SHA256, and the responding side of a Diffie-Hellman
 * key agreement. doKeyAgreement checks the peer's group and public value, then generates its own
 * key pair in that group and computes the shared secret. It passes that secret as a decimal string
 * to generateSharedKeyForAgreement, which stretches it with the fixed class salt and iteration
 * count. The constructor is private, so the class is only used through its static members.
 */
package at.lanrotia.mobsig.library.util;

import at.lanrotia.mobsig.library.dataClasses.DHData;
import at.lanrotia.mobsig.library.dataClasses.InitialRegistrationData;

import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.SecureRandom;
import java.security.Security;

import javax.crypto.interfaces.DHPrivateKey;
import javax.crypto.spec.DHParameterSpec;

import org.bouncycastle.crypto.digests.SHA256Digest;
import org.bouncycastle.crypto.generators.PKCS5S2ParametersGenerator;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.jcajce.provider.asymmetric.dh.BCDHPublicKey;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class CryptoUtil {

    /**
     * Fixed salt used only by generateSharedKeyForAgreement, read through String.getBytes;
     * changing it changes every key derived from an agreement.
     */
    private final static String salt = "anugBygKOMdtx9AJbhrN5b1sObQ5AyISZbKf1hxiPA73IYFc9I1QggKwgVaO48vsAM75MLkXPm75gNaZxUdDeWHI1aYYOdJxEkE55DgqjzMSv44GgvMIDk6NWy1CSHyHURSRaQjMn6NdaXpa0xdlfdrxOcQx3ajHNqqCHUPJV7BkOtHJaV2rPmhWzEOlD9yFCUWRDenT1mwumnuxbisDqOWtlPWQ293zjWZEV0Wm0eXA1oC7Cz6ZkV0c2f4QIhasWGbm3H1p0Q308J70G666JkaZ2hkmI4AQeAjcnWCuIlSIqGBg5aEQuyjs3jeb5EPtT2xXUVpVew02IIF8X9OePuO5VOyN8WIPtKN1Wxt6qYznjMkKY6qVAwHt9FsKTBo5AHbv02jARUFWzIf5WR3OWL61maEo6rNOl1OjUA0UlSNgJHDNaLwrFZD3AguMoGB7X8hBDCYfapywZ365c3hSZcieQ9QGQWdYXJYWEk9I2ZXf7729l2ZKGbqfiwnjSRNw7ofZEd8I0WAS2reVz34MLAK5oEE0LINjphBWVged2XfEXY95orEfQIIBWdrogtqjOLIhtm6wYMJR27Y8jmADlGOzbC7egGbv5frNyQ36pmgaRwqZgYlZSPAjo8mbZuKUsrRGBQACIv99odb8w4idBawvMs0RNGlH2MEcsgXxEkLf7HNyFNRjdNt6tn2cBCsrVl9YiYZfbcSciMPdor03Y0uv9mZs2nCPcTi4rp4tc4WyZB3vY9vvHRTFNqrfhC7awHmMJNZXPBz3oQmZ02ZYtZhXQ8K6AFb2oLqks8M06MVvlaYTbB9RVQbxWU4yG7N4aiyl02A5D78v6GYQuQJGf2E4ZQk9abaHujqDpWWCfBAhKjvHXnlpPa6V7Llj5fkDQJgA5DecBVk3UVn9Yn6ZAg57VUyy0JgxTHKcnUnEDEOUiBkBAHD95cRaOA4YdvOrDHEWcwBZKlutMmjWFhUW09M9wtJp9dr6CimpkBlgHzYVwKB6hCUUwh6pQyCF";
    /**
     * PBKDF2 round count paired with the fixed salt; derivation time grows in step with it.
     */
    private final static int iterationCount = 25000;

    private static final Logger LOGGER = LoggerFactory.getLogger(CryptoUtil.class);

    // Empty private ctor
    private CryptoUtil() {
    }

    public static String generateNonce() {

        // 8 random bytes become a 16-character hex string through bytesToHex.
        byte[] nonceBytes = new byte[8];
        new SecureRandom().nextBytes(nonceBytes);
        return CryptoUtil.bytesToHex(nonceBytes);
    }

    /**
     * Lookup table indexed by a 4-bit nibble value 0..15, giving uppercase hex digits.
     */
    private static final char[] hexArray = "0123456789ABCDEF".toCharArray();

    public static String bytesToHex(byte[] bytes) {
        // Each byte yields two characters, so an empty array gives an empty string and a null
        // array throws NullPointerException.
        char[] hexChars = new char[bytes.length * 2];
        for (int j = 0; j < bytes.length; j++) {
            // Masking with 0xFF maps the signed byte to 0..255 so the shift pulls in no sign bits;
            // for example byte -1 gives v = 255, high and low nibble 15, written as "FF".
            int v = bytes[j] & 0xFF;
            hexChars[j * 2] = hexArray[v >>> 4];
            hexChars[j * 2 + 1] = hexArray[v & 0x0F];
        }
        return new String(hexChars);
    }

    public static byte[] getRandomIV() {

        // 16 random bytes per call, from a new SecureRandom each time.
        byte[] result = new byte[16];
        new SecureRandom().nextBytes(result);
        return result;
    }

    /**
     * PBKDF2 (PKCS #5 scheme 2) with HMAC-SHA256 over caller-supplied PIN bytes, salt and round
     * count; the same three inputs always give the same key.
     */
    public static KeyParameter generateSharedKey(
        final byte[] aPin, final byte[] aSalt, final int aIterationCount) {

        PKCS5S2ParametersGenerator lGenerator;
        lGenerator = new PKCS5S2ParametersGenerator(new SHA256Digest());
        lGenerator.init(aPin, aSalt, aIterationCount);
        // The argument is in bits, so the KeyParameter holds 32 bytes.
        return (KeyParameter) lGenerator.generateDerivedParameters(256);
    }

    /**
     * Same derivation as generateSharedKey but with the class salt and 25000 rounds, turning a raw
     * DH secret into a 32-byte key.
     */
    public static KeyParameter generateSharedKeyForAgreement(final byte[] aSecret) {

        PKCS5S2ParametersGenerator lGenerator;
        lGenerator = new PKCS5S2ParametersGenerator(new SHA256Digest());
        lGenerator.init(aSecret, salt.getBytes(), iterationCount);
        return (KeyParameter) lGenerator.generateDerivedParameters(256);
    }

    // DH key agreement
    public static DHData doKeyAgreement(InitialRegistrationData aInitialRegistrationData) {

        // Parsed before the try block, so a parse failure reaches the caller as an exception
        // instead of being logged.
        BigInteger lG = new BigInteger(aInitialRegistrationData.getG());
        BigInteger lP = new BigInteger(aInitialRegistrationData.getP());
        BigInteger lPubKeyA = new BigInteger(aInitialRegistrationData.getPubKeyA());

        // Checks run in order and the first failure is logged, leading to a null return; key
        // generation happens only when P has at least 2048 bits, 1 < G < P-1 and 1 < PubKeyA <
        // P-1. For example, a 1024-bit P logs "bitLength = 1024" and returns null.
        int lPBitLen = lP.bitLength();
        if (lPBitLen < 2048) {
            LOGGER.error("DH failed, P minium bitlength not sattisfied. bitLength = " + lPBitLen);
        } else if (lG.compareTo(BigInteger.ONE) != 1) {
            LOGGER.error("DH failed, G > 1 not sattisfied");
        } else if (lG.compareTo(lP.subtract(BigInteger.ONE)) != -1) {
            LOGGER.error("DH failed, G < P - 1 not sattisfied");
        } else if (lPubKeyA.compareTo(BigInteger.ONE) != 1
                || lPubKeyA.compareTo(lP.subtract(BigInteger.ONE)) != -1) {
            LOGGER.error("DH failed, 1 < PubKeyA < P - 1 not sattisfied");
        } else {
            Security.addProvider(new BouncyCastleProvider());
            try {
                KeyPairGenerator keyGen;
                keyGen = KeyPairGenerator.getInstance("DH", new BouncyCastleProvider());
                DHParameterSpec dhSpec = new DHParameterSpec(lP, lG);
                // The local pair is generated in the peer's own group (P, G), so its values are
                // compatible with PubKeyA.
                keyGen.initialize(dhSpec, new SecureRandom());
                KeyPair keypairB = keyGen.generateKeyPair();

                DHPrivateKey lKeyAgreementKeyPairPriA;
                lKeyAgreementKeyPairPriA = (DHPrivateKey) keypairB.getPrivate();

                BCDHPublicKey lKeyAgreementKeyPairPubB;
                lKeyAgreementKeyPairPubB = (BCDHPublicKey) keypairB.getPublic();

                // Shared secret is PubKeyA^x mod P, using this side's private exponent x.
                BigInteger lX = lKeyAgreementKeyPairPriA.getX();
                BigInteger lKBigInt = lPubKeyA.modPow(lX, lP);
                // The derived key depends on this exact base-10 string encoding of the secret.
                String lSharedSecret = lKBigInt.toString(10);

                // Y is this side's public value G^x mod P, returned in decimal together with the
                // derived key.
                BigInteger lC = lKeyAgreementKeyPairPubB.getY();
                String lPubKeyY = lC.toString(10);

                KeyParameter lSharedKeyK = generateSharedKeyForAgreement(lSharedSecret.getBytes());
                return new DHData(lSharedKeyK, lPubKeyY);
            } catch (Exception e) {
                // Provider, cast or generation failures are logged and fall through to the null
                // return.
                LOGGER.error("doKeyAgreement failed", e);
            }
        }
        // Null means validation or key generation failed.
        return null;
    }
}
