/*
 * Verifies SHA256withECDSA signatures against a public key obtained through SignatureServerConfig.
 * It also converts signatures between the raw 64-byte R-then-S form and the ASN.1 DER SEQUENCE of
 * two INTEGERs that Java's Signature API expects. isValidSignature Base64-decodes message and
 * signature, turns the raw signature into DER with DEREncodeSignature and builds the key with
 * getPublicKeyFromBytes; DERDecodeSignature converts in the other direction. Each half of the raw
 * form is fixed at 32 bytes.
 */
package at.lanrotia.mobsig.library.util;

import at.lanrotia.mobsig.library.constants.SignatureServerConfig;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.Security;
import java.security.Signature;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1OutputStream;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.util.encoders.Base64;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EcdsaUtil {

    private static final Logger LOGGER = LoggerFactory.getLogger(EcdsaUtil.class);

    private EcdsaUtil() {
    }

    /**
     * Returns false instead of throwing for a null or empty message or signature, and for any
     * failure while decoding, parsing the key or verifying. Message and signature are both
     * expected as Base64 text, and key selects which public key SignatureServerConfig supplies.
     */
    public static boolean isValidSignature(final String key, final String message, final String signature) {
        boolean success;

        if(message != null && !message.isEmpty() && message.length() > 0) {
            if(signature != null && !signature.isEmpty() && signature.length() > 0) {
                try {
                    final byte[] messageBytes = Base64.decode(message);
                    // The raw R-then-S signature must become DER before verify; a malformed one
                    // throws IllegalStateException here, and the catch below turns that into
                    // false.
                    byte[] sigBytes = DEREncodeSignature(signature);
                    Signature signatureInstance = Signature.getInstance("SHA256withECDSA", new BouncyCastleProvider());
                    // The key bytes are parsed as an X.509 SubjectPublicKeyInfo encoding.
                    signatureInstance.initVerify(getPublicKeyFromBytes(SignatureServerConfig.getPublicSigningKey(key)));
                    signatureInstance.update(messageBytes);
                    success = signatureInstance.verify(sigBytes);
                } catch(Exception e) {
                    LOGGER.error("Error verifying message: " + message);
                    LOGGER.error("Exception when validating signature ", e);
                    success = false;
                }
            } else {
                LOGGER.error("Error signature value is empty");
                success = false;
            }
        } else {
            LOGGER.error("Error message value is empty");
            success = false;
        }
        return success;
    }

    /**
     * Base64 decodes the signature and calls {@link #DEREncodeSignature(byte[])}.
     *
     * @param signature signature to DER encode
     * @return DER encoded signature, or null if the decoded signature is null
     */
    public static byte[] DEREncodeSignature(String signature) {
        byte[] decodedSignature;
        try {
            decodedSignature = Base64.decode(signature);
            if(decodedSignature == null) {
                LOGGER.error("base64 decoded signature is null");
                return null;
            }
            return DEREncodeSignature(decodedSignature);
        } catch(Exception e1) {
            LOGGER.error("Error decoding signature: " + signature, e1);
            // Decoding and conversion failures are rethrown unchecked, so callers outside
            // isValidSignature must catch IllegalStateException.
            throw new IllegalStateException(e1);
        }
    }

    /**
     * Transforms an array of bytes of the form { R followed by S } to an ASN.1 encoded signature.
     *
     * @return ASN.1 encoded signature.
     */
    public static byte[] DEREncodeSignature(byte[] decodedSignature) {
        // Only bytes 0 to 63 are read: 0 to 31 become R and 32 to 63 become S. Bytes past 63 are
        // ignored, and input shorter than 64 bytes makes arraycopy throw, which is reported as
        // IllegalStateException.
        byte[] rawR, rawS;
        try {
            rawR = new byte[32];
            System.arraycopy(decodedSignature, 0, rawR, 0, 32);
            rawS = new byte[32];
            System.arraycopy(decodedSignature, 32, rawS, 0, 32);
        } catch(Exception e) {
            LOGGER.error("Error decoding signature, exception", e);
            throw new IllegalStateException(e);
        }

        ByteArrayOutputStream os = new ByteArrayOutputStream();

        ASN1OutputStream asn1OS = ASN1OutputStream.create(os);
        ASN1EncodableVector vector = new ASN1EncodableVector();
        // Signum 1 reads each half as an unsigned big-endian number, so a half whose first byte is
        // 0x80 or more stays positive and DER gives it a leading zero byte.
        vector.add(new ASN1Integer(new BigInteger(1, rawR)));
        vector.add(new ASN1Integer(new BigInteger(1, rawS)));

        try {
            asn1OS.writeObject(new DERSequence(vector));
        } catch(IOException e) {
            LOGGER.error("IOException in DEREncodeSignature, should not happen", e);
            throw new IllegalStateException(e);
        }

        return os.toByteArray();
    }

    /**
     * Transforms an array of bytes of DER format to a 64 byte array
     * where R and S are represented as unsigned 32 byte ints.
     *
     * @return the byte array containing R and S, or null on error
     */
    public static byte[] DERDecodeSignature(byte[] derfmtSignature) {
        byte[] ecdsaSignatureArray = null;
        try {
            ASN1Sequence asn1 = ASN1Sequence.getInstance(derfmtSignature);
            ASN1Integer r = ASN1Integer.getInstance(asn1.getObjectAt(0));
            ASN1Integer s = ASN1Integer.getInstance(asn1.getObjectAt(1));

            // BigInteger.toByteArray gives the minimal two's-complement form, so a value may come
            // out shorter than 32 bytes or as 33 bytes with a leading zero sign byte.
            byte[] rb = r.getValue().toByteArray();
            byte[] sb = s.getValue().toByteArray();

            ecdsaSignatureArray = new byte[64];
            for(int idx = 0; idx < 64; idx++) {
                ecdsaSignatureArray[idx] = 0;
            }

            // Each value is right-aligned in its 32-byte half. For R, a 31-byte value is copied to
            // offset 1, and a 33-byte value skips its first byte and fills offsets 0 to 31.
            int rbrest = rb.length;
            int rbnr = 32 - rbrest;
            int rbres = 0;
            int rbAr = rbrest;
            if(rbrest > 32) {
                rbrest = rbrest - 32;
                rbnr = 0;
                rbres = rbrest;
                rbAr = 32;
            }

            // S follows the same rule in the second half: 31 bytes land at offset 33, 32 bytes at
            // offset 32, and for 33 bytes the first byte is skipped and 32 bytes go to offset 32.
            int sbrest = sb.length;
            int sbnr = 64 - sbrest;
            int sbres = 0;
            int sbAr = sbrest;
            if(sbrest > 32) {
                sbrest = sbrest - 32;
                sbnr = 32;
                sbres = sbrest;
                sbAr = 32;
            }

            System.arraycopy(rb, rbres, ecdsaSignatureArray, rbnr, rbAr);
            System.arraycopy(sb, sbres, ecdsaSignatureArray, sbnr, sbAr);
        } catch(Exception e) {
            LOGGER.error("error decode ans1 signature", e);
            return null;
        }
        return ecdsaSignatureArray;
    }

    private static PublicKey getPublicKeyFromBytes(final byte[] publicKeyBytes) throws NoSuchAlgorithmException, InvalidKeySpecException {
        // Registers BouncyCastle in the global provider list; KeyFactory.getInstance("EC") then
        // uses whichever registered provider comes first for EC.
        Security.addProvider(new BouncyCastleProvider());
        X509EncodedKeySpec keySpec = new X509EncodedKeySpec(publicKeyBytes);
        return KeyFactory.getInstance("EC").generatePublic(keySpec);
    }
}
