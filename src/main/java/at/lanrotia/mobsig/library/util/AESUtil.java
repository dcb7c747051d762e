/*
 * Wraps Bouncy Castle AES in two modes: GCM with a caller-supplied IV, and a bare block mode run
 * through BufferedBlockCipher with no IV and no padding. Each public method builds a fresh cipher
 * and passes it to a cipherData helper, which sizes the output with getOutputSize and then runs
 * processBytes and doFinal. An InvalidCipherTextException is logged and turned into a null return.
 * The String decrypt overloads Base64-decode their inputs first and return trimmed UTF-8 text.
 */
package at.lanrotia.mobsig.library.util;

import java.nio.charset.Charset;

import org.bouncycastle.crypto.BufferedBlockCipher;
import org.bouncycastle.crypto.InvalidCipherTextException;
import org.bouncycastle.crypto.engines.AESEngine;
import org.bouncycastle.crypto.modes.GCMBlockCipher;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.crypto.params.ParametersWithIV;
import org.bouncycastle.util.encoders.Base64;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AESUtil {

    private static final Logger LOGGER = LoggerFactory.getLogger(AESUtil.class);

    private AESUtil() {
    }

    /**
     * GCM sizes the output exactly, so the array needs no trimming. Encrypting 32 bytes gives 48
     * (doFinal appends a 16-byte tag), and decrypting those 48 gives 32. doFinal writes its bytes
     * after those processBytes already produced, and when decrypting it checks the tag.
     */
    private static byte[] cipherData(GCMBlockCipher cipher, byte[] data) throws InvalidCipherTextException {
        byte[] result = new byte[cipher.getOutputSize(data.length)];
        int outputLength = cipher.processBytes(data, 0, data.length, result, 0);
        cipher.doFinal(result, outputLength);
        return result;
    }

    /**
     * A new cipher per call keeps no state between calls. A wrong key, a wrong IV or altered
     * ciphertext fails the tag check in doFinal with InvalidCipherTextException. The key must be
     * 16, 24 or 32 bytes for AESEngine to accept it.
     */
    private static byte[] decrypt(byte[] data,byte[] key, byte[] iv) throws InvalidCipherTextException {
        GCMBlockCipher cipher = new GCMBlockCipher(new AESEngine());
        cipher.init(false, new ParametersWithIV(new KeyParameter(key), iv));
        return cipherData(cipher, data);
    }

    private static byte[] encrypt(byte[] data, byte[] key, byte[] iv) throws InvalidCipherTextException {
        GCMBlockCipher cipher = new GCMBlockCipher(new AESEngine());
        cipher.init(true, new ParametersWithIV(new KeyParameter(key), iv));
        return cipherData(cipher, data);
    }

    /**
     * Returns null instead of throwing when the GCM tag check fails, so callers must test the
     * result for null.
     */
    public static byte[] decryptAES(byte[] data, byte[] key, byte[] iv) {
        byte[] decryptedData = null;
        try {
            decryptedData = decrypt(data, key, iv);
        } catch (InvalidCipherTextException e) {
            LOGGER.error("exception while decrypting ", e);
        }
        return decryptedData;
    }
    /**
     * The key and ciphertext arrive as Base64 while the IV is raw bytes. trim() strips leading and
     * trailing whitespace and control characters from the decoded text, so such characters at
     * either end of the plaintext are lost.
     */
    public static String decryptAES(String inputB64, String keyB64, byte[] iv) {
        byte[] key = Base64.decode(keyB64);
        byte[] inputByte = Base64.decode(inputB64);
        byte[] decryptedData = decryptAES(inputByte, key, iv);
        if (decryptedData == null) {
            return null;
        }
        return new String(decryptedData, Charset.forName("UTF-8")).trim();
    }
    
    public static String decryptAES(String inputB64, String keyB64, String ivB64) {
        return decryptAES(inputB64, keyB64, Base64.decode(ivB64));
    }

    /**
     * Output is the ciphertext followed by the 16-byte tag. Returns null if doFinal raises
     * InvalidCipherTextException.
     */
    public static byte[] encryptAES(byte[] data, byte[] key, byte[] iv) {
        byte[] encryptedData = null;
        try {
            encryptedData = encrypt(data, key, iv);
        } catch (InvalidCipherTextException e) {
            LOGGER.error("exception while encrypting ", e);
            return null;
        }
        return encryptedData;
    }
    
    /**
     * Runs AES with no IV and no padding, so each 16-byte block is enciphered on its own. The data
     * length must be a multiple of 16: for example, 32 bytes in gives 32 bytes out, while 20 bytes
     * makes doFinal throw a runtime DataLengthException that reaches the caller.
     */
    public static byte[] encryptAES(byte[] data, byte[] key) {
        byte[] encryptedData = null;
        BufferedBlockCipher cipher = null;
        try {
            cipher = new BufferedBlockCipher(new AESEngine());
            cipher.init(true, new KeyParameter(key));
            encryptedData = cipherData(cipher, data);
        } catch (InvalidCipherTextException e) {
            LOGGER.error("exception while encrypting ", e);
        }
        return encryptedData;
    }

    /**
     * Inverse of the two-argument encryptAES: same key, no IV, and input length a multiple of 16.
     */
    public static byte[] decryptAES(byte[] data, byte[] key) {
        byte[] decryptedData = null;
        BufferedBlockCipher decipher = null;
        try {
            decipher = new BufferedBlockCipher(new AESEngine());
            decipher.init(false, new KeyParameter(key));
            decryptedData = cipherData(decipher, data);
        } catch (InvalidCipherTextException e) {
            LOGGER.error("exception while encrypting ", e);
        }
        return decryptedData;
    }

    /**
     * For the unpadded block cipher, getOutputSize is the input length plus any buffered bytes,
     * which equals the input length when the input is block-aligned.
     */
    private static byte[] cipherData(BufferedBlockCipher cipher, byte[] data) throws InvalidCipherTextException {
        byte[] result = new byte[cipher.getOutputSize(data.length)];
        int outputLength = cipher.processBytes(data, 0, data.length, result, 0);
        cipher.doFinal(result, outputLength);
        return result;
    }
}
