/*
 * Static checks and settings launchers for the device's lock screen and strong biometrics. They
 * decide whether the app can work on this device and send the user to the system screens that
 * supply what is missing. Each biometric check starts with PreferenceData's test mode, which
 * returns a positive answer before any system service is queried. hasBiometrics also requires a
 * secure keyguard through deviceSecure before it asks BiometricManager, and canAppRunOnThisDevice
 * combines the API-level helpers at the end with hardwareSupportsBiometric. Failures from system
 * calls are logged and turned into false, 0 or BIOMETRIC_STATUS_UNKNOWN instead of being thrown.
 */
package at.lanrotia.mobsig.library.util;

import android.app.KeyguardManager;
import android.app.admin.DevicePolicyManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.provider.Settings;

import androidx.biometric.BiometricManager;

import at.lanrotia.mobsig.library.preferences.PreferenceData;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DeviceSecurityUtil {

    private static final Logger LOGGER = LoggerFactory.getLogger(DeviceSecurityUtil.class);

    /**
     * Returns true only when BiometricManager reports BIOMETRIC_SUCCESS for BIOMETRIC_STRONG on a
     * device whose keyguard is secure, or whenever test mode is on. logThis only silences the
     * per-result messages in the switch; the test-mode, insecure-device and exception messages are
     * logged regardless.
     */
    public static boolean hasBiometrics(Context context, boolean logThis) {
        boolean success = true;                                             // default return value
        if(PreferenceData.getTestMode(context)) {
            LOGGER.warn("sl20possible - TestMode enabled - no check, return true");
            return true;
        }
        // A device whose keyguard reports no secure lock, or whose check throws, is rejected
        // before BiometricManager is queried.
        if(!deviceSecure(context)) {
            LOGGER.warn("sl20possible - device not secure");
            return false;
        }
        try{
            BiometricManager biometricManager = BiometricManager.from(context);
            int canAuth = biometricManager.canAuthenticate(BiometricManager.Authenticators.BIOMETRIC_STRONG);
            // Every listed error code and any unlisted value map to false, and only
            // BIOMETRIC_SUCCESS sets true, so the initial value above is never the one returned.
            switch(canAuth) {
                case BiometricManager.BIOMETRIC_ERROR_HW_UNAVAILABLE:
                    if(logThis) {
                        LOGGER.warn("BIOMETRIC_ERROR_HW_UNAVAILABLE");
                    }
                    success = false;
                    break;
                case BiometricManager.BIOMETRIC_ERROR_NO_HARDWARE:
                    if(logThis) {
                        LOGGER.warn("BIOMETRIC_ERROR_NO_HARDWARE");
                    }
                    success = false;
                    break;
                case BiometricManager.BIOMETRIC_ERROR_NONE_ENROLLED:
                    if(logThis) {
                        LOGGER.warn("BIOMETRIC_ERROR_NONE_ENROLLED");
                    }
                    success = false;
                    break;
                case BiometricManager.BIOMETRIC_ERROR_SECURITY_UPDATE_REQUIRED:
                    if(logThis) {
                        LOGGER.warn("BIOMETRIC_ERROR_SECURITY_UPDATE_REQUIRED");
                    }
                    success = false;
                    break;
                case BiometricManager.BIOMETRIC_ERROR_UNSUPPORTED:
                    if(logThis) {
                        LOGGER.warn("BIOMETRIC_ERROR_UNSUPPORTED");
                    }
                    success = false;
                    break;
                case BiometricManager.BIOMETRIC_STATUS_UNKNOWN:
                    if(logThis) {
                        LOGGER.warn("BIOMETRIC_STATUS_UNKNOWN");
                    }
                    success = false;
                    break;
                case BiometricManager.BIOMETRIC_SUCCESS:
                    if(logThis) {
                        LOGGER.debug("BIOMETRIC_SUCCESS - Hardware should allow SL2.0");
                    }
                    success = true;         // just to be explicit . it's true . promise
                    break;
                default:
                    if(logThis) {
                        LOGGER.error("BiometricManager canAuthenticate returns something weird: " + canAuth);
                    }
                    success = false;
            }
        }catch(Exception ex){
            LOGGER.error("Checking for SL 2.0 throws exception", ex);
            success = false;
        }
        return success;
    }

    /*
        Returns the BiometricManager result for strong biometrics,
        BIOMETRIC_SUCCESS in test mode and BIOMETRIC_STATUS_UNKNOWN on error.
     */
    public static int canAuthenticate(Context context) {
        if(PreferenceData.getTestMode(context)) {
            LOGGER.warn("canAuthenticate - TestMode enabled - no check, return true");
            return BiometricManager.BIOMETRIC_SUCCESS;
        }
        try {
            BiometricManager biometricManager = BiometricManager.from(context);
            // Unlike hasBiometrics, no keyguard check is made here, so the raw status code goes to
            // the caller to interpret.
            return biometricManager.canAuthenticate(BiometricManager.Authenticators.BIOMETRIC_STRONG);
        } catch(Exception ex) {
            LOGGER.error("canAuthenticate throws exception", ex);
            return BiometricManager.BIOMETRIC_STATUS_UNKNOWN;
        }
    }

    /**
     * Answers whether the hardware could do strong biometrics at all, not whether it is usable
     * now. Only NO_HARDWARE and UNSUPPORTED give false, so NONE_ENROLLED, HW_UNAVAILABLE,
     * SECURITY_UPDATE_REQUIRED and the STATUS_UNKNOWN returned after an exception all give true.
     * For example, a phone with a fingerprint sensor but nothing enrolled passes here but fails
     * hasBiometrics.
     */
    public static boolean hardwareSupportsBiometric(Context context) {
        if(PreferenceData.getTestMode(context)) {
            LOGGER.warn("hardwareSupportsBiometric - TestMode enabled - no check, return true");
            return true;
        }
        int canAuth = canAuthenticate(context);
        if(BiometricManager.BIOMETRIC_ERROR_NO_HARDWARE == canAuth) {
            return false;
        } else if(BiometricManager.BIOMETRIC_ERROR_UNSUPPORTED == canAuth) {
            return false;
        }
        return true;
    }

    /**
     * True only on API 29 or later with MEDIUM or HIGH complexity; below API 29 the version test
     * in the expression makes the result false, and getPasswordComplexity returns 0 there anyway.
     */
    public static boolean isPasswordComplexEnough(Context context) {
        int passwordComplexity = getPasswordComplexity(context);
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && (DevicePolicyManager.PASSWORD_COMPLEXITY_MEDIUM == passwordComplexity ||
                 DevicePolicyManager.PASSWORD_COMPLEXITY_HIGH == passwordComplexity));
    }

    /**
     * Returns DevicePolicyManager's complexity bucket for the current lock on API 29 or later.
     * Below that level, or if the lookup throws, the 0 default is returned. The branches only log
     * the bucket and do not change the value.
     */
    public static int getPasswordComplexity(Context context) {
        int passwordComplexity = 0;
        try {
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                DevicePolicyManager dpm = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
                passwordComplexity = dpm.getPasswordComplexity();
                if(DevicePolicyManager.PASSWORD_COMPLEXITY_LOW == passwordComplexity) {
                    LOGGER.debug("PASSWORD_COMPLEXITY_LOW");
                } else if(DevicePolicyManager.PASSWORD_COMPLEXITY_MEDIUM == passwordComplexity) {
                    LOGGER.debug("PASSWORD_COMPLEXITY_MEDIUM");
                } else if(DevicePolicyManager.PASSWORD_COMPLEXITY_HIGH == passwordComplexity) {
                    LOGGER.debug("PASSWORD_COMPLEXITY_HIGH");
                } else if(DevicePolicyManager.PASSWORD_COMPLEXITY_NONE == passwordComplexity) {
                    LOGGER.debug("PASSWORD_COMPLEXITY_NONE");
                } else {
                    LOGGER.debug("password complexity unknown: " + passwordComplexity);
                }
            }
        } catch(Exception ex) {
            LOGGER.error("exception reading password complexity", ex);
        }
        return passwordComplexity;
    }

    /**
     * Opens a system screen for changing the lock credential and returns true once a startActivity
     * call returns without throwing, which says nothing about whether the user actually changed
     * anything.
     */
    public static boolean letUserSetNewPassword(Context context) {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            try {
                // Prompt the user to set or change the device lock PIN to the right length or better
                Intent intent = new Intent(DevicePolicyManager.ACTION_SET_NEW_PASSWORD);
                // Asks the system to require at least medium complexity, the same threshold
                // isPasswordComplexEnough accepts.
                intent.putExtra(DevicePolicyManager.EXTRA_PASSWORD_COMPLEXITY, DevicePolicyManager.PASSWORD_COMPLEXITY_MEDIUM);
                context.startActivity(intent);
                return true;
            } catch(Exception ex) {
                LOGGER.error("exception let user set new password", ex);
            }
        }
        // Reached below API 29 or when the password intent failed to start; the general security
        // settings page is the fallback.
        try {
            context.startActivity(new Intent(Settings.ACTION_SECURITY_SETTINGS));
            return true;
        } catch(Exception ex) {
            LOGGER.error("exception let user set new password (action_security_settings)", ex);
        }
        return false;
    }

    /**
     * Tries launchers from most to least specific and falls through to the next on any exception:
     * biometric enrollment for strong authenticators on API 30 and later, fingerprint enrollment
     * on API 28 and later, then security settings. For example, on API 30 a failed
     * biometric-enroll launch leads to the fingerprint screen and then to settings.
     */
    public static boolean letUserSetBiometricFeatures(Context context) {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            try {
                // Prompt user to set up OS level security
                Intent intent = new Intent(Settings.ACTION_BIOMETRIC_ENROLL);
                intent.putExtra(Settings.EXTRA_BIOMETRIC_AUTHENTICATORS_ALLOWED, BiometricManager.Authenticators.BIOMETRIC_STRONG);
                context.startActivity(intent);
                return true;
            } catch(Exception ex) {
                LOGGER.error("exception let user enroll fingerprint (R)", ex);
            }
        }
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            try {
                // Prompt user to set up OS level security
                context.startActivity(new Intent(Settings.ACTION_FINGERPRINT_ENROLL));
                return true;
            } catch(Exception ex) {
                LOGGER.error("exception let user enroll fingerprint (P)", ex);
            }
        }
        try {
            context.startActivity(new Intent(Settings.ACTION_SECURITY_SETTINGS));
            return true;
        } catch(Exception ex) {
            LOGGER.error("exception let user enroll fingerprint (action_security_settings)", ex);
        }
        return false;
    }

    /**
     * Reports whether the keyguard is protected by a PIN, pattern or password; a missing service
     * or any other exception yields false.
     */
    public static boolean deviceSecure(Context context) {
        try {
            KeyguardManager keyguardManager = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
            return keyguardManager.isDeviceSecure();
        } catch (Exception e) {
            LOGGER.error("deviceSecure throws exception", e);
        }
        return false;
    }

    /**
     * Below API 24 the app is always refused. Traced through the two checks, API 29 and later
     * always pass, because SupportsPinEntry makes the first test false and
     * doesDeviceVersionSupportPasswordComplexity makes the second true. On API 24 to 28 the result
     * equals hardwareSupportsBiometric, which test mode forces to true.
     */
    public static boolean canAppRunOnThisDevice(Context context) {
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {     // < 24
            return false;
        }
        if( !SupportsPinEntry() && !hardwareSupportsBiometric(context) )
            return false;

        if( doesDeviceVersionSupportPasswordComplexity() || hardwareSupportsBiometric(context) )
            return true;

        return false;
    }

    /**
     * These helpers compare Build.VERSION.SDK_INT with fixed levels; canAppRunOnThisDevice relies
     * on SupportsPinEntry and doesDeviceVersionSupportPasswordComplexity sharing the API 29
     * threshold.
     */
    public static boolean SupportsBiometricManagerWithPin() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.R;      // 30
    }
    public static boolean SupportsPinEntry() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q;      // 29
    }
    public static boolean doesDeviceVersionSupportPasswordComplexity() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q;      // 29
    }

}
