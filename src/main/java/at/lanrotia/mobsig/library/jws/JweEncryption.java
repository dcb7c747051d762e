/*
 * Builds and reads JWE messages in compact serialization with AES-GCM content encryption. encrypt
 * chooses RSA-OAEP-256 or ECDH-ES from the certificate's key type, creates a random content key,
 * then either wraps that key with RSA or replaces it with a key derived through
 * ECDHKeyDerivationData, and fills the five parts that toString joins. For reading, parse splits
 * the compact string, the caller checks getAlg, unwraps the bytes from getDataToDecrypt itself and
 * passes the result to decryptWithkey. Both directions use the cached header text from JoseHeader
 * as GCM authenticated data.
 */
package at.lanrotia.mobsig.library.jws;

import at.lanrotia.mobsig.library.util.KeyType;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.security.interfaces.ECPublicKey;
import java.security.interfaces.RSAPublicKey;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.nist.NISTNamedCurves;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.asn1.x9.X9ECParameters;
import org.bouncycastle.crypto.AsymmetricBlockCipher;
import org.bouncycastle.crypto.AsymmetricCipherKeyPair;
import org.bouncycastle.crypto.BasicAgreement;
import org.bouncycastle.crypto.agreement.ECDHBasicAgreement;
import org.bouncycastle.crypto.digests.SHA256Digest;
import org.bouncycastle.crypto.encodings.OAEPEncoding;
import org.bouncycastle.crypto.engines.AESEngine;
import org.bouncycastle.crypto.engines.RSAEngine;
import org.bouncycastle.crypto.generators.ECKeyPairGenerator;
import org.bouncycastle.crypto.modes.GCMBlockCipher;
import org.bouncycastle.crypto.params.ECDomainParameters;
import org.bouncycastle.crypto.params.ECKeyGenerationParameters;
import org.bouncycastle.crypto.params.ECPublicKeyParameters;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.crypto.params.ParametersWithIV;
import org.bouncycastle.crypto.params.RSAKeyParameters;
import org.bouncycastle.util.Arrays;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *  @brief   class to build up jwe transport encryption
 */
public class JweEncryption {

    private static final Logger LOGGER = LoggerFactory.getLogger(JweEncryption.class);

    /**
     * Set by encrypt or parse; getAlg, getDataToDecrypt, decryptWithkey and toString all
     * dereference it, so one of those two must run first.
     */
    private JoseHeader joseHeader;
    /**
     * Base64url parts of the compact form; encryptedKey is the empty string for ECDH-ES.
     */
    private String encryptedKey;
    private String initializationVector;
    private String cipherText;
    private String authenticationTag;

    /**
     * @brief                                          do the actual encryption
     * @param plaintext                                the data that shall be transfered to server or client
     * @param key_certificate                          key to use for encryption - base key on algorithm selected (ECC vs RSA)
     * @return                                         true on success
     */
    public boolean encrypt(String plaintext, X509Certificate key_certificate) {
        return encrypt(plaintext.getBytes(StandardCharsets.UTF_8), key_certificate);
    }

