package at.lanrotia.mobsig.library.util;

import android.content.Context;
import android.widget.EditText;

import at.lanrotia.mobsig.library.R;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Test mode has no camera: the content of the QR code is typed in. Modelled on
 * SecureElementManager.TestMode.TestModeDialog.
 */
public final class TestModePrompt {

    private final static Logger LOGGER = LoggerFactory.getLogger(TestModePrompt.class);

    private TestModePrompt() {
        /* empty */
    }

    /**
     * OK with a text reports it through onTestModeQRSucceeded; OK with no text and cancel report
     * onTestModeQRError. The dialog cannot be dismissed otherwise, so one of them always follows.
     */
    public static void showQRCodeInput(Context context, TestModeQRInputCallback callback) {
        final EditText input = new EditText(context);
        input.setSingleLine(true);
        final MaterialAlertDialogBuilder alertDialog = new MaterialAlertDialogBuilder(context, ThemeUtil.getDialogResId(context));
        alertDialog.setTitle(R.string.test_mode_qr_input_title);
        alertDialog.setView(input);
        // Back and taps outside do nothing, so only the two buttons close the dialog, and each of
        // them calls the callback.
        alertDialog.setCancelable(false);
        alertDialog.setPositiveButton(R.string.button_ok, (dialog, which) -> {
            // Trimmed, so spaces alone count as no text and surrounding spaces never reach the
            // callback.
            String text = input.getText().toString().trim();
            // Dismissed before the callback runs, so anything the callback shows appears over a
            // closed dialog.
            dialog.dismiss();
            if (text.isEmpty()) {
                LOGGER.debug("showQRCodeInput no text entered");
                callback.onTestModeQRError();
            } else {
                callback.onTestModeQRSucceeded(text);
            }
        });
        alertDialog.setNegativeButton(R.string.button_cancel, (dialog, which) -> {
            dialog.dismiss();
            callback.onTestModeQRError();
        });
        alertDialog.show();
    }
}
