/*
 * Asks the server for the password reset status and sends the flow to the matching next screen.
 * onCreateView shows a waiting text and starts a PwdResetGetStatusTask with the server, API key
 * and the activity's binding certificate value; the answer comes back in pwdResetStatus. A failed
 * request ends the flow with a certificate result for error codes 113 and 114, or else with a
 * blocking dialog. A successful answer is first copied into the PwdResetActivity and then chooses
 * the locked, start, delivery choice or OTP screen.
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
import at.lanrotia.mobsig.library.dataClasses.PwdResetStatusResponse;
import at.lanrotia.mobsig.library.task.PwdResetGetStatusCallback;
import at.lanrotia.mobsig.library.task.PwdResetGetStatusTask;
import at.lanrotia.mobsig.library.util.FragmentUtil;
import at.lanrotia.mobsig.library.util.ThemeUtil;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ResetPwdGetStatus extends DefaultFragment implements PwdResetGetStatusCallback {
    private final static Logger LOGGER = LoggerFactory.getLogger(ResetPwdGetStatus.class);

    private View rootView;

    public ResetPwdGetStatus() {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LOGGER.info("onCreateView");

        title = getString(R.string.oegv_pwd_reset_title);

        rootView = inflater.inflate(R.layout.fragment_oegv_waiting, container, false);

        fragmentActivity.disableBackIcon();

        TextView textView = (TextView) rootView.findViewById(R.id.waiting_text);
        if (textView != null) {
            textView.setText(R.string.oegv_pwd_reset_getstatus);
        }

        // The cast requires the host to be a PwdResetActivity; any other host throws
        // ClassCastException here.
        int bindingCert = ((PwdResetActivity) fragmentActivity).getBindingCert();

        new PwdResetGetStatusTask(
                fragmentActivity.server,
                fragmentActivity.getApiKey(),
                context,
                this,
                bindingCert).execute();

        return rootView;
    }

    @Override
    public void pwdResetStatus(PwdResetStatusResponse result) {
        if (!result.wasSuccessful()) {
            Integer errorCode = result.getErrorCode();
            LOGGER.error("PwdResetGetStatusTask request failed " + result.getStatus() + "/" + errorCode);

            // Integer.valueOf(...).equals also works on a null error code: null matches neither
            // case and falls through to the dialog.
            if (Integer.valueOf(113).equals(errorCode)){
                this.fragmentActivity.handleError(ResultCode.CERTIFICATE_EXPIRED, false);
                return;
            }
            else if (Integer.valueOf(114).equals(errorCode)){
                this.fragmentActivity.handleError(ResultCode.CERTIFICATE_REVOKED, false);
                return;
            }

            MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(context, ThemeUtil.getDialogResId(context));
            builder.setCancelable(false);
            builder.setTitle(getString(R.string.lanrotia_pwd_reset_dlg_title_2));
            builder.setMessage(getString(R.string.lanrotia_pwd_reset_dlg_msg_2));
            builder.setPositiveButton(R.string.lanrotia_pwd_reset_dlg_btn_2, (dialog, which) -> {
                fragmentActivity.handleError(ResultCode.GENERAL_ERROR);
            });

            // If show throws, the exception is swallowed and no dialog appears, so the waiting
            // screen stays.
            try {
                builder.show();
            }
            catch (Exception ex){}

            return;
        }

        int pwdResetStatus = result.getPwdResetStatus();
        String _lockedUntil = result.getLockedUntil();
        int _electronicDelivery = result.getElectronicDelivery();

        // These setters run before any branch, so whichever screen follows reads session,
        // delivery, code data and first factor from this response.
        PwdResetActivity act = (PwdResetActivity) fragmentActivity;
        act.setSession(result.getSession());
        act.setElectronicDelivery(_electronicDelivery);
        act.setResetCodeDT(result.getResetCodeDT());
        act.setFirstFactorId(result.getFirstFactorId());

        LOGGER.info("status=" + String.valueOf(pwdResetStatus));
        // A non-empty lockedUntil wins over every status: for example, status 10 with lockedUntil
        // set still leads to the locked screen, not to OTP entry.
        if (_lockedUntil != null && !_lockedUntil.isEmpty()) {
            ResetPwdLocked locked = new ResetPwdLocked();
            locked.SetLocked(_lockedUntil);
            FragmentUtil.replaceFragment(this.fragmentActivity, locked);
        } else if (0 == pwdResetStatus) {
            int bindingCert = act.getBindingCert();
            // With bindingCert 0, the delivery value is forced to 0 and the start screen follows
            // whatever the server sent. Otherwise a delivery value of 1 goes straight to start,
            // and any other value, such as 0 or 2, asks the user to choose.
            if (0 == bindingCert) {
                act.setElectronicDelivery(0);

                FragmentUtil.replaceFragment(this.fragmentActivity, ResetPwdStart.class);

            } else {
                if (1 == _electronicDelivery) {
                    FragmentUtil.replaceFragment(this.fragmentActivity, ResetPwdStart.class);
                } else {
                    FragmentUtil.replaceFragment(this.fragmentActivity, ResetPwdChooseElectronicDelivery.class);
                }
            }
        } else if (10 == pwdResetStatus) {
            // just enter otp
            FragmentUtil.replaceFragment(this.fragmentActivity, ResetPwdEnterOtp.class);

        } else {
            LOGGER.error("unknown status=" + String.valueOf(pwdResetStatus));
            // Any status other than 0 or 10, for example 5, ends the flow with GENERAL_ERROR once
            // the lock check has passed.
            this.fragmentActivity.handleError(ResultCode.GENERAL_ERROR, 1, false);
        }
    }
}
