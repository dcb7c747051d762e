/*
 * Runs an upgrade step that changes the signing method on the server and, once the server agrees,
 * switches local signing confirmation to biometrics. A click disables the next button, shows the
 * progress bar and starts a ChangeSigningMethodTask with this fragment as listener. The response
 * restores the controls before acting on the status. On success the stored preferences are updated
 * and the activity returns to its start fragment. On failure the user sees an error message and
 * can try again.
 */
package at.lanrotia.mobsig.library.fragments;

import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import at.lanrotia.mobsig.library.R;
import at.lanrotia.mobsig.library.ResultCode;
import at.lanrotia.mobsig.library.constants.Status;
import at.lanrotia.mobsig.library.extendedUI.ViewUtils;
import at.lanrotia.mobsig.library.preferences.PreferenceData;
import at.lanrotia.mobsig.library.preferences.UserPreferences;
import at.lanrotia.mobsig.library.task.ChangeSigningMethodTask;
import at.lanrotia.mobsig.library.task.ChangeSigningMethodTaskListener;
import at.lanrotia.mobsig.library.util.NotifyUser;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Upgrade1Fragment extends DefaultFragment implements ChangeSigningMethodTaskListener {

    private static final Logger LOGGER = LoggerFactory.getLogger(Upgrade1Fragment.class);

    /**
     * Kept as fields because the click handler and the task callback run after onCreateView and
     * need to toggle these views.
     */
    private Button buttonNext = null;

    private ProgressBar progressBar = null;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LOGGER.info("onCreateView");

        title = fragmentActivity.getString(R.string.a_trust_signatur_app);

        View rootView = inflater.inflate(R.layout.fragment_lanrotia_upgrade1, container, false);
        // A null layout is reported to the activity as a general error, and no view is returned.
        if(rootView == null){
            LOGGER.error("rootView is null????");
            fragmentActivity.handleError(ResultCode.GENERAL_ERROR);
            return null;
        }

        progressBar = rootView.findViewById(R.id.progressBar4);
        if (progressBar != null) {
            // Hidden until a request is running. disableButtons makes it visible.
            progressBar.setIndeterminate(true);
            progressBar.setVisibility(View.GONE);
        }

        fragmentActivity.disableBackIcon();


        TextView line1 = rootView.findViewById(R.id.line1);
        if (line1 != null) {
            String line1Text = fragmentActivity.getString(R.string.fragment_lanrotia_upgrade1_msg);
            // The message resource holds HTML markup, which Html.fromHtml turns into styled text.
            line1.setText(Html.fromHtml(line1Text));
        }

        buttonNext = rootView.findViewById(R.id.buttonNext);
        if (buttonNext != null) {
            buttonNext.setOnClickListener(this::onClickStart);
        }

        return rootView;
    }

    private void disableButtons() {
        if(progressBar != null){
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

    private void onClickStart(View v){
        disableButtons();

        // Reads the server field straight from the activity, while UpdateSigningMethodFragment
        // takes it from preferences. Both pass 2 as the last argument.
        ChangeSigningMethodTask task = new ChangeSigningMethodTask(fragmentActivity.server, fragmentActivity.getApiKey(), this.context, this, 2);
        task.execute();
    }


    @Override
    public void receivedChangeSigningMethodResponse(Status status, int signingMethod) {
        // Runs before the status check, so the button is usable again after either outcome.
        enableButtons();

        if(Status.OK != status){
            String errTitle = getString(R.string.fragment_lanrotia_upgrade1_err_title);
            String errMsg = getString(R.string.fragment_lanrotia_upgrade1_err_msg);
            NotifyUser.notify(fragmentActivity, errTitle, errMsg);
        } else {
            // These preference updates happen only after the server reports OK, so a failed
            // request leaves the local settings unchanged.
            UserPreferences.setConfirmationNeeded(this.context, false);

            // switch to use biometrics to sign
            PreferenceData.setSecondFactorSigningKeyBiometric(this.context, true);
            // The two flags are set as a pair: biometric on, device PIN off.
            PreferenceData.setSecondFactorSigningKeyDevicePin(this.context, false);

            fragmentActivity.goToStartFragment();
        }
    }
}
