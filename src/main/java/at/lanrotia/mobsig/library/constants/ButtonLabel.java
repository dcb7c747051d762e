package at.lanrotia.mobsig.library.constants;

import android.content.Context;
import android.content.res.Resources;

import at.lanrotia.mobsig.library.R;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Text of the button that fires the signature. The host app passes the id of one of its string
 * resources as intent extra ButtonLabelId (Parameter.BUTTON_LABEL_ID); 0 means not set.
 */
public final class ButtonLabel {

    private static final Logger LOGGER = LoggerFactory.getLogger(ButtonLabel.class);

    private ButtonLabel() {
    }

    /**
     * The string of the given resource id; the default label for 0 or an id that is no string.
     */
    public static String getLabel(Context context, int buttonLabelId) {
        // 0 is never a valid resource id, so it means "not set" and goes straight to the default.
        if (buttonLabelId != 0) {
            try {
                // An unknown id, or one that is not a string resource, throws NotFoundException
                // and falls through to the default label.
                return context.getString(buttonLabelId);
            } catch (Resources.NotFoundException e) {
                LOGGER.warn("unknown ButtonLabelId " + buttonLabelId);
            }
        }
        return context.getString(R.string.button_label_sign_default);
    }
}