    public boolean encrypt(byte[] plaintext, X509Certificate key_certificate) {
        try {
            this.joseHeader = new JoseHeader();
            // Content encryption is fixed to A256GCM with a 32-byte key, whatever the recipient
            // key type.
            joseHeader.enc = JoseEnc.A256GCM;
            PublicKey puk = key_certificate.getPublicKey();
            if (puk instanceof ECPublicKey)
                joseHeader.alg = JoseAlg.ECDH_ES;
            else if (puk instanceof RSAPublicKey)
                joseHeader.alg = JoseAlg.RSA_OAEP_256;
            else {
                LOGGER.error("unsupported public key type");
                return false;
            }
            //create content encryption key
            SecureRandom random = new SecureRandom();
            int cek_size = 32; // 256 bit key
            byte[] cek = new byte[cek_size];
            random.nextBytes(cek);
            // The raw IV bytes are kept for the cipher below and stored base64url-encoded for the
            // output.
            byte[] iv = new byte[32];
            random.nextBytes(iv);
            this.initializationVector = JwHelper.base64UrlEncode(iv);
            // protect cek
            if (JoseAlg.RSA_OAEP_256 == joseHeader.alg) {
                // OAEP with SHA-256 matches RSA-OAEP-256; with a 2048-bit modulus one block
                // carries up to 256 - 2*32 - 2 = 190 bytes, so the 32-byte cek is wrapped in a
                // single processBlock call.
                AsymmetricBlockCipher rsaEngine = new OAEPEncoding(new RSAEngine(), new SHA256Digest());
                RSAPublicKey pubKey = (RSAPublicKey) puk;
                // init for encription
                rsaEngine.init(true, new RSAKeyParameters(false, pubKey.getModulus(), pubKey.getPublicExponent()));
                this.encryptedKey = JwHelper.base64UrlEncode(rsaEngine.processBlock(cek, 0, cek_size));
            } else if (JoseAlg.ECDH_ES == joseHeader.alg) {
                // get the curve of the recipient's public key
                ECPublicKey ecp = (ECPublicKey) puk;

                // The curve OID is read from the encoded SubjectPublicKeyInfo. A key without a
                // named-curve OID fails the cast, and an OID that NISTNamedCurves does not know
                // gives null params; both end in the catch and a false result.
                ASN1ObjectIdentifier identifier = (ASN1ObjectIdentifier)
                        SubjectPublicKeyInfo.getInstance(ASN1Sequence.getInstance(ecp.getEncoded())).getAlgorithm().getParameters();
                // The NIST curve name goes into the crv member of the ephemeral key in the header.
                String name = NISTNamedCurves.getName(identifier);
                X9ECParameters params = NISTNamedCurves.getByOID(identifier);
                ECDomainParameters domainParameters = new ECDomainParameters(params.getCurve(), params.getG(), params.getN(), params.getH());

                // generate ephemeral key pair
                ECKeyPairGenerator ecKeyPairGenerator = new ECKeyPairGenerator();
                // The ephemeral pair is generated on the recipient's own curve so that the
                // agreement below is defined.
                ecKeyPairGenerator.init(new ECKeyGenerationParameters(domainParameters, random));
                AsymmetricCipherKeyPair keyPair = ecKeyPairGenerator.generateKeyPair();
                ECPublicKeyParameters ephemeralPublicKey = (ECPublicKeyParameters) keyPair.getPublic();

                // getEncoded on a field element gives fixed-length big-endian bytes, so x and y
                // keep their leading zeros in the epk.
                byte[] x1 = ephemeralPublicKey.getQ().getAffineXCoord().getEncoded();
                byte[] y1 = ephemeralPublicKey.getQ().getAffineYCoord().getEncoded();
                // set ephemeral key in jwe
                joseHeader.epk = new Jwk();
                joseHeader.epk.kty = KeyType.EC;
                joseHeader.epk.ec_crv = name;
                joseHeader.epk.ec_x = JwHelper.base64UrlEncode(x1);
                joseHeader.epk.ec_y = JwHelper.base64UrlEncode(y1);


                // key agreement: ephemeral private key + provided public key
                BigInteger x = ecp.getW().getAffineX();
                BigInteger y = ecp.getW().getAffineY();
                // The recipient point is rebuilt on the BouncyCastle curve from the JCA affine
                // coordinates.
                org.bouncycastle.math.ec.ECPoint q = params.getCurve().createPoint(x, y);
                ECPublicKeyParameters recipientPublicKey = new ECPublicKeyParameters(q, domainParameters);
                BasicAgreement agreement = new ECDHBasicAgreement();

                agreement.init(keyPair.getPrivate());
                // S is the x coordinate of the shared point; setAgrrementData pads it to the
                // 32-byte field used in the derivation input.
                BigInteger S = agreement.calculateAgreement(recipientPublicKey);

                ECDHKeyDerivationData ecdhKeyDerivationData = new ECDHKeyDerivationData();
                ecdhKeyDerivationData.setAgrrementData(S);
                ecdhKeyDerivationData.keyLenBits = 256; // as we need 256 bits for A256GCM
                ecdhKeyDerivationData.EncAlgoId = "A256GCM";
                // derive the key using the header's apu and apv
                ecdhKeyDerivationData.setApu(joseHeader.apu);
                ecdhKeyDerivationData.setApv(joseHeader.apv);
                // With keyLenBits 256 the derivation runs one SHA-256 round, giving exactly 32
                // bytes, which replace the random cek.
                cek = ecdhKeyDerivationData.GetCek();
                // the encrypted key is an empty octet sequence, the derived key is used directly
                this.encryptedKey = ""; //contrary to RSA: 5.5.  "Key Encryption" step.
            } else
                return false;
            // create additional authenticated data
            byte[] aad = this.getAAD();
            // encrypt with AES256/GCM only
            GCMBlockCipher cipher = new GCMBlockCipher(new AESEngine());
            KeyParameter key = new KeyParameter(cek);
            cipher.init(true, new ParametersWithIV(key, iv));
            // The AAD was built after epk was set, so the cached header text includes epk and is
            // the same text toString later writes out.
            cipher.processAADBytes(aad, 0, aad.length);
            // Output size is plaintext length plus the 16-byte tag, e.g. 10 plaintext bytes give
            // 26; doFinal writes the tag after the ciphertext.
            int out_len = cipher.getOutputSize(plaintext.length);
            byte[] tmp = new byte[out_len];
            int tmplen = cipher.processBytes(plaintext, 0, plaintext.length, tmp, 0);
            cipher.doFinal(tmp, tmplen);
            this.authenticationTag = JwHelper.base64UrlEncode(cipher.getMac());
            // Only the bytes before the tag become the ciphertext part; the tag goes into its own
            // part.
            int vallen = out_len - cipher.getMac().length;
            byte[] value = new byte[vallen];
            System.arraycopy(tmp, 0, value, 0, vallen);
            this.cipherText = JwHelper.base64UrlEncode(value);
            return true;
        } catch (Exception ex) {
            LOGGER.error("exception in JweEncryption.encrypt()", ex);
            return false;
        }
    }

