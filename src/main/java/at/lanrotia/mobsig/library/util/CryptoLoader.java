package at.lanrotia.mobsig.library.util;

import android.content.Context;

import org.bouncycastle.util.encoders.Base64;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Allows to decrypt and encrypt data
 */
public final class CryptoLoader {

    //
    // Attributes
    //

    /* Logger instance */
    private static final Logger LOGGER = LoggerFactory.getLogger(CryptoLoader.class);

    /** The alias for the key */
    public static final String ALIAS = "myKey";

    /**
     * Constructor
     */
    private CryptoLoader() {
    }

    /**
     * Decrypts data with the android keystore (if available) and (optional) with AES.
     * @param encrypted the encrypted data
     * @param aesKey the aes key to decrypt the data
     * @param appCtx the context of the application
     * @return the decrypted data as Base64 string
     */
    public static String decrypt(byte[] encrypted, byte[] aesKey, Context appCtx) {
        // Decryption peels the layers in reverse of encrypt: the keystore layer first, then AES.
        // Swapping the order breaks the round trip. If neither layer applies, the input is
        // returned only Base64-encoded. A null from either step returns null, so callers cannot
        // tell which layer failed.
        byte[] decrypted = encrypted;

        // decrypt with keystore if exists
        if (KeystoreUtil.hasKeyStore(appCtx)) {
            decrypted = KeystoreUtil.decryptWithKeystore(ALIAS, decrypted);
            if (decrypted == null) {
                return null;
            }
        }

        // decrypt with shared key if exists
        if (aesKey != null) {
            // AES is applied only when a key is passed. The same key, or the same absence of one,
            // used in encrypt is needed here.
            decrypted = AESUtil.decryptAES(decrypted, aesKey);
            if (decrypted == null) {
                return null;
            }
        }

        // return as Base64 string
        return Base64.toBase64String(decrypted);
    }

    /**
     * Encrypts data (optional) with AES and with the android keystore (if available).
     * @param data the data to encrypt
     * @param aesKey the aes key to encrypt the data
     * @param appCtx the context of the application
     * @return the encrypted data as Base64 string
     */
    public static String encrypt(byte[] data, byte[] aesKey, Context appCtx) {
        byte[] encrypted = data;

        // encrypt with shared key
        if (aesKey != null) {
            encrypted = AESUtil.encryptAES(encrypted, aesKey);
            if (encrypted == null) {
                return null;
            }
        }

        // encrypt with keystore
        if (KeystoreUtil.hasKeyStore(appCtx)) {
            // If keystore encryption fails, the key under ALIAS is regenerated and encryption is
            // retried exactly once. The retry reuses `encrypted`, which still holds the AES
            // output, so the input to the retry is unchanged.
            byte[] keystoreEncrypted = KeystoreUtil.encryptWithKeystore(ALIAS, encrypted);
            if (keystoreEncrypted == null) {
                LOGGER.error("Can't encrypt whith keystore, try to reinitialize");
                KeystoreUtil.generateMessageKey(appCtx);
                encrypted = KeystoreUtil.encryptWithKeystore(ALIAS, encrypted);
                if (encrypted == null) {
                    LOGGER.error("Reinitializing keystore failed!");
                    return null;
                } else {
                    LOGGER.debug("Reinitialization of keystore successful");
                }
            } else {
                encrypted = keystoreEncrypted;
            }
        }

        // return as Base64 string
        return Base64.toBase64String(encrypted);
    }
}
