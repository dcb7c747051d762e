/*
 * Builds, but does not show, a yes/no dialog from the dialog_oegv layout, with texts from the
 * pwd_reset close strings. Yes reports ResultCode.CANCELED to the activity's handleError and then
 * cancels the dialog; No only cancels it. The caller must call show on the returned dialog.
 */
package at.lanrotia.mobsig.library.util;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.TextView;

import at.lanrotia.mobsig.library.R;
import at.lanrotia.mobsig.library.ResultCode;
import at.lanrotia.mobsig.library.activity.BaseAppCompatActivity;

public final class OegvDialogs {
    public static Dialog CreatePwdResetCancelDlg(final Context context,
                                                 final BaseAppCompatActivity fragmentActivity) {
        // The title is set both on the dialog window and on the layout's own title view. Each
        // view-based step is skipped when the layout has no view with that id.
        final Dialog dialog = new Dialog(context);
        dialog.setContentView(R.layout.dialog_oegv);
        dialog.setTitle(context.getString(R.string.lanrotia_pwd_reset_dlg_title_close));

        TextView text = (TextView) dialog.findViewById(R.id.textViewTitle);
        if (text != null) {
            text.setText(context.getString(R.string.lanrotia_pwd_reset_dlg_title_close));
        }
        text = (TextView) dialog.findViewById(R.id.textViewMessage);
        if (text != null) {
            text.setText(context.getString(R.string.lanrotia_pwd_reset_dlg_msg_close));
        }

        final TextView dlgButton1 = (TextView) dialog.findViewById(R.id.idButtonYes);
        if (dlgButton1 != null) {
            dlgButton1.setText(context.getString(R.string.lanrotia_pwd_reset_dlg_btn_close));
            // handleError runs before cancel, so the activity learns of the cancellation while the
            // dialog is still open.
            dlgButton1.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    fragmentActivity.handleError(ResultCode.CANCELED);
                    dialog.cancel();
                }
            });
        }

        // The No button only closes the dialog and reports nothing to the activity.
        final TextView dlgButton2 = (TextView) dialog.findViewById(R.id.idButtonNo);
        if (dlgButton2 != null) {
            dlgButton2.setText(context.getString(R.string.lanrotia_pwd_reset_dlg_btn_close_no));
            dlgButton2.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    dialog.cancel();
                }
            });
        }
        return dialog;
    }
}
