/*
 * Extends the library FragmentUtil with app-side helpers: one empties the support fragment back
 * stack, the others read theme colors to style the navigation drawer. getThemeColor serves both
 * color helpers and returns -1 when the context or theme is missing or when resolution throws.
 * setNavMenuItemThemeColors combines those theme colors with the app's primary color into text and
 * icon ColorStateLists and applies them to a NavigationView.
 */
package at.lanrotia.tanapp.helper;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.os.Build;
import android.util.TypedValue;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import at.lanrotia.tanapp.R;

import com.google.android.material.navigation.NavigationView;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FragmentUtil extends at.lanrotia.mobsig.library.util.FragmentUtil {

    private static final Logger LOGGER = LoggerFactory.getLogger(FragmentUtil.class);

    /**
     * Clear all fragments from backstack
     *
     * @param activity activity
     */
    public static void clearBackstack(final FragmentActivity activity) {
        // A null activity, manager or first entry makes this method a no-op.
        if (activity != null) {
            FragmentManager fm = activity.getSupportFragmentManager();
            if (fm != null) {
                int count = fm.getBackStackEntryCount();
                LOGGER.debug("Backstack size = " + count);
                // Popping back to the first entry inclusively removes every entry. With entries A,
                // B and C, popping A's id inclusively removes A and everything above it, leaving a
                // count of 0.
                if (count > 0) {
                    FragmentManager.BackStackEntry first = fm.getBackStackEntryAt(0);
                    if (first != null) {
                        fm.popBackStack(first.getId(), FragmentManager.POP_BACK_STACK_INCLUSIVE);
                        // popBackStack only queues the pop; this call is there to run it right
                        // away, before the method returns.
                        executePendingTransactionsAndIgnore(activity);
                    }
                }
            }
        }
    }

    /**
     * Returns the primary text color of the current theme, or -1 if it cannot be resolved.
     */
    public static int getNavMenuTextColor(final Context context) {
        return getThemeColor(context, android.R.attr.textColorPrimary);
    }

    private static int getThemeColor (Context context, int attr) {
        // -1 is returned on every early exit and after any caught exception. As an ARGB int it is
        // opaque white.
        int rv = -1;

        if (context == null) {
            return rv;
        }

        TypedArray a = null;
        try {
            TypedValue typedValue = new TypedValue();
            Resources.Theme theme = context.getTheme();
            if(theme == null) {
                return rv;
            }

            // textColorPrimary is resolved here on every call. The typedValue.data it yields is
            // then passed as the style resource in which attr is looked up.
            theme.resolveAttribute(android.R.attr.textColorPrimary, typedValue, true);
            a = context.obtainStyledAttributes(typedValue.data, new int[] { attr });
            if (a != null) {
                // Color.WHITE is the default if index 0 holds no color.
                rv = a.getColor(0, Color.WHITE);
            }
        } catch (Exception ex) {
            // ignore
        } finally {
            if ((a != null) && (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)) {
                a.recycle();
            }
        }

        return rv;
    }

    /**
     * Set navigation menu text and icon colors from the current theme,
     * checked items use the primary color
     * @param navigationView navigation view
     */
    public static void setNavMenuItemThemeColors(final NavigationView navigationView) {
        if (navigationView == null) {
            return;
        }

        // get context from navigation view
        Context context = navigationView.getContext();
        if (context == null) {
            return;
        }

        int rvNavTextColor = getThemeColor(context, android.R.attr.textColorPrimary);
        int rvNavIconColor = getThemeColor(context, android.R.attr.colorControlNormal);
        // The checked color comes from the app's colorPrimary resource rather than from the theme.
        int rvNavPrimaryColor = context.getColor(R.color.colorPrimary);

        // Color map for navigation view
        int[] colors = new int[] {
                rvNavPrimaryColor,
                rvNavTextColor,
                rvNavTextColor,
                rvNavTextColor,
                rvNavTextColor
        };
        // A ColorStateList returns the color of the first state set that matches. So a checked
        // item gets the primary color and any other enabled item gets the theme color. Rows pair
        // with the colors array index by index.
        int[][] states = new int[][] {
                new int[] { android.R.attr.state_checked }, // active
                new int[] { android.R.attr.state_enabled }, // default
                new int[] { android.R.attr.state_pressed }, // pressed
                new int[] { android.R.attr.state_focused }, // focused
                new int[] { android.R.attr.state_pressed }  // pressed
        };
        ColorStateList rvTextColors = new ColorStateList(states, colors);

        // The icon list reuses the same state order, with colorControlNormal in place of the text
        // color.
        colors = new int[] {
                rvNavPrimaryColor,
                rvNavIconColor,
                rvNavIconColor,
                rvNavIconColor,
                rvNavIconColor
        };
        states = new int[][] {
                new int[] { android.R.attr.state_checked }, // active
                new int[] { android.R.attr.state_enabled }, // default
                new int[] { android.R.attr.state_pressed }, // pressed
                new int[] { android.R.attr.state_focused }, // focused
                new int[] { android.R.attr.state_pressed }  // pressed
        };
        ColorStateList rvIconColors = new ColorStateList(states, colors);

        navigationView.setItemTextColor(rvTextColors);
        navigationView.setItemIconTintList(rvIconColors);
    }
}
