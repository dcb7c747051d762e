/*
 * Persists the app's activation, key-management and setup state as static accessors over one
 * Android SharedPreferences file, which getPreferences picks on each call from ThemeUtil.isOegv.
 * Every typed accessor funnels into the private getKey/setKey overloads. Those overloads fall back
 * to the supplied default, or report false, when the context is null or the store throws, so reads
 * do not throw to callers. The stored AES key bypasses those helpers: setAeskeySave encrypts it
 * through AppData before writing, and the two getAeskeySave variants decrypt on read. clear writes
 * the activation-related entries back to their first-run values.
 */
package at.lanrotia.mobsig.library.preferences;

import android.content.Context;
import android.content.SharedPreferences;

import at.lanrotia.mobsig.library.dataClasses.StatisticsData;
import at.lanrotia.mobsig.library.util.CryptoLoader;
import at.lanrotia.mobsig.library.util.ThemeUtil;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Locale;

import org.bouncycastle.util.encoders.Base64;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Has only static members and a private constructor, so no instances exist and all state lives in
 * the preferences file.
 */
public class PreferenceData {

    private static final Logger LOGGER = LoggerFactory.getLogger(PreferenceData.class);

    /**
     * These are two separate files, and whichever one getPreferences picks decides which values
     * are visible, so values written under one ThemeUtil setting are not seen under the other.
     */
    private static final String PREFERENCES_NAME = "preferences";
    private static final String PREFERENCES_NAME_OEGV = "mobsig_preferences";

    private static final String KEY_EID_FLAG = "eidFlag";
    private static final String KEY_SERVER = "server";
    private static final String KEY_API_KEY = "apiKey";
    private static final String KEY_PUSH_ID = "pushId";
    private static final String KEY_FIREBASE_ID = "firebaseId";
    private static final String KEY_FIREBASE_UPDATE_REQUIRED = "firebaseUpdateRequired";
    private static final String KEY_ACTIVATED = "activated";
    /**
     * Holds the AES key only in encrypted Base64 form; setAeskeySave writes it and clear blanks it
     * directly, never through setKey.
     */
    private static final String KEY_AES_KEY = "aeskey";
    private static final String KEY_AGB_ACCEPTED = "agbAcceptedV2";
    private static final String KEY_ROOT_KIT_ACCEPTED = "ROOTKITDETECTED";
    private static final String KEY_PIN_SET = "isPinSet";
    private static final String KEY_APP_TOKEN = "appToken";
    private static final String KEY_SECOND_FACTOR_KEY_SEND_TO_SERVER = "secondFactorKeySend";
    private static final String KEY_SECOND_FACTOR_KEY_CSR = "secondFactorKeyCSR";
    private static final String KEY_SECOND_FACTOR_KEY_BIOMETRIC = "secondFactorKeyBiometric";
    private static final String KEY_SECOND_FACTOR_KEY_DEVICEPIN = "secondFactorKeyDevicePin";
    private static final String KEY_NEED_KEY_UPGRADE = "NEEDKEYUPGRADE";
    private static final String KEY_MESSAGE_SIGNING_KEY_GENERATED = "messageSigningKeyGenerated";
    private static final String KEY_MESSAGE_SIGNING_KEY_SEND_TO_SERVER = "messageSigningKeySend";
    private static final String KEY_KEYSTORE_INITIALIZED = "keystoreInitialized";

    private static final String KEY_LAST_PHONE_NUMBER = "LastPhoneNumber";

    /**
     * Holds the Base64 text of the 8 random bytes made by initSalt.
     */
    private static final String KEY_SEED = "seed";
    private static final String KEY_ITERATIONS = "iterations";
    private static final String KEY_FIRST_RUN = "firstRun";
    private static final String KEY_TEST_MODE = "testMode";



    private PreferenceData() {
    }

