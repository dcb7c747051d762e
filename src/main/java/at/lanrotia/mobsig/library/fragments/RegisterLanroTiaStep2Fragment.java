/*
 * Consent step that starts activation through the secure element. The two switches decide whether
 * Next is enabled and are passed on as flags, and a Next tap hands them to a new ActivationHelper.
 * This fragment is the helper's callback, so a secure element error or success comes back here and
 * is forwarded to the helper first. Afterwards the controls are re-enabled with a message, or the
 * flow moves on to RegisterStep2Fragment. Activity results are also passed to the helper that
 * holds the running confirmation.
 */
package at.lanrotia.mobsig.library.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import at.lanrotia.mobsig.library.R;
import at.lanrotia.mobsig.library.ResultCode;
import at.lanrotia.mobsig.library.SecureElementManager.ATSecureElementError;
import at.lanrotia.mobsig.library.SecureElementManager.ATSecureElementManagerCallback;
import at.lanrotia.mobsig.library.extendedUI.ViewUtils;
import at.lanrotia.mobsig.library.preferences.PreferenceData;
import at.lanrotia.mobsig.library.util.ActivationHelper;
import at.lanrotia.mobsig.library.util.FragmentUtil;
import at.lanrotia.mobsig.library.util.NotifyUser;

import java.security.Signature;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RegisterLanroTiaStep2Fragment extends DefaultFragment implements ATSecureElementManagerCallback {

    private static final Logger LOGGER = LoggerFactory.getLogger(RegisterLanroTiaStep2Fragment.class);

    private Button buttonNext = null;

    /**
     * These view references are looked up in onCreateView and reused by onResume, switchChanged
     * and the enable helpers. Any of them stays null if the layout lacks its id, and the code
     * checks for null except where it hands them to FragmentHelper or ViewUtils.
     */
    private SwitchCompat switch1 = null;
    private SwitchCompat switch2 = null;
    private View boxView = null;
    private TextView boxViewTxt = null;
    private View boxViewButton = null;
    private TextView boxViewButtonText = null;

    /**
     * Indeterminate spinner, hidden until a confirmation is running.
     */
    private ProgressBar progressBar = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LOGGER.info("onCreateView");

        title = fragmentActivity.getString(R.string.a_trust_signatur_app);

        //inflate view
        View rootView = inflater.inflate(R.layout.fragment_lanrotia_new_register_2, container, false);
        if (rootView ==null) {
            LOGGER.error("rootView is null????");
            fragmentActivity.handleError(ResultCode.GENERAL_ERROR);
            return null;
        }

        progressBar = rootView.findViewById(R.id.progressBar4);
        if (progressBar != null) {
            progressBar.setIndeterminate(true);
            progressBar.setVisibility(View.GONE);
        }

        TextView txtView1 = rootView.findViewById(R.id.line1);
        if (txtView1 != null) {
            txtView1.setText(Html.fromHtml(fragmentActivity.getString(R.string.lanrotia_register_2_text)));
        }

        switch1 = rootView.findViewById(R.id.switch1);
        switch2 = rootView.findViewById(R.id.switch2);
        boxView = rootView.findViewById(R.id.boxView);
        boxViewTxt = rootView.findViewById(R.id.boxViewTxt);
        boxViewButton = rootView.findViewById(R.id.boxViewButton);
        boxViewButtonText = rootView.findViewById(R.id.boxViewButtonText);

        // Both helpers set up the switches and the info box before the click listeners are
        // attached.
        FragmentHelper.initSwitches(context, switch1, switch2);
        FragmentHelper.initBoxView(context, boxView, boxViewTxt, boxViewButton, boxViewButtonText);

        if (switch1 != null) {
            // Click listeners drive the state of Next, not checked-change listeners, so only a
            // user tap re-evaluates it. Code that changes the switches must call switchChanged
            // itself, as onCreateView and onResume do.
            switch1.setOnClickListener(v -> switchChanged());
        }
        if (switch2 != null) {
            switch2.setOnClickListener(v -> switchChanged());
        }

        buttonNext = rootView.findViewById(R.id.buttonNext);
        if (buttonNext != null) {
            buttonNext.setOnClickListener(this::onClickStart);
        }

        fragmentActivity.disableBackIcon();

        // This is the same server reset as in RegisterLanroTiaStep1Fragment. It is repeated here
        // because RegisterLanroTiaInfo4Fragment can open this step directly.
        PreferenceData.setServer(fragmentActivity, "automatic");

        // Sets the first enabled state of Next from the switches that were just initialised.
        switchChanged();

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();

        // On every return to the screen the switches and the box are set up again, then Next is
        // re-evaluated so it matches the refreshed switch state.
        FragmentHelper.initSwitches(context, switch1, switch2);
        FragmentHelper.initBoxView(context, boxView, boxViewTxt, boxViewButton, boxViewButtonText);

        switchChanged();
    }

    @Override
    public void onDestroy() {
        LOGGER.info("onDestroy");
        super.onDestroy();
    }

    /**
     * Next is enabled while at least one switch is on: off/off disables it, and on/off, off/on or
     * on/on enable it. If either switch is missing, the button is left as it is.
     */
    private void switchChanged() {
        if (switch1 != null && switch2 != null) {
            if (!switch1.isChecked() && !switch2.isChecked()) {
                if (buttonNext != null) {
                    buttonNext.setEnabled(false);
                }
            } else {
                if (buttonNext != null) {
                    buttonNext.setEnabled(true);
                }
            }
        }
    }

    /**
     * Shows the spinner and blocks Next and the info box button while the secure element works, so
     * the user is not offered a second start during a running confirmation.
     */
    private void disableButtons() {
        if (progressBar != null) {
            progressBar.setVisibility(View.VISIBLE);
        }
        ViewUtils.disable(buttonNext);
        ViewUtils.disable(boxViewButton);
    }

    private void enableButtons() {
        if (progressBar != null) {
            progressBar.setVisibility(View.GONE);
        }
        ViewUtils.enable(buttonNext);
        ViewUtils.enable(boxViewButton);
    }

    /**
     * A new helper is created on each Next tap and kept here, so the asynchronous callbacks and
     * activity results reach the helper that started the confirmation. It stays null until the
     * first tap.
     */
    private ActivationHelper activationHelper = null;

    private void onClickStart (View view) {
        LOGGER.info("onClickStart");

        // The controls are disabled before the helper runs. Each failure path below and in the
        // callbacks turns them back on.
        disableButtons();

        // A missing switch counts as off, so the helper gets false for it.
        boolean checked1 = false;
        if (switch1 != null) {
            checked1 = switch1.isChecked();
        }

        boolean checked2 = false;
        if (switch2 != null) {
            checked2 = switch2.isChecked();
        }

        activationHelper = new ActivationHelper(context, fragmentActivity, this);
        // disableNextView is set before starting. On success this fragment opens
        // RegisterStep2Fragment itself, in onATSecureElementManagerSucceeded.
        activationHelper.disableNextView = true;
        boolean success = activationHelper.confirmWithSecureElement(checked1, checked2);
        // A false return is treated as an immediate failure: a generic error is shown and the
        // controls are restored here.
        if (!success) {
            LOGGER.error("confirmWithSecureElement failed");
            NotifyUser.displaySecureElementErrorOther(fragmentActivity, null);
            enableButtons();
        }
    }

    @Override public void onATSecureElementManagerError(ATSecureElementError error, String errorMessage) {
        LOGGER.warn("onATSecureElementManagerError");

        // returnCode keeps 1 when no helper exists. The chain below then picks its branch by
        // comparing that value with the ResultCode constants.
        int returnCode = 1;
        if (activationHelper != null) {
            // The helper turns the secure element error into a ResultCode value, and that value
            // selects the message below.
            returnCode = activationHelper.onATSecureElementManagerError(error, errorMessage);
        }

        // ERROR_PASSWORD_COMPLEXITY shows the password-complexity message, ERROR_BIOMETRIC_UNKNOWN
        // shows the message from the secure element, and any other code shows a generic error.
        // Every branch enables the buttons again.
        if (ResultCode.ERROR_PASSWORD_COMPLEXITY == returnCode) {
            NotifyUser.displaySecureElementErrorPwdComplexity(fragmentActivity);
            enableButtons();

        } else if(ResultCode.ERROR_BIOMETRIC_UNKNOWN == returnCode) {
            NotifyUser.displaySecureElementErrorOther(fragmentActivity, errorMessage);
            enableButtons();

        } else {
            NotifyUser.displaySecureElementErrorOther(fragmentActivity, null);
            enableButtons();
        }
    }

    @Override  public void onATSecureElementManagerSucceeded(Signature signature) {
        LOGGER.info("onATBiometricManagerSucceeded");

        // A success that arrives without a helper, for example before any Next tap, is handled as
        // a generic error.
        if (activationHelper == null) {
            NotifyUser.displaySecureElementErrorOther(fragmentActivity, null);
            enableButtons();
            return;
        }

        // The helper processes the signature first. The flow moves on only if it returns true.
        boolean success = activationHelper.onATSecureElementManagerSucceeded(signature);
        if (!success) {
            LOGGER.info("onATSecureElementManagerSucceeded returned false");

            NotifyUser.displaySecureElementErrorOther(fragmentActivity, null);
            enableButtons();
            return;
        }

        // A new RegisterStep2Fragment replaces this screen. The buttons stay disabled because this
        // view is being left.
        RegisterStep2Fragment fragment = new RegisterStep2Fragment();
        FragmentUtil.replaceFragment(fragmentActivity, fragment);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // A result that arrives before Start was clicked has no helper and is ignored.
        if (activationHelper != null) {
            activationHelper.onActivityResult(requestCode, resultCode, data);
        }
    }
}
