/*
 * Shows a plain yes/no dialog in place of a real user-authentication prompt and reports the choice
 * to an SEMContext. showDialog returns false without showing anything when the context has no
 * signature or when initSign throws, so initSign runs before the dialog can appear. Otherwise it
 * builds a themed Material dialog and returns true at once. The outcome comes later from the
 * button callbacks: success on the positive button, or a CANCELED Error on the negative one.
 */
package at.lanrotia.mobsig.library.SecureElementManager.TestMode;

import android.content.Context;

import at.lanrotia.mobsig.library.SecureElementManager.ATSecureElementError;
import at.lanrotia.mobsig.library.SecureElementManager.SEMContext;
import at.lanrotia.mobsig.library.util.ThemeUtil;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class TestModeDialog {

    private final static Logger LOGGER = LoggerFactory.getLogger(TestModeDialog.class);

    private TestModeDialog() {
        /* empty */
    }

    public static boolean showDialog(
            Context context,
            SEMContext seContext
    ) {
        // no signature?
        if (null == seContext.getSignature()) {
            LOGGER.debug("showTestModeSignDialog signature is null");
            return false;
        }
        // create new signature object
        try {
            seContext.initSign();
        } catch (Exception create_sig) {
            LOGGER.error("initSign", create_sig);
            return false;
        }
        // show alert
        final MaterialAlertDialogBuilder alertDialog = new MaterialAlertDialogBuilder(context, ThemeUtil.getDialogResId(context));
        alertDialog.setTitle(seContext.title);
        alertDialog.setMessage(seContext.description);
        // The positive button reports success before dismissing; a failing dismiss is only logged,
        // so it cannot undo the reported result.
        alertDialog.setPositiveButton("YES", (dialog, which) -> {
            seContext.success();
            try {
                dialog.dismiss();
            } catch (Exception e) {
                LOGGER.error("onATBiometricManagerSucceeded dismiss throws exception (ignored) ", e);
            }

        });
        // The negative button takes its label from the context and reports CANCELED, with the same
        // logged-and-ignored dismiss as the positive path.
        alertDialog.setNegativeButton(seContext.negativeButtonText, (dialog, which) -> {
            seContext.Error(ATSecureElementError.CANCELED, "canceled");
            try {
                dialog.dismiss();
            } catch (Exception e) {
                LOGGER.error("onATBiometricManagerError dismiss throws exception (ignored) ", e);
            }
        });
        alertDialog.create();
        alertDialog.show();

        // true means only that the dialog was shown, not that the user confirmed; the result
        // arrives through one of the two callbacks.
        return true;
    }

}