    /**
     * Writes first-run values key by key instead of erasing the file, so entries not listed here
     * survive: the terms and root-detection acceptance, salt, iterations, API key, test mode,
     * keystore flag and the biometric and device-PIN choices. The AES key is blanked to an empty
     * string, which both getAeskeySave variants treat as no key, so they answer null.
     */
    public static void clear(Context context) {
        LOGGER.warn("DELETE ALL PREFERENCEDATA");
        setFirstRun(context, true);
        setPinSet(context, false);

        setHasMessageSigningKey(context, false);
        setHasMessageSigningKeySendToServer(context, false);
        setSecondFactorSigningKeyCSR(context, "");

        setAppToken(context, "");
        setLastPhoneNumber(context, "");
        setServer(context, "");
        setActivated(context, false);
        setPushId(context, "");
        setFirebaseId(context, "");
        setFirebaseUpdateRequired(context, false);
        setEidFlag(context, false);

        // The AES key entry is written through an editor here because it has no setKey-based
        // setter; the empty value makes the getAeskeySave checks fail.
        SharedPreferences sharedPreferences = getPreferences(context);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString(KEY_AES_KEY, "");
                editor.apply();
            }
        }
        StatisticsData.clear(context);
    }

    public static void setEidFlag(Context context, boolean isEcardFlow) {
        setKey(context, KEY_EID_FLAG, isEcardFlow);
    }

    public static boolean hasEidFlag(Context context) {
        return getKey(context, KEY_EID_FLAG, false);
    }

    // Activated
    public static void setActivated(Context context, boolean activated) {
        setKey(context, KEY_ACTIVATED, activated);
    }

    public static boolean isActivated(Context context) {
        return getKey(context, KEY_ACTIVATED, false);
    }

    public static void setAgbAccepted(Context context) {
        setKey(context, KEY_AGB_ACCEPTED, true);
    }

    public static boolean hasAgbAccepted(Context context) {
        return getKey(context, KEY_AGB_ACCEPTED, false);
    }

    public static void setRootKitDetectionAccepted(Context context) {
        setKey(context, KEY_ROOT_KIT_ACCEPTED, true);
    }

    public static boolean GetRootKitDetectionAccepted(Context context) {
        return getKey(context, KEY_ROOT_KIT_ACCEPTED, false);
    }

    // message signing key
    public static boolean hasMessageSigningKey(Context context) {
        return getKey(context, KEY_MESSAGE_SIGNING_KEY_GENERATED, false);
    }

    public static void setHasMessageSigningKey(Context context, boolean activated) {
        setKey(context, KEY_MESSAGE_SIGNING_KEY_GENERATED, activated);
    }

    public static boolean hasMessageSigningKeySendToServer(Context context) {
        return getKey(context, KEY_MESSAGE_SIGNING_KEY_SEND_TO_SERVER, false);
    }

    public static void setHasMessageSigningKeySendToServer(Context context, boolean activated) {
        setKey(context, KEY_MESSAGE_SIGNING_KEY_SEND_TO_SERVER, activated);
    }


    // secondFactorKey
    public static String getSecondFactorSigningKeyCSR(Context context) {
        return getKey(context, KEY_SECOND_FACTOR_KEY_CSR, "");
    }

    public static void setSecondFactorSigningKeyCSR(Context context, String csr) {
        setKey(context, KEY_SECOND_FACTOR_KEY_CSR, csr);
    }

    /**
     * Defaults to true when never set, unlike the device-PIN flag below, which defaults to false.
     */
    public static Boolean getSecondFactorSigningKeyBiometric(Context context) {
        return getKey(context, KEY_SECOND_FACTOR_KEY_BIOMETRIC, true);
    }

    /**
     * enabled is unboxed to boolean on the way to setKey, so it must not be null.
     */
    public static void setSecondFactorSigningKeyBiometric(Context context, Boolean enabled) {
        setKey(context, KEY_SECOND_FACTOR_KEY_BIOMETRIC, enabled);
    }

    public static Boolean getSecondFactorSigningKeyDevicePin(Context context) {
        return getKey(context, KEY_SECOND_FACTOR_KEY_DEVICEPIN, false);
    }

    public static void setSecondFactorSigningKeyDevicePin(Context context, Boolean enabled) {
        setKey(context, KEY_SECOND_FACTOR_KEY_DEVICEPIN, enabled);
    }

    // NeedUpgrade
    public static Boolean getNeedKeyUpgrade(Context context) {
        return getKey(context, KEY_NEED_KEY_UPGRADE, false);
    }

    public static void setNeedKeyUpgrade(Context context, Boolean keyupgrade) {
        setKey(context, KEY_NEED_KEY_UPGRADE, keyupgrade);
    }


    // First Run
    public static boolean isFirstRun(Context context) {
        // Defaults to true, so both a fresh install and the state after clear read as first run.
        return getKey(context, KEY_FIRST_RUN, true);
    }

    public static void setFirstRun(Context context, boolean isFirstRun) {
        setKey(context, KEY_FIRST_RUN, isFirstRun);
    }




    /**
     * Replaces any earlier salt with 8 fresh bytes from SecureRandom, stored as 12 Base64
     * characters; a second call makes getSalt return different bytes.
     */
    public static void initSalt(Context context) {
        byte[] salt = new byte[8];
        SecureRandom random = new SecureRandom();
        random.nextBytes(salt);
        setKey(context, KEY_SEED, Base64.toBase64String(salt));
    }

    /**
     * Decodes the stored Base64 seed; any decoding exception is swallowed and yields null, so
     * callers must handle null.
     */
    public static byte[] getSalt(Context context) {
        byte[] dec = null;
        try {
            dec = Base64.decode(getKey(context, KEY_SEED , ""));
        } catch (Exception e) {
        }
        return dec;
    }

    public static void setIterations(Context context, int iterationCount) {
        setKey(context, KEY_ITERATIONS, iterationCount);
    }

    public static int getIterations(Context context) {
        // Returns 25000 until setIterations stores a value.
        return getKey(context, KEY_ITERATIONS , 25000);
    }

    public static boolean isPinSet(Context context) {
        return getKey(context, KEY_PIN_SET, false);
    }

    public static String getAppToken(Context context) {
        return getKey(context, KEY_APP_TOKEN , "");
    }

    public static void setAppToken(Context context, String token) {
        setKey(context, KEY_APP_TOKEN, token);
    }

    public static void setPinSet(Context context, boolean isSet) {
        setKey(context, KEY_PIN_SET, isSet);
    }

    /**
     * Decodes the stored Base64 and hands the raw bytes and the caller's IV to
     * CryptoLoader.decrypt; when no key is stored it logs an error and returns null. Unlike
     * getKey, it reads the file directly and needs a non-null context.
     */
    public static String getAeskeySave(Context context, byte[] iv) {
        String returnString;

        SharedPreferences sharedPreferences = getPreferences(context);
        String encryptedKeyB64 = sharedPreferences.getString(KEY_AES_KEY, "");
        if (encryptedKeyB64 != null && !encryptedKeyB64.isEmpty()) {
            byte[] encryptedKey = Base64.decode(encryptedKeyB64);
            returnString = CryptoLoader.decrypt(encryptedKey, iv, context);
        } else {
            LOGGER.error("Key is null or empty, can't decrypt");
            returnString = null;
        }
        return returnString;
    }

    /**
     * Passes the stored Base64 text unchanged to AppData.getInstance().decrypt, the counterpart of
     * the encrypt call in setAeskeySave; a missing or empty entry returns null with only a debug
     * log.
     */
    public static String getAeskeySave(Context context) {
        String returnString;
        SharedPreferences sharedPreferences = getPreferences(context);
        String encryptedKeyB64 = sharedPreferences.getString(KEY_AES_KEY, "");
        if (encryptedKeyB64 != null && !encryptedKeyB64.isEmpty()) {
            returnString = AppData.getInstance().decrypt(context, encryptedKeyB64);
        } else {
            LOGGER.debug("Key is null or empty");
            returnString = null;
        }
        return returnString;
    }

    /**
     * Returns true only when the key was encrypted and queued for writing. With checkdamages set,
     * a plain key equal to the stored one is refused: it is logged as needing a new activation and
     * false is returned. Without checkdamages the key is overwritten whenever encryption succeeds.
     * Example: the stored key decrypts to "abc"; calling with "abc" and true gives false and
     * leaves storage unchanged, while "abd" is stored.
     */
    public static boolean setAeskeySave(Context context, String plain, boolean checkdamages) {
        boolean result = false;

        boolean hasSameKeyFromServer = false;
        if (checkdamages) {
            // Any failure to read or decrypt the current key leaves hasSameKeyFromServer false, so
            // the new key is written.
            try {
                String availableKey = getAeskeySave(context);
                if (availableKey != null) {
                    hasSameKeyFromServer = (plain.equals(availableKey));

                }
            } catch (Exception e) {
                // unreadable stored key counts as a different key
            }
        }


        // keystoreDamaged takes the value of hasSameKeyFromServer, and either one leads to the
        // same refusal below.
        boolean keystoreDamaged = false;
        if (checkdamages) {
            if (hasSameKeyFromServer) {
                keystoreDamaged = true;
            }
        }

        if (checkdamages && (hasSameKeyFromServer || keystoreDamaged)) {
            LOGGER.error("Received the same key from server. New activation required");
        } else {
            // Encryption happens before the editor opens, so a null or empty result leaves the
            // previously stored key in place.
            String encryptedKeyB64 = AppData.getInstance().encrypt(context, plain);
            if (encryptedKeyB64 != null && !encryptedKeyB64.isEmpty()) {
                SharedPreferences sharedPreferences = getPreferences(context);
                SharedPreferences.Editor editor = sharedPreferences.edit();
                editor.putString(KEY_AES_KEY, encryptedKeyB64);
                // apply updates the in-memory preferences at once and writes to disk in the
                // background, so true does not mean the value is on disk yet.
                editor.apply();

                logReceivedKeyWithId(plain);

                result = true;
            } else {
                LOGGER.error("FATAL ERROR - Can't encrypt key");
            }
        }


        return result;
    }

    /**
     * Logs a SHA-256 fingerprint of the Base64-decoded key instead of the key itself. If plainKey
     * is not valid Base64 or SHA-256 is unavailable, the catch logs the store without an id, and
     * nothing is thrown to setAeskeySave.
     */
    private static void logReceivedKeyWithId(String plainKey) {
        try {

            Base64.decode(plainKey);

            byte[] decodedKey = Base64.decode(plainKey);
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            digest.update(decodedKey);
            byte[] sha256Hash = digest.digest();

            // Signum 1 makes the hash read as a positive number, so no minus sign appears in the
            // hex.
            BigInteger number = new BigInteger(1, sha256Hash);

            // Convert message digest into hex value
            StringBuilder hexString = new StringBuilder(String.format(Locale.GERMAN, "%064x", number));

            LOGGER.debug("Stored new key with id " + hexString);
        } catch (Exception ex) {
            LOGGER.debug("Unable to get Key ID");
            LOGGER.debug("Stored new key");
        }
    }

    public static void setKeystoreInitialized(Context context) {
        setKey(context, KEY_KEYSTORE_INITIALIZED, true);
    }

    public static void setKeystoreUninitialized(Context context) {
        setKey(context, KEY_KEYSTORE_INITIALIZED, false);
    }

    public static boolean isKeystoreInitialized(Context context) {
        return getKey(context, KEY_KEYSTORE_INITIALIZED, false);
    }

    /**
     * Returns null for a null context. Otherwise it opens mobsig_preferences when
     * ThemeUtil.isOegv(context) is true and preferences when it is false, both in MODE_PRIVATE.
     * The choice is made on every call, so all accessors follow the current ThemeUtil answer.
     */
    private static SharedPreferences getPreferences(Context context) {
        SharedPreferences sharedPreferences = null;
        if (context != null) {
            if (ThemeUtil.isOegv(context)) {
                sharedPreferences = context.getSharedPreferences(PREFERENCES_NAME_OEGV, Context.MODE_PRIVATE);
            } else {
                sharedPreferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
            }
        }
        return sharedPreferences;
    }

    // LastPhoneNumber
    public static String getLastPhoneNumber(Context context) {
        return getKey(context, KEY_LAST_PHONE_NUMBER, "");
    }

    public static void setLastPhoneNumber(Context context, String phonenumber) {
        setKey(context, KEY_LAST_PHONE_NUMBER, phonenumber);
    }

    // Server
    public static String getServer(Context context) {
        return getKey(context, KEY_SERVER, "");
    }

    public static void setServer(Context context, String server) {
        setKey(context, KEY_SERVER, server);
    }

    // API-Key
    public static String getApiKey(Context context) {
        return getKey(context, KEY_API_KEY, "");
    }

    public static void setApiKey(Context context, String apiKey) {
        setKey(context, KEY_API_KEY, apiKey);
    }

    // PushId
    public static String getPushId(Context context) {
        return getKey(context, KEY_PUSH_ID, "");
    }

    public static void setPushId(Context context, String pushId) {
        setKey(context, KEY_PUSH_ID, pushId);
    }

    // FirebaseId
    public static String getFirebaseId(Context context) {
        return getKey(context, KEY_FIREBASE_ID, "");
    }

    public static void setFirebaseId(Context context, String firebaseId) {
        setKey(context, KEY_FIREBASE_ID, firebaseId);
    }

    public static boolean getFirebaseUpdateRequired(Context context) {
        return getKey(context, KEY_FIREBASE_UPDATE_REQUIRED, false);
    }

    public static void setFirebaseUpdateRequired(Context context, boolean required) {
        setKey(context, KEY_FIREBASE_UPDATE_REQUIRED, required);
    }

    // Basic operations
    private static String getKey(Context context, String key, String defaultValue) {
        String returnString = defaultValue;
        if (context != null) {
            try {
                SharedPreferences sharedPreferences = getPreferences(context);
                if (sharedPreferences != null) {
                    returnString = sharedPreferences.getString(key, defaultValue);
                }
            } catch (Exception e) {
            }
        }
        return returnString;
    }

    /**
     * Uses the same fallback rules as the String variant, so a key stored with another type reads
     * as defaultValue.
     */
    private static boolean getKey(Context context, String key, boolean defaultValue) {
        boolean returnBoolean = defaultValue;
        if (context != null) {
            try {
                SharedPreferences sharedPreferences = getPreferences(context);
                if (sharedPreferences != null) {
                    returnBoolean = sharedPreferences.getBoolean(key, defaultValue);
                }
            } catch (Exception e) {
            }
        }
        return returnBoolean;
    }

    /**
     * Only KEY_ITERATIONS is read through this int variant, by getIterations.
     */
    private static int getKey(Context context, String key, int defaultValue) {
        int returnInt = defaultValue;
        if (context != null) {
            try {
                SharedPreferences sharedPreferences = getPreferences(context);
                if (sharedPreferences != null) {
                    returnInt = sharedPreferences.getInt(key, defaultValue);
                }
            } catch (Exception e) {
            }
        }
        return returnInt;
    }

    /**
     * Returns true once the edit is queued with apply, and false for a null context or file or
     * when editing throws. Every caller in this class ignores the result.
     */
    private static boolean setKey(Context context, String key, String value) {
        boolean success = false;
        if (context != null) {
            try {
                SharedPreferences sharedPreferences = getPreferences(context);
                if (sharedPreferences != null) {
                    SharedPreferences.Editor editor = sharedPreferences.edit();
                    if (editor != null) {
                        editor.putString(key, value);
                        editor.apply();
                        success = true;
                    }
                }
            } catch (Exception e) {
            }
        }
        return success;
    }

    private static boolean setKey(Context context, String key, boolean value) {
        boolean success = false;
        if (context != null) {
            try {
                SharedPreferences sharedPreferences = getPreferences(context);
                if (sharedPreferences != null) {
                    SharedPreferences.Editor editor = sharedPreferences.edit();
                    if (editor != null) {
                        editor.putBoolean(key, value);
                        editor.apply();
                        success = true;
                    }
                }
            } catch (Exception e) {
            }
        }
        return success;
    }

    private static boolean setKey(Context context, String key, int value) {
        boolean success = false;
        if (context != null) {
            try {
                SharedPreferences sharedPreferences = getPreferences(context);
                if (sharedPreferences != null) {
                    SharedPreferences.Editor editor = sharedPreferences.edit();
                    if (editor != null) {
                        editor.putInt(key, value);
                        editor.apply();
                        success = true;
                    }
                }
            } catch (Exception e) {
            }
        }
        return success;
    }

    /**
     * clear does not reset test mode, so it outlives a reset.
     */
    public static boolean getTestMode(Context context) {
        return getKey(context, KEY_TEST_MODE, false);
    }

    public static void setTestMode(Context context, boolean isTestmode) {
        setKey(context, KEY_TEST_MODE, isTestmode);
    }
}
