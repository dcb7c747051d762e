/*
 * Shows a message to the user either as a non-cancelable dialog with an OK button or as a toast.
 * The shorter notify overloads fill in defaults and pass on to the seven-argument one. Two of them
 * let the TanAppPreferences confirmation setting choose between dialog and toast.
 */
package at.lanrotia.mobsig.library.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.widget.Toast;

import at.lanrotia.mobsig.library.R;
import at.lanrotia.mobsig.library.used.ConfirmCallbackInterface;
import at.lanrotia.mobsig.library.used.ConfirmCallbackListener;

public class NotificationUtil {

    public static void notify(final Activity activity, final String title, final String text) {
        // Dialog or toast follows the confirmation preference; no callback is attached and the id
        // is 0.
        notify(activity, TanAppPreferences.isConfirmationRequired(activity.getApplicationContext()), title, text, Toast.LENGTH_LONG, null, 0);
    }

    public static void notify(final Activity activity, final String title, final String text, ConfirmCallbackInterface p_callBack, int notificationId) {
        notify(activity, TanAppPreferences.isConfirmationRequired(activity.getApplicationContext()), title, text, Toast.LENGTH_LONG, p_callBack, notificationId);
    }

    public static void notify(final Activity activity, boolean isDialogNotification, final String title, final String text, int TOAST_LENGTH) {
        notify(activity, isDialogNotification, title, text, TOAST_LENGTH, null, 0);
    }

    /**
     * With isDialogNotification a non-cancelable dialog is shown that can only be closed with OK;
     * otherwise a toast of TOAST_LENGTH is shown and p_callBack and notificationId are ignored.
     */
    public static void notify(final Activity activity, boolean isDialogNotification, final String titel, final String text, int TOAST_LENGTH, ConfirmCallbackInterface p_callBack, int notificationId) {
        if (isDialogNotification) {
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(
                    activity, ThemeUtil.getDialogResId(activity));
            alertDialogBuilder.setCancelable(false);
            alertDialogBuilder.setTitle(titel);
            alertDialogBuilder.setMessage(text);
            // With no callback, the OK button gets a null listener and simply closes the dialog.
            // Otherwise ConfirmCallbackListener carries the callback and notificationId to the
            // button.
            ConfirmCallbackListener listener = null;
            if (p_callBack != null) {
                listener = new ConfirmCallbackListener(p_callBack, notificationId);
            }
            alertDialogBuilder.setPositiveButton(R.string.button_ok, listener);
            // Any exception from show(), for example when the activity window is already gone, is
            // swallowed, and the message is then not shown.
            try {
                alertDialogBuilder.show();
            } catch (Exception ignore_window_manager) {
            }
        } else {
            // The toast uses the application context and shows only the text; the title is not
            // displayed.
            Toast toast = Toast.makeText(
                    activity.getApplicationContext(),
                    text, TOAST_LENGTH);
            toast.show();
        }
    }
}
