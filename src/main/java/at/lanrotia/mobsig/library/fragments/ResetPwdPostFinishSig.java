/*
 * Runs two server requests one after the other for the password reset and then shows the screen
 * for the sent code. onCreateView shows a waiting text and starts PwdResetPostFinishSigTask with
 * the activity's session. Its answer in finishSig starts PwdResetSendPostTanTask with the session
 * and the activity's electronic delivery flag. postTanSent hands the returned tracking link to a
 * new ResetPwdPostTanSent and replaces this fragment with it. A failure of either request goes to
 * the same error dialog, and cancel is confirmed through a second dialog.
 */
package at.lanrotia.mobsig.library.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import at.lanrotia.mobsig.library.PwdResetActivity;
import at.lanrotia.mobsig.library.R;
import at.lanrotia.mobsig.library.ResultCode;
import at.lanrotia.mobsig.library.dataClasses.PwdResetPostFinishSigResponse;
import at.lanrotia.mobsig.library.dataClasses.PwdResetSendPostTanResponse;
import at.lanrotia.mobsig.library.task.PwdResetPostFinishSigTask;
import at.lanrotia.mobsig.library.task.PwdResetPostFinishSigTaskCallback;
import at.lanrotia.mobsig.library.task.PwdResetSendPostTanTask;
import at.lanrotia.mobsig.library.task.PwdResetSendPostTanTaskCallback;
import at.lanrotia.mobsig.library.util.FragmentUtil;
import at.lanrotia.mobsig.library.util.ThemeUtil;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ResetPwdPostFinishSig extends DefaultFragment implements PwdResetPostFinishSigTaskCallback, PwdResetSendPostTanTaskCallback {
    private final static Logger LOGGER = LoggerFactory.getLogger(ResetPwdGetStatus.class);

    private View rootView;

    public ResetPwdPostFinishSig() {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LOGGER.info("onCreateView");

        rootView = inflater.inflate(R.layout.fragment_oegv_waiting, container, false);

        fragmentActivity.disableBackIcon();

        TextView textView = (TextView) rootView.findViewById(R.id.waiting_text);
        if (textView != null) {
            textView.setText(R.string.oegv_pwd_reset_send_letter);
        }

        // This is the session that ResetPwdGetStatus stored from the status response; the cast
        // requires a PwdResetActivity host.
        String _session = ((PwdResetActivity) fragmentActivity).getSession();

        // The second request is started only from finishSig, so it never runs unless this one
        // succeeds.
        new PwdResetPostFinishSigTask(
                fragmentActivity.server,
                fragmentActivity.getApiKey(),
                context,
                this,
                _session).execute();

        fragmentActivity.setTitle(R.string.oegv_pwd_reset_title);
        return rootView;
    }

    @Override
    public void finishSig(PwdResetPostFinishSigResponse result) {
        if (!result.wasSuccessful()) {
            LOGGER.error("PwdResetPostFinishSigTask failed");
            showErrorDlg();
            return;
        }

        String _session = ((PwdResetActivity) fragmentActivity).getSession();
        // Session and delivery flag are read again from the activity at this point rather than
        // kept from onCreateView, so values set since then are used.
        boolean _electronicDelivery = ((PwdResetActivity) fragmentActivity).getElectronicDelivery();;

        new PwdResetSendPostTanTask(
                fragmentActivity.server,
                fragmentActivity.getApiKey(),
                context,
                this,
                _session, _electronicDelivery).execute();
    }

    @Override
    public void postTanSent(PwdResetSendPostTanResponse result) {
        if (!result.wasSuccessful()) {
            LOGGER.error("PwdResetSendPostTanTask failed");
            showErrorDlg();
            return;
        }

        ResetPwdPostTanSent sent = new ResetPwdPostTanSent();
        // The link is set on the new fragment before it is shown, so its onCreateView can fill the
        // ##link## placeholder from the stored field.
        sent.setTrackingLink(result.getTrackingLink());

        FragmentUtil.replaceFragment(this.fragmentActivity, sent);
    }

    /**
     * Shared failure dialog for both requests. It cannot be dismissed, and its only button ends
     * the flow with handleError(ResultCode.GENERAL_ERROR).
     */
    private void showErrorDlg() {
        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(context, ThemeUtil.getDialogResId(context));
        builder.setCancelable(false);
        builder.setTitle(getString(R.string.lanrotia_pwd_reset_dlg_title_4));
        builder.setMessage(getString(R.string.lanrotia_pwd_reset_dlg_msg_4));
        builder.setPositiveButton(R.string.lanrotia_pwd_reset_dlg_btn_4, (dialog, which) -> {
            fragmentActivity.handleError(ResultCode.GENERAL_ERROR);
        });

        // If show throws, the exception is swallowed and no dialog is shown, so the waiting screen
        // stays.
        try {
            builder.show();
        } catch (Exception ex) {
        }
    }

    /**
     * Cancel asks the user first. Only the confirm button ends the flow with handleError(ResultCode.CANCELED); the
     * no button just closes the dialog. Returning true consumes the cancel either way.
     */
    @Override
    public boolean handleCancel() {
        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(context, ThemeUtil.getDialogResId(context));
        builder.setCancelable(false);
        builder.setTitle(getString(R.string.lanrotia_pwd_reset_dlg_title_close));
        builder.setMessage(getString(R.string.lanrotia_pwd_reset_dlg_msg_close));
        builder.setPositiveButton(R.string.lanrotia_pwd_reset_dlg_btn_close, (dialog, which) -> {
            fragmentActivity.handleError(ResultCode.CANCELED);
        });
        // A null listener on the negative button only closes the dialog and leaves the flow on
        // this screen.
        builder.setNegativeButton(R.string.lanrotia_pwd_reset_dlg_btn_close_no, null);

        try {
            builder.show();
        } catch (Exception ex) {
        }

        return true;
    }
}
