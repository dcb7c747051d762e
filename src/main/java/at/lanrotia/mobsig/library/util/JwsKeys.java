/*
 * Manages one key pair stored under a fixed keystore alias. It hands existence checks, type
 * lookup, deletion, generation, signing and public-key access to KeystoreUtil.
 */
package at.lanrotia.mobsig.library.util;

import android.content.Context;

import java.security.KeyPair;
import java.security.PublicKey;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JwsKeys
{
    private final static Logger LOGGER = LoggerFactory.getLogger(JwsKeys.class);


    /**
     * Every method passes this alias, so all of them act on the same stored key pair.
     */
    public static final String JSON_HSA_SIGNATURE_KEY = "JsonHsaSignatureKey";

    public static boolean hasHsaKey()
    {
        return KeystoreUtil.hasKeyForAlias(JSON_HSA_SIGNATURE_KEY);
    }

    public static KeyType getHsaKeyType()
    {
        return KeystoreUtil.getKeyType(JSON_HSA_SIGNATURE_KEY);
    }

    public static void deleteHsaKey()
    {
        KeystoreUtil.deleteKeyPair(JSON_HSA_SIGNATURE_KEY);
    }

    /**
     * Returns true only when KeystoreUtil returns a key pair; an exception is logged and reported
     * as false. The flags, as labelled, set no EC preference, no user authentication, hardware
     * storage where possible, no auto-accept and no fingerprint authentication.
     */
    public static boolean generateHsaKeypair(Context context)
    {
        KeyPair keyPair = null;
        try
        {
            keyPair = KeystoreUtil.generateKeyPairRsaOrEcdsa(JSON_HSA_SIGNATURE_KEY, context,
                    false, //ecPref
                    false, //requireUserAuth
                    true, //storeInHardwareIfPossible
                    false, //allowAutoAccept
                    false); //authByFingerprint
        }
        catch (Exception ex)
        {
            LOGGER.error("generateHsaKeypair: error", ex);
        }

        return keyPair != null;
    }

    public static byte[] signWithHsaKey(byte[] data)
    {
        return KeystoreUtil.signWithKey(JSON_HSA_SIGNATURE_KEY, data);
    }

    public static PublicKey getHsaPublicKey()
    {
        return KeystoreUtil.getPublicKey(JSON_HSA_SIGNATURE_KEY);
    }

}
