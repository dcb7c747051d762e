package at.lanrotia.mobsig.library.extendedUI;

import android.view.View;

/**
 * Formerly util.ButtonUtil; takes any View and ignores null (a button may be absent from a layout).
 */
public final class ViewUtils {

    private ViewUtils() {
    }

    /**
     * Clickable, enabled and full opacity are set together so the visual state matches whether the
     * button reacts.
     */
    public static void enable(View button) {
        if (button == null) {
            return;
        }
        button.setClickable(true);
        button.setEnabled(true);
        button.setAlpha(1.0f);
    }

    /**
     * Half opacity marks the button as inactive. enable restores 1.0, so the two must change
     * together.
     */
    public static void disable(View button) {
        if (button == null) {
            return;
        }
        button.setClickable(false);
        button.setEnabled(false);
        button.setAlpha(0.5f);
    }

}
