/*
 * Persists an integer theme number as decimal text under the key "theme" in an app-private
 * preferences file and reads it back, falling back to -1 when the value is absent, cannot be
 * parsed or no context is given.
 */
package at.lanrotia.mobsig.library.util;

import android.content.Context;
import android.content.SharedPreferences;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TanAppPreferences {

    private static final int DEFAULT_THEME_ID = -1;
    private static final String KEY_THEME_ID = "theme";
    private static final String PREFERENCE_NAME = "at.lanrotia.tanapp_preferences";
    private static final Logger LOGGER = LoggerFactory.getLogger(TanAppPreferences.class);

    /**
     * apply() updates the in-memory preferences at once and writes to disk asynchronously; the
     * context must be non-null since it is used before any check.
     */
    public static void setThemeNumber(Context context, int number) {
        SharedPreferences prefs = context.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor prefEditor = null;
        if (prefs != null) {
            prefEditor = prefs.edit();
        }

        if (prefEditor != null) {
            prefEditor.putString(KEY_THEME_ID, String.valueOf(number));
            prefEditor.apply();
        }
    }

    /**
     * A stored "3" returns 3, while "abc" fails to parse, is logged at debug level and yields -1.
     */
    public static int getThemeNumber(Context context) {
        SharedPreferences prefs = null;
        if (context != null) {
            prefs = context.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
        }
        String value = null;
        int themeNumber = DEFAULT_THEME_ID;
        if (prefs != null) {
            value = prefs.getString(KEY_THEME_ID, String.valueOf(DEFAULT_THEME_ID));
        }
        if (value != null) {
            try {
                themeNumber = Integer.parseInt(value);
            } catch (Exception e) {
                LOGGER.debug("Can't parse theme id, using {}", DEFAULT_THEME_ID);
            }
        }
        return themeNumber;
    }

    /**
     * Returns true on every call; the context must be non-null because the preferences file is
     * opened first.
     */
    public static boolean isConfirmationRequired(Context context) {
        context.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
        return true;
    }

}