    /**
     * @brief                                            get aad part for aes/gcm
     * @return                                           the data
     */
    private byte[] getAAD() {
        // toString() returns the cached header text, so for a parsed message this re-encodes the
        // received header, and for encrypt it fixes the header text used in the output.
        return JwHelper.base64UrlEncode(this.joseHeader.toString()).getBytes(StandardCharsets.US_ASCII);
    }

    /**
     * @brief                                           parse a compact jwe representation
     * @param compact_jwe                               the string to parse
     * @return                                          true on success
     */
    public boolean parse(String compact_jwe) {
        try {
            if ((null == compact_jwe) || (compact_jwe.isEmpty()))
                return false;
            // compact representation looks like: header.encrypted_key.init_vector.ciphertext.auth_tag
            String[] tmps = compact_jwe.split("\\.");
            if (5 != tmps.length)
                return false; // not a jwe
            // The first part is decoded to header JSON, and fromJSON keeps that exact text, so
            // getAAD later reproduces it.
            this.joseHeader = JoseHeader.fromJSON(JwHelper.base64UrlDecodeToString(tmps[0]));
            // extract rest of encrypted data
            this.encryptedKey = tmps[1];
            this.initializationVector = tmps[2];
            this.cipherText = tmps[3];
            this.authenticationTag = tmps[4];
            return true;
        } catch (Exception ex) {
            LOGGER.error("exception in JweEncryption.parse()", ex);
            return false;
        }
    }

    public JoseAlg getAlg() {
        return this.joseHeader.alg;
    }

    /**
     * Only RSA key transport is served; the returned bytes are the wrapped content key, which the
     * caller must unwrap before calling decryptWithkey. For ECDH-ES this returns null.
     */
    public byte[] getDataToDecrypt() {
        if ((JoseAlg.RSA1_5 != this.joseHeader.alg) && (JoseAlg.RSA_OAEP != this.joseHeader.alg) &&
                (JoseAlg.RSA_OAEP_256 != this.joseHeader.alg)) {
            LOGGER.error("jwe algorithm not supported");
            return null; // currently, don't support other algorithms
        }
        return JwHelper.base64UrlDecode(this.encryptedKey);
    }

    /**
     * @brief                                       really do decryption of the compact string
     * @param key                                   the content encryption key
     * @return                                      null on error, data on success
     */
    public byte[] decryptWithkey(byte[] key) {
        try {
            byte[] iv = JwHelper.base64UrlDecode(this.initializationVector);
            byte[] aad = getAAD();
            byte[] text = JwHelper.base64UrlDecode(this.cipherText);
            byte[] auth = JwHelper.base64UrlDecode(this.authenticationTag);
            // Only GCM encodings are handled; any other enc, including null, is logged and falls
            // through to return null.
            if ((JoseEnc.A128GCM == this.joseHeader.enc) || (JoseEnc.A256GCM == this.joseHeader.enc)) {
                // as stated in JWT rfc: keylen given by algorithm, not given.
                if (JoseEnc.A128GCM == this.joseHeader.enc) {
                    // A128GCM uses the first 16 bytes of the supplied key, e.g. a 32-byte key
                    // keeps bytes 0 to 15; a key shorter than 16 bytes throws and the method
                    // returns null.
                    byte[] tmp_key = new byte[16]; // shorten the key
                    System.arraycopy(key, 0, tmp_key, 0, 16);
                    key = tmp_key;
                }
                GCMBlockCipher cipher = new GCMBlockCipher(new AESEngine());
                KeyParameter aes_key = new KeyParameter(key);
                cipher.init(false, new ParametersWithIV(aes_key, iv));
                cipher.processAADBytes(aad, 0, aad.length);
                // BouncyCastle GCM decryption expects the tag right after the ciphertext, so the
                // two parts are joined; getOutputSize then leaves the tag length out of the result
                // size.
                int block_len = text.length + auth.length;
                byte[] block = new byte[block_len];
                System.arraycopy(text, 0, block, 0, text.length);
                System.arraycopy(auth, 0, block, text.length, auth.length);
                int out_len = cipher.getOutputSize(block_len);
                byte[] result = new byte[out_len];
                int tmplen = cipher.processBytes(block, 0, block_len, result, 0);
                // doFinal checks the tag and throws on a mismatch, which the catch turns into
                // null; the comparison below checks the tag once more.
                cipher.doFinal(result, tmplen);
                if (!Arrays.areEqual(cipher.getMac(), auth)) {
                    LOGGER.error("auth tag mismatch");
                    return null;
                }
                return result;
            } else
                LOGGER.error("decryption algorithm not supported");
        } catch (Exception ex) {
            LOGGER.error("exception decryptWithkey", ex);
        }
        return null;
    }

    public String getProtectedHeader() {
        return JwHelper.base64UrlEncode(this.joseHeader.toString());
    }

    @Override
    public String toString() {
        // Joins the five parts in compact order; for ECDH-ES the empty encrypted key gives two
        // adjacent dots.
        return getProtectedHeader() + "." + this.encryptedKey + "." + this.initializationVector + "."
                + this.cipherText + "." + this.authenticationTag;
    }
}
