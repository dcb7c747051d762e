/*
 * Shows the final password-reset step, where the user types a new password twice beside a
 * read-only user name. The fragment checks locally that both entries match and are at least six
 * characters long before sending anything. A valid password is sent by PwdResetSetPwdTask together
 * with the session and OTP held by the hosting PwdResetActivity, and the result comes back through
 * pwdChanged. While the request runs, the progress bar shows and the next button is locked. A
 * failure unlocks it and flags the fields, while success hands the response's polling id to a
 * ResetPwdPollingFragment that replaces this one.
 */
package at.lanrotia.mobsig.library.fragments;

import android.os.Bundle;
import android.text.Html;
import android.text.method.PasswordTransformationMethod;
import android.text.method.SingleLineTransformationMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import at.lanrotia.mobsig.library.PwdResetActivity;
import at.lanrotia.mobsig.library.R;
import at.lanrotia.mobsig.library.dataClasses.PwdResetSetPwdResponse;
import at.lanrotia.mobsig.library.extendedUI.ViewUtils;
import at.lanrotia.mobsig.library.task.PwdResetSetPwdCallback;
import at.lanrotia.mobsig.library.task.PwdResetSetPwdTask;
import at.lanrotia.mobsig.library.util.FragmentUtil;
import at.lanrotia.mobsig.library.util.OegvDialogs;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ResetPwdChangePwd extends DefaultFragment implements PwdResetSetPwdCallback {

    private static final Logger LOGGER = LoggerFactory.getLogger(ResetPwdChangePwd.class);
    /**
     * Root of the inflated layout. The helper methods look the password fields up through it
     * again, so it must be set by onCreateView before any click handler runs.
     */
    private View rootView;

    private Button buttonNext = null;
    private ProgressBar progressBar = null;

    private TextView errorView = null;

    /**
     * Cached password and confirmation fields, used only to switch them to the error style. If the
     * layout lacks one, it stays null and its styling is skipped.
     */
    private EditText et1 = null;
    private EditText et2 = null;

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        LOGGER.info("onCreateView");
        title = getString(R.string.oegv_pwd_reset_title);

        rootView = inflater.inflate(R.layout.fragment_oegv_pwd_reset_change_pwd, container, false);

        fragmentActivity.disableBackIcon();

        progressBar = rootView.findViewById(R.id.progressBar4);

        if (progressBar != null) {
            // The bar stays hidden until a request is in flight; disableButtons shows it and
            // enableButtons hides it again.
            progressBar.setIndeterminate(true);
            progressBar.setVisibility(View.GONE);
        }

        et1 = rootView.findViewById(R.id.pwd_reset_pwd1);

        if (et1 != null) {
            et1.setBackground(getResources().getDrawable(R.drawable.input_field_shape_oegv));
            et1.setTextColor(getResources().getColor(R.color.Black));
        }

        et2 = rootView.findViewById(R.id.pwd_reset_pwd2);

        if (et2 != null) {
            et2.setBackground(getResources().getDrawable(R.drawable.input_field_shape_oegv));
            et2.setTextColor(getResources().getColor(R.color.Black));
        }

        errorView = rootView.findViewById(R.id.pwd_reset_error);

        if (errorView != null) {
            errorView.setVisibility(View.GONE);
        }

        TextView txt13View = rootView.findViewById(R.id.pwd_reset_txt13);

        if (txt13View != null) {
            txt13View.setText(Html.fromHtml(getString(R.string.oegv_pwd_reset_change_pwd_4)));
        }

        TextView txt14View = rootView.findViewById(R.id.pwd_reset_txt14);

        if (txt14View != null) {
            txt14View.setText(Html.fromHtml(getString(R.string.oegv_pwd_reset_change_pwd_5)));
        }

        EditText userNameView = rootView.findViewById(R.id.pwd_reset_username);

        if (userNameView != null) {
            // With both focus flags cleared, the field only displays the first-factor id stored on
            // the activity and cannot be edited.
            userNameView.setFocusableInTouchMode(false);
            userNameView.setFocusable(false);
            // The cast requires the host to be a PwdResetActivity; any other activity throws
            // ClassCastException here.
            userNameView.setText(((PwdResetActivity)fragmentActivity).getFirstFactorId());
        }

        ImageButton showPwd1Button = rootView.findViewById(R.id.showPwd1);

        if (showPwd1Button != null) {
            // Both eye buttons run the same toggle, which flips the two password fields together,
            // so the clicked view itself is never used.
            showPwd1Button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showHidePwd(v);
                }
            });
        }

        ImageButton showPwd2Button = rootView.findViewById(R.id.showPwd2);

        if (showPwd2Button != null) {
            showPwd2Button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showHidePwd(v);
                }
            });
        }

        buttonNext = rootView.findViewById(R.id.pwd_reset_change_pwd);
        if (buttonNext != null) {
            buttonNext.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    next();
                }
            });
        }

        return rootView;
    }

    /**
     * Toggles masking of both fields together, taking the first field's current transformation
     * method as the state. If it is masked, both become plain single-line text; otherwise both
     * become masked, so the two fields never end up in different states.
     */
    private void showHidePwd(View view) {
        final EditText et1 = rootView.findViewById(R.id.pwd_reset_pwd1);
        final EditText et2 = rootView.findViewById(R.id.pwd_reset_pwd2);

        if (et1 != null && et2 != null) {
            if (et1.getTransformationMethod().getClass().getSimpleName().
                    equals("PasswordTransformationMethod")) {
                et1.setTransformationMethod(new SingleLineTransformationMethod());
                et2.setTransformationMethod(new SingleLineTransformationMethod());
            }
            else {
                et1.setTransformationMethod(new PasswordTransformationMethod());
                et2.setTransformationMethod(new PasswordTransformationMethod());
            }

            // Moves the caret to the end of each field so typing continues after the existing text
            // once the transformation has changed.
            et1.setSelection(et1.getText().length());
            et2.setSelection(et2.getText().length());
        }
    }

    /**
     * Shows the spinner and blocks the next button while the request runs, so a second tap cannot
     * start a second task.
     */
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

    private void clearPwds() {
        EditText et1 = rootView.findViewById(R.id.pwd_reset_pwd1);

        if (et1 != null) {
            et1.setText("");
        }

        EditText et2 = rootView.findViewById(R.id.pwd_reset_pwd2);

        if (et2 != null) {
            et2.setText("");
        }
    }

    /**
     * Validates the two entries and, if they pass, starts the set-password request. Any validation
     * failure returns early with both fields styled as errors and a message shown, and no request
     * is sent.
     */
    private void next() {

        hideSoftKeyBoard();

        // Because the defaults differ, the values are "" and "a" when neither field is found, so
        // the equality check fails and nothing is sent.
        String password = "";
        String password_confirm = "a";

        EditText et1 = rootView.findViewById(R.id.pwd_reset_pwd1);

        if (et1 != null) {
            password = et1.getText().toString();
        }

        EditText et2 = rootView.findViewById(R.id.pwd_reset_pwd2);

        if (et2 != null) {
            password_confirm = et2.getText().toString();
        }

        // Mismatch is checked first, so "abc" against "abd" shows the mismatch message rather than
        // the length message.
        if (!password.equals(password_confirm)) {
            if (this.et1 != null) {
                this.et1.setBackground(getResources().getDrawable(R.drawable.input_field_shape_oegv_error));
                this.et1.setTextColor(getResources().getColor(R.color.ThemeOegvError));
            }

            if (this.et2 != null) {
                this.et2.setBackground(getResources().getDrawable(R.drawable.input_field_shape_oegv_error));
                this.et2.setTextColor(getResources().getColor(R.color.ThemeOegvError));
            }

            if (errorView != null) {
                errorView.setVisibility(View.VISIBLE);
                errorView.setText(R.string.lanrotia_pwd_reset_dlg_msg_8);
            }

            return;
        }
        else if (password_confirm.length() < 6) {
            if (this.et1 != null) {
                this.et1.setBackground(getResources().getDrawable(R.drawable.input_field_shape_oegv_error));
                this.et1.setTextColor(getResources().getColor(R.color.ThemeOegvError));
            }

            if (this.et2 != null) {
                this.et2.setBackground(getResources().getDrawable(R.drawable.input_field_shape_oegv_error));
                this.et2.setTextColor(getResources().getColor(R.color.ThemeOegvError));
            }

            if (errorView != null) {
                errorView.setVisibility(View.VISIBLE);
                errorView.setText(R.string.lanrotia_pwd_reset_dlg_msg_9);
            }

            return;
        }

        // pwdChanged re-enables the button only on failure, because success replaces this
        // fragment.
        disableButtons();

        // The session and OTP stored on the activity by the earlier reset steps are sent together
        // with the new password.
        String session = ((PwdResetActivity)fragmentActivity).getSession();
        String otp = ((PwdResetActivity)fragmentActivity).getOTP();

        PwdResetSetPwdTask task = new PwdResetSetPwdTask(fragmentActivity.server, fragmentActivity.getApiKey(),
                context, this, session, password, otp);
        // The task runs asynchronously, and its result arrives in pwdChanged because this fragment
        // is passed as the callback.
        task.execute();
    }

    @Override
    public void pwdChanged(PwdResetSetPwdResponse response) {
        if (!response.wasSuccessful()) {
            if (this.et1 != null) {
                this.et1.setBackground(getResources().getDrawable(R.drawable.input_field_shape_oegv_error));
                this.et1.setTextColor(getResources().getColor(R.color.ThemeOegvError));
            }

            if (this.et2 != null) {
                this.et2.setBackground(getResources().getDrawable(R.drawable.input_field_shape_oegv_error));
                this.et2.setTextColor(getResources().getColor(R.color.ThemeOegvError));
            }

            if (errorView != null) {
                errorView.setVisibility(View.VISIBLE);
                errorView.setText(R.string.lanrotia_pwd_reset_dlg_msg_10);
            }

            enableButtons();
        }
        else {
            ResetPwdPollingFragment fragment = new ResetPwdPollingFragment();
            fragment.PollingId = response.getPollingId();
            FragmentUtil.replaceFragment(fragmentActivity, fragment);
        }
    }

    @Override
    public boolean handleCancel() {
        OegvDialogs.CreatePwdResetCancelDlg(context, fragmentActivity).show();
        return true;
    }
}
