/*
 * Stores two user-chosen boolean settings, confirmation and app-PIN use, in a private
 * SharedPreferences file named UserPrefs, kept apart from the files PreferenceData uses. The
 * public accessors delegate to the private getKey and setKey. Those fall back to the default, or
 * report false, when the context is null or the store throws.
 */
package at.lanrotia.mobsig.library.preferences;

import android.content.Context;
import android.content.SharedPreferences;

public class UserPreferences {

    private static final String USER_PREFERENCES = "UserPrefs";
    private static final String KEY_CONFIRMATION = "UseConfirm";
    private static final String KEY_USE_APP_PIN = "UseAppPin";


    // Confirmation needed
    public static void setConfirmationNeeded(Context context, boolean confirmcation) {
        setKey(context, KEY_CONFIRMATION, confirmcation);
    }

    /**
     * Reads false until a value has been stored.
     */
    public static boolean isConfirmationNeeded(Context context) {
        return getKey(context, KEY_CONFIRMATION, false);
    }

    // SetAppPinNeeded
    public static void setAppPinNeeded(Context context, boolean value) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(USER_PREFERENCES, Context.MODE_PRIVATE);
        setKey(context, KEY_USE_APP_PIN, value);
    }

    public static boolean isAppPinNeeded(Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(USER_PREFERENCES, Context.MODE_PRIVATE);
        return getKey(context, KEY_USE_APP_PIN, false);
    }

    /**
     * Sets confirmation to true, unlike the false an unset key reads as, so after reset
     * confirmation is needed while the app PIN is not.
     */
    public static void reset(Context context) {
        setKey(context, KEY_USE_APP_PIN, false);
        setKey(context, KEY_CONFIRMATION, true);
    }

    // Basic operations
    private static boolean getKey(Context context, String key, boolean defaultValue) {
        boolean returnBoolean = defaultValue;
        if (context != null) {
            try {
                SharedPreferences sharedPreferences = context.getSharedPreferences(USER_PREFERENCES, Context.MODE_PRIVATE);
                if (sharedPreferences != null) {
                    returnBoolean = sharedPreferences.getBoolean(key, defaultValue);
                }
            } catch (Exception e) {
            }
        }
        return returnBoolean;
    }

    /**
     * Returns true once the change is queued with apply; no caller here uses the result.
     */
    private static boolean setKey(Context context, String key, boolean value) {
        boolean success = false;
        if (context != null) {
            try {
                SharedPreferences sharedPreferences = context.getSharedPreferences(USER_PREFERENCES, Context.MODE_PRIVATE);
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
}
