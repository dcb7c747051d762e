/*
 * Shows an alert dialog in the caller's dialog theme with a title, a message and a single OK
 * button. Pressing OK calls ConfirmCallbackListener with the given instance and item code.
 */
package at.lanrotia.tanapp.used;

import android.app.Activity;
import android.app.AlertDialog;

import at.lanrotia.mobsig.library.used.ConfirmCallbackInterface;
import at.lanrotia.mobsig.library.used.ConfirmCallbackListener;
import at.lanrotia.mobsig.library.used.FinishListener;
import at.lanrotia.mobsig.library.util.ThemeUtil;
import at.lanrotia.tanapp.R;

/**
 * Helper class to provide consistent design.
 */
public class ConfirmUtil {

    public static void notify(Activity caller, String title, String message, ConfirmCallbackInterface instance, int itemCode) {
        AlertDialog.Builder dlg = new AlertDialog.Builder(caller, ThemeUtil.getDialogResId(caller));
        // Back and outside touches cannot cancel the dialog, so OK is the usual way out.
        dlg.setCancelable(false);
        dlg.setTitle(title);
        dlg.setMessage(message);
        dlg.setPositiveButton(R.string.button_ok, new ConfirmCallbackListener(instance, itemCode));
        dlg.setOnCancelListener(new FinishListener(caller));

        // show can throw, for example when the activity is already finishing; in that case no
        // dialog appears and no callback runs.
        try {
            dlg.show();
        } catch (Exception e) {
            // failures to show the dialog are ignored
        }
    }
}
