/*
 * Collects the one-time code for a password reset and checks it with the server before preparing
 * the signing step. The info texts depend on whether the activity's delivery is electronic or
 * postal, with the reset-code date inserted into the first line. A code of at least six characters
 * is sent by PwdResetEnterOtpTask, and its answer in pwdResetOtpEntered either clears the code or
 * stores it on the activity and starts GetTanTask. The answer to GetTanTask, in
 * receivedTanResponse, opens SignFingerprintFragment for the password-change step or reports an
 * error. If the activity already holds a code, it is filled in and a dialog offers to submit it
 * directly.
 */
package at.lanrotia.mobsig.library.fragments;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import at.lanrotia.mobsig.library.PwdResetActivity;
import at.lanrotia.mobsig.library.R;
import at.lanrotia.mobsig.library.ResultCode;
import at.lanrotia.mobsig.library.constants.NextStep;
import at.lanrotia.mobsig.library.dataClasses.PwdResetEnterOtpResponse;
import at.lanrotia.mobsig.library.dataClasses.TANData;
import at.lanrotia.mobsig.library.dataClasses.TANResponse;
import at.lanrotia.mobsig.library.extendedUI.ViewUtils;
import at.lanrotia.mobsig.library.task.GetTanTask;
import at.lanrotia.mobsig.library.task.GetTanTaskListener;
import at.lanrotia.mobsig.library.task.PwdResetEnterOtpTask;
import at.lanrotia.mobsig.library.task.PwdResetEnterOtpTaskCallback;
import at.lanrotia.mobsig.library.util.FragmentUtil;
import at.lanrotia.mobsig.library.util.OegvDialogs;
import at.lanrotia.mobsig.library.util.ThemeUtil;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ResetPwdEnterOtp extends DefaultFragment implements PwdResetEnterOtpTaskCallback,
        GetTanTaskListener {

    private static final Logger LOGGER = LoggerFactory.getLogger(ResetPwdEnterOtp.class);
    /**
     * Root of the inflated layout. The code field is looked up through it each time it is needed,
     * including inside dialog callbacks that run later.
     */
    private View rootView;

    private Button buttonNext = null;
    private ProgressBar progressBar = null;

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        LOGGER.info("onCreateView");
        title = getString(R.string.oegv_pwd_reset_title);

        rootView = inflater.inflate(R.layout.fragment_oegv_pwd_reset_enter_otp, container, false);

        fragmentActivity.disableBackIcon();

        progressBar = rootView.findViewById(R.id.progressBar4);

        if (progressBar != null) {
            progressBar.setIndeterminate(true);
            progressBar.setVisibility(View.GONE);
        }

        // For electronic delivery, three lines are shown with the support link on the third. For
        // postal delivery, the post text is shown, the support link moves to the second line, and
        // the third line is blanked so no layout text remains there.
        if (((PwdResetActivity)fragmentActivity).getElectronicDelivery()) {
            TextView txt8View = rootView.findViewById(R.id.pwd_reset_txt8);

            if (txt8View != null) {
                // The ##date## placeholder is replaced with the reset-code date held by the
                // activity before the HTML is parsed.
                txt8View.setText(Html.fromHtml(getString(R.string.oegv_pwd_reset_enter_otp_1).
                        replaceAll("##date##", ((PwdResetActivity)fragmentActivity).getResetCodeDT())));
            }

            TextView txt9View = rootView.findViewById(R.id.pwd_reset_txt9);

            if (txt9View != null) {
                txt9View.setText(Html.fromHtml(getString(R.string.oegv_pwd_reset_enter_otp_2)));
            }

            TextView txt10View = rootView.findViewById(R.id.pwd_reset_txt10);

            if (txt10View != null) {
                txt10View.setText(Html.fromHtml(getString(R.string.oegv_pwd_reset_enter_otp_3)));
                // Tapping this line opens the support page in a browser through an ACTION_VIEW
                // intent.
                txt10View.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.signing-service.example/support"));
                        getContext().startActivity(browserIntent);
                    }
                });
            }
        }
        else {
            TextView txt8View = rootView.findViewById(R.id.pwd_reset_txt8);

            if (txt8View != null) {
                txt8View.setText(Html.fromHtml(getString(R.string.oegv_pwd_reset_enter_otp_post_1).
                        replaceAll("##date##", ((PwdResetActivity)fragmentActivity).getResetCodeDT())));
            }

            TextView txt9View = rootView.findViewById(R.id.pwd_reset_txt9);

            if (txt9View != null) {
                txt9View.setText(Html.fromHtml(getString(R.string.oegv_pwd_reset_enter_otp_3)));
                txt9View.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.signing-service.example/support"));
                        getContext().startActivity(browserIntent);
                    }
                });
            }

            TextView txt10View = rootView.findViewById(R.id.pwd_reset_txt10);

            if (txt10View != null) {
                txt10View.setText("");
            }
        }

        EditText otpView = rootView.findViewById(R.id.pwd_reset_otp);

        if (otpView != null) {
            // Focus goes to the code field so the user can type at once.
            otpView.requestFocus();
        }

        buttonNext = rootView.findViewById(R.id.pwd_reset_start);
        if (buttonNext != null) {
            buttonNext.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    next();
                }
            });
        }

        // A code already stored on the activity is filled into the field and offered for direct
        // submission.
        String otp = ((PwdResetActivity)fragmentActivity).getOTP();

        if (otp != null && !otp.isEmpty()) {
            if (otpView != null) {
                otpView.setText(otp);
            }

            MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(context, ThemeUtil.getDialogResId(context));
            // The dialog cannot be dismissed by back or by touching outside it, so its single
            // button is the only way out, and that button submits the stored code.
            builder.setCancelable(false);
            builder.setTitle(getString(R.string.lanrotia_pwd_reset_dlg_title_5));
            builder.setMessage(getString(R.string.lanrotia_pwd_reset_dlg_msg_5));
            // The lambda reads the OTP from the activity again when clicked rather than using the
            // value read above.
            builder.setPositiveButton(R.string.lanrotia_pwd_reset_dlg_btn_5, (dialog, which) -> nextWithOtp(((PwdResetActivity)fragmentActivity).getOTP()));

            // Any exception from show is swallowed, so the view is still returned, without the
            // dialog.
            try {
                builder.show();
            } catch (Exception e) {
            }
        }

        return rootView;
    }

    private void disableButtons() {
        if (progressBar != null) {
            progressBar.setVisibility(View.VISIBLE);
        }

        ViewUtils.disable(buttonNext);
    }

    private void enableButtons() {
        if (progressBar != null) {
            progressBar.setVisibility(View.GONE);
        }

        ViewUtils.enable(buttonNext);
    }

    /**
     * Reads the typed code, using an empty string when the field is missing; the length check in
     * nextWithOtp then rejects it.
     */
    private void next() {
        EditText otpEt = rootView.findViewById(R.id.pwd_reset_otp);
        String otp = "";

        if (otpEt != null) {
            otp = otpEt.getText().toString();
        }

        nextWithOtp(otp);
    }

    /**
     * Shared by the next button and the prefilled-code dialog. A null code or one shorter than six
     * characters, for example "12345", shows a dialog whose button clears the field, and nothing
     * is sent. Otherwise the button is locked and the code goes out with the activity's session.
     */
    private void nextWithOtp(String otp) {

        if ((otp == null) || otp.isEmpty() || otp.length() < 6) {
            MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(context, ThemeUtil.getDialogResId(context));
            builder.setCancelable(false);
            builder.setTitle(getString(R.string.lanrotia_pwd_reset_dlg_title_6));
            builder.setMessage(getString(R.string.lanrotia_pwd_reset_dlg_msg_6));
            builder.setPositiveButton(R.string.lanrotia_pwd_reset_dlg_btn_6, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    EditText otpView = rootView.findViewById(R.id.pwd_reset_otp);
                    if (otpView != null) {
                        otpView.setText("");
                    }
                }
            });

            try {
                builder.show();
            } catch (Exception e) {
            }

            return;
        }

        disableButtons();

        String session = ((PwdResetActivity)fragmentActivity).getSession();

        PwdResetEnterOtpTask task = new PwdResetEnterOtpTask(fragmentActivity.server, fragmentActivity.getApiKey(),
                context, this, session, otp);
        // The result comes back in pwdResetOtpEntered because this fragment is the task's
        // callback.
        task.execute();
    }

    @Override
    public void pwdResetOtpEntered(PwdResetEnterOtpResponse response) {

        PwdResetActivity act = (PwdResetActivity) fragmentActivity;
        EditText otpEt = rootView.findViewById(R.id.pwd_reset_otp);
        String otp = "";

        if (!response.wasSuccessful()) {
            act.setOTP(null);

            if (otpEt != null) {
                otpEt.setText("");
            }

            MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(context, ThemeUtil.getDialogResId(context));
            builder.setCancelable(false);
            builder.setTitle(getString(R.string.lanrotia_pwd_reset_dlg_title_7));
            if (response.getErrorMessage() != null &&
                    !response.getErrorMessage().isEmpty()) {
                builder.setMessage(response.getErrorMessage());
            }
            else {
                builder.setMessage(getString(R.string.lanrotia_pwd_reset_dlg_msg_7));
            }
            builder.setPositiveButton(R.string.lanrotia_pwd_reset_dlg_btn_7, (dialog, which) -> {
                EditText dlgOtp = rootView.findViewById(R.id.pwd_reset_otp);
                if (dlgOtp != null) {
                    dlgOtp.setText("");
                }
            });

            try {
                builder.show();
            } catch (Exception e) {
            }

            enableButtons();
            return;
        }

        // The value stored is whatever the field holds now; in the prefilled case, onCreateView
        // put the same stored code into the field.
        if (otpEt != null) {
            otp = otpEt.getText().toString();
        }

        // Storing the code lets the password-change step send it later with the session and the
        // new password.
        act.setOTP(otp);

        GetTanTask task = new GetTanTask(fragmentActivity.server, fragmentActivity.getApiKey(),
                context, this);
        task.execute();
    }

    /**
     * The dialog's only button hands a general error result to the activity.
     */
    private void showErrorDlg() {
        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(context, ThemeUtil.getDialogResId(context));
        builder.setCancelable(false);
        builder.setTitle(getString(R.string.lanrotia_pwd_reset_dlg_title_1));
        builder.setMessage(getString(R.string.lanrotia_pwd_reset_dlg_msg_1));
        builder.setPositiveButton(R.string.lanrotia_pwd_reset_dlg_btn_1, (dialog, which) -> {
            fragmentActivity.handleError(ResultCode.GENERAL_ERROR);
        });

        try {
            builder.show();
        } catch (Exception e) {
        }
    }

    @Override
    public void receivedTanResponse(TANResponse response) {
        if (response.isStatusOk()) {
            List<TANData> tanData = response.getTanData();

            if (tanData != null && tanData.size() > 0) {
                if (tanData.size() == 1) {
                    TANData singleTanData = tanData.get(0);

                    SignFingerprintFragment fragment = new SignFingerprintFragment();
                    fragment.setNextStep(NextStep.pwdResetChange);
                    // init receives the session id from this TAN response, not the reset session
                    // stored on the activity.
                    fragment.init(response.sessionId, singleTanData);
                    fragment.OegvRefreshOnOnResume = false;

                    FragmentUtil.replaceFragment(fragmentActivity, fragment);
                    return;
                }
                else {
                    LOGGER.error("no tan data");

                    showErrorDlg();
                    return;
                }
            }
        }
        else if (response.isUpdateRequired()) {
            LOGGER.warn("update required");

            // Update-required and key-deleted results go straight to the activity, with no error
            // dialog and no unlocking of the button.
            fragmentActivity.updateRequired();
            return;
        }
        else if (response.isKeyDeleted()) {
            fragmentActivity.handleError(ResultCode.KEY_DELETED);
            return;
        }

        LOGGER.error("tan response failed");

        showErrorDlg();
        enableButtons();
    }

    @Override
    public boolean handleCancel() {
        OegvDialogs.CreatePwdResetCancelDlg(context, fragmentActivity).show();
        return true;
    }
}
