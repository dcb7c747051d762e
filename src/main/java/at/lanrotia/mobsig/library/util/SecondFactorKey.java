/*
 * Manages up to two second-factor key pairs held under two fixed aliases, handing every storage
 * operation to KeystoreUtil. Lookups prefer alias 1 and fall back to alias 2. Generation writes to
 * alias 2 only when alias 1 is taken and old keys are being kept.
 */
package at.lanrotia.mobsig.library.util;

import android.content.Context;

import at.lanrotia.mobsig.library.dataClasses.SecondFactorKeyGenerationData;
import at.lanrotia.mobsig.library.used.KeyStoreServiceException;

import java.security.PrivateKey;

/**
 * ---------------------------------------------------------------------------
 * Wrapper for android intern keystore
 * ---------------------------------------------------------------------------
 */
public final class SecondFactorKey {
    public static final String SECOND_FACTOR_KEY_1 = "SecondFactorKey";
    public static final String SECOND_FACTOR_KEY_2 = "SecondFactorKey2";

    /**
     * tells if a key exists
     *
     * @return true - key already exists in mobilesignature
     */
    public static boolean hasKey() {
        return hasKey1() || hasKey2();
    }

    /**
     * tells if key SECOND_FACTOR_KEY_1 exists
     *
     * @return true - key already exists in mobilesignature
     */
    public static boolean hasKey1() {
        return KeystoreUtil.hasKeyForAlias(SECOND_FACTOR_KEY_1);
    }

    /**
     * tells if key SECOND_FACTOR_KEY_2 exists
     *
     * @return true - key already exists in mobilesignature
     */
    public static boolean hasKey2() {
        return KeystoreUtil.hasKeyForAlias(SECOND_FACTOR_KEY_2);
    }

    /**
     * Type of the preferred key. RSA is returned when neither alias holds a key, so this result
     * alone does not show whether a key exists.
     */
    public static KeyType getKeyType() {
        if (hasKey1()) {
            return getKeyType1();
        } else if (hasKey2()) {
            return getKeyType2();
        } else {
            return KeyType.RSA;
        }
    }

    public static KeyType getKeyType1() {
        return KeystoreUtil.getKeyType(SECOND_FACTOR_KEY_1);
    }

    public static KeyType getKeyType2() {
        return KeystoreUtil.getKeyType(SECOND_FACTOR_KEY_2);
    }

    public static void deleteKey() {
        deleteKey1();
        deleteKey2();
    }

    /**
     * Only 1 and 2 are acted on; any other number deletes nothing.
     */
    public static void deleteKey(int keyNumber) {
        if (1 == keyNumber) {
            deleteKey1();
        } else if (2 == keyNumber) {
            deleteKey2();
        }
    }

    public static void deleteKey1() {
        KeystoreUtil.deleteKeyPair(SECOND_FACTOR_KEY_1);
    }

    public static void deleteKey2() {
        KeystoreUtil.deleteKeyPair(SECOND_FACTOR_KEY_2);
    }

    /**
     * Creates a key pair and reports in generatedNumber which alias received it. With
     * deleteOldKey, both aliases are cleared and alias 1 is used; otherwise alias 2 is used when
     * alias 1 is occupied, else alias 1. Example: only alias 2 exists and deleteOldKey is false,
     * so the new pair goes to alias 1 with generatedNumber 1. Returns null when KeystoreUtil
     * yields no key pair.
     */
    public static SecondFactorKeyGenerationData generateKeypair(final Context context,
                                                                final boolean userAuthBiometric,
                                                                final boolean userAuthDevicePin,
                                                                final boolean deleteOldKey,
                                                                final boolean forceTimeBased)
            throws KeyStoreServiceException {
        final SecondFactorKeyGenerationData result = new SecondFactorKeyGenerationData();
        result.generatedNumber = 1;
        String keyName = SECOND_FACTOR_KEY_1;
        if (deleteOldKey) {
            deleteKey();
        } else if (hasKey1()) {
            keyName = SECOND_FACTOR_KEY_2;
            result.generatedNumber = 2;
        }

        // RSA or ECDSA
        result.keyPair = KeystoreUtil.generateKeyPairRsaOrEcdsa(keyName, context,
                userAuthBiometric, userAuthDevicePin, true, false, forceTimeBased);

        if (result.keyPair == null) {
            return null;
        }

        return result;
    }

    /**
     * Private key of alias 1 if present, else of alias 2, else null.
     */
    public static PrivateKey getPrivateKey() {
        if (hasKey1()) {
            return getPrivateKey1();
        } else if (hasKey2()) {
            return getPrivateKey2();
        } else {
            return null;
        }
    }

    public static PrivateKey getPrivateKey1() {
        return KeystoreUtil.getPrivateKey(SECOND_FACTOR_KEY_1);
    }

    public static PrivateKey getPrivateKey2() {
        return KeystoreUtil.getPrivateKey(SECOND_FACTOR_KEY_2);
    }
}
