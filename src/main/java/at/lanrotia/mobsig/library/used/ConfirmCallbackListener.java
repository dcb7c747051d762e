/*
 * Dialog click handler that forwards the notification id fixed at construction to a
 * ConfirmCallbackInterface. Which button was pressed is ignored, so any button it is attached to
 * counts as a confirmation.
 */
package at.lanrotia.mobsig.library.used;

import android.content.DialogInterface;

public class ConfirmCallbackListener implements DialogInterface.OnClickListener {

    private ConfirmCallbackInterface callback;
    private int notificationId;

    public ConfirmCallbackListener(ConfirmCallbackInterface callback, int notificationId) {
        this.callback = callback;
        this.notificationId = notificationId;
    }


    @Override
    public void onClick(DialogInterface dialog, int which) {
        callback.confirm(notificationId);
    }
}
