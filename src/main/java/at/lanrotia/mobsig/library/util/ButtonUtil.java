package at.lanrotia.mobsig.library.util;

import android.widget.Button;

public final class ButtonUtil {

    private ButtonUtil() {
    }

    /**
     * Clickable, enabled and full opacity are set together so the visual state matches whether the
     * button reacts.
     */
    public static void enableButton(Button button) {
        button.setClickable(true);
        button.setEnabled(true);
        button.setAlpha(1.0f);
    }

    public static void disableButton(Button button) {
        button.setClickable(false);
        button.setEnabled(false);
        button.setAlpha(0.5f);
    }

}
