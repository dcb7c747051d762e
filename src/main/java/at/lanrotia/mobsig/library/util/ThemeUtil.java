/*
 * Maps the theme number stored through TanAppPreferences to style resources and resolves theme
 * attributes to colour values. A number below 1, including the default -1, selects the OeGV styles
 * for the normal, no-action-bar and dialog variants; any other number selects the MobSigTheme2
 * styles.
 */
package at.lanrotia.mobsig.library.util;

import android.content.Context;
import android.content.res.Resources;
import android.util.TypedValue;

import androidx.core.content.ContextCompat;

import at.lanrotia.mobsig.library.R;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ThemeUtil {

    private static final Logger LOGGER = LoggerFactory.getLogger(ThemeUtil.class);

    private ThemeUtil() {
    }

    /**
     * Stored numbers 0 and -1 (the default when nothing is saved) give true; 1 or more gives
     * false.
     */
    public static boolean isOegv(Context context) {
        boolean isOeGV = false;
        int currThemeNo = TanAppPreferences.getThemeNumber(context);
        if (currThemeNo < 1) {
            isOeGV = true;
        }
        return isOeGV;
    }

    public static int getTheme(Context context) {
        int answer = 0;
        if (isOegv(context)) {
            answer = R.style.MobSigThemeOeGV;
        } else {
            answer = R.style.MobSigTheme2;
        }
        return answer;
    }

    public static int getThemeWithInvisibleActionBar(Context context) {
        int answer = 0;
        if (isOegv(context)) {
            answer = R.style.MobSigThemeOeGVNoActionBar;
        } else {
            answer = R.style.MobSigTheme2NoActionBar;
        }
        return answer;
    }

    /**
     * Returns -1 when the attribute cannot be resolved, when resolving throws, or when it resolves
     * to a non-colour value without a resource reference.
     */
    public static int resolveColorAttr(Context context, int colorAttr) {
        int color = -1;
        try {
            TypedValue typedValue = resolveThemeAttr(context, colorAttr);
            if (typedValue == null) {
                return color;
            }
            // A resource reference is used when present; otherwise a literal colour value is taken
            // from the raw data.
            if (typedValue.resourceId != 0) {
                color = ContextCompat.getColor(context, typedValue.resourceId);
            } else if (typedValue.type >= TypedValue.TYPE_FIRST_COLOR_INT
                    && typedValue.type <= TypedValue.TYPE_LAST_COLOR_INT) {
                color = typedValue.data;
            }
        } catch (Exception e) {
            LOGGER.error("exception resolveColorAttr", e);
        }
        return color;
    }

    /**
     * Background colour of the current theme (android:colorBackground); -1 as in resolveColorAttr.
     */
    public static int getBgColor(Context context) {
        return resolveColorAttr(context, android.R.attr.colorBackground);
    }

    /**
     * resolveRefs is true, so references are followed to their final value. The boolean result of
     * resolveAttribute is not checked, so an unknown attribute yields a TypedValue with resourceId
     * 0 and a non-colour type, which resolveColorAttr turns into -1; null comes back only when
     * getting the theme or resolving throws.
     */
    public static TypedValue resolveThemeAttr(Context context, int attr) {
        TypedValue typedValue = null;
        try {
            Resources.Theme theme = context.getTheme();
            typedValue = new TypedValue();
            theme.resolveAttribute(attr, typedValue, true);
        } catch (Exception e) {
            LOGGER.error("exception resolveThemeAttr", e);
            return null;
        }
        return typedValue;
    }

    public static int getDialogResId(Context context) {
        int answer = 0;
        if (isOegv(context)) {
            answer = R.style.OegvThemeDialog;
        } else {
            answer = R.style.MobSigTheme2Dialog;
        }
        return answer;
    }
}
