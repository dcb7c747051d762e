/*
 * Finishes a migration by confirming a new key through the secure element and sending its
 * certificate request to the server. setSessionId and setTanData have to be called before the key
 * is confirmed, because the success callback passes the session id and the TAN to
 * EndMigrationTask. A click reads the stored second-factor preferences and asks ActivationHelper
 * to confirm. The helper receives this fragment's secure element errors and activity results, and
 * endMigrationFinished picks the next screen from the server response. The next button stays
 * disabled while a step is pending and is enabled again on the paths that let the user retry.
 */
package at.lanrotia.mobsig.library.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;

import at.lanrotia.mobsig.library.R;
import at.lanrotia.mobsig.library.ResultCode;
import at.lanrotia.mobsig.library.SecureElementManager.ATSecureElementError;
import at.lanrotia.mobsig.library.SecureElementManager.ATSecureElementManagerCallback;
import at.lanrotia.mobsig.library.constants.Status;
import at.lanrotia.mobsig.library.dataClasses.BasicResponse;
import at.lanrotia.mobsig.library.dataClasses.TANData;
import at.lanrotia.mobsig.library.extendedUI.ViewUtils;
import at.lanrotia.mobsig.library.preferences.PreferenceData;
import at.lanrotia.mobsig.library.task.EndMigrationTask;
import at.lanrotia.mobsig.library.task.EndMigrationTaskListener;
import at.lanrotia.mobsig.library.util.ActivationHelper;
import at.lanrotia.mobsig.library.util.FragmentUtil;
import at.lanrotia.mobsig.library.util.NotifyUser;

import java.security.Signature;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Upgrade2NewKeyFragment extends DefaultFragment implements ATSecureElementManagerCallback, EndMigrationTaskListener {
    private static final Logger LOGGER = LoggerFactory.getLogger(Upgrade2NewKeyFragment.class);

    private Button buttonNext = null;
    /**
     * Passed unchanged to EndMigrationTask. It is set through setSessionId.
     */
    private String SessionId = null;
    /**
     * Only its TAN is used, when the migration is ended. It has to be set before
     * onATSecureElementManagerSucceeded reaches that call.
     */
    private TANData tanData = null;

    private ActivationHelper activationHelper;



    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LOGGER.info("onCreateView");
        title = fragmentActivity.getString(R.string.a_trust_signatur_app);

        View rootView = inflater.inflate(R.layout.fragment_lanrotia_upgrade2_newkey, container, false);
        if(rootView == null){
            LOGGER.error("rootView is null????");
            fragmentActivity.handleError(ResultCode.GENERAL_ERROR);
            return null;
        }

        // The progress bar is only set up and hidden here. Nothing in this fragment makes it
        // visible.
        ProgressBar progressBar = rootView.findViewById(R.id.progressBar4);
        if (progressBar != null) {
            progressBar.setIndeterminate(true);
            progressBar.setVisibility(View.GONE);
        }

        fragmentActivity.disableBackIcon();

        buttonNext = rootView.findViewById(R.id.buttonNext);
        if (buttonNext != null) {
            buttonNext.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    onClickStart(v);
                }
            });
        }

        // The helper is created with this fragment as its callback, so the secure element results
        // come back to the callback methods below.
        activationHelper = new ActivationHelper(context, fragmentActivity, this);
        activationHelper.disableNextView = true;

        return rootView;
    }



    private void disableButtons(){
        ViewUtils.disable(buttonNext);
    }

    private void enableButtons(){
        ViewUtils.enable(buttonNext);
    }

    public void onClickStart(View v){
        disableButtons();

        // Both flags come from stored preferences, such as the biometric-on and device-PIN-off
        // pair that Upgrade1Fragment writes. The helper confirms according to them.
        boolean confirmWithBiometrics = PreferenceData.getSecondFactorSigningKeyBiometric(context);
        boolean confirmWithDevicePin = PreferenceData.getSecondFactorSigningKeyDevicePin(context);

        if(this.activationHelper != null) {
            // A false return means the confirmation did not start, so the button is enabled again
            // and the activity handles a general error. When confirmation does start, the button
            // stays disabled until a callback answers.
            if (!activationHelper.confirmWithSecureElement(confirmWithBiometrics, confirmWithDevicePin)) {
                enableButtons();
                fragmentActivity.handleError(ResultCode.GENERAL_ERROR);
            }
        }
    }

    @Override
    public void onATSecureElementManagerError(ATSecureElementError atSecureElementError, String message) {
        // The helper handles the error first, then the button is enabled so the user can retry.
        if(this.activationHelper != null){
            this.activationHelper.onATSecureElementManagerError(atSecureElementError, message);
        }
        enableButtons();
    }

    @Override
    public void onATSecureElementManagerSucceeded(Signature signature) {
        LOGGER.debug("onATBiometricManagerSucceeded");
        // Without a helper there is no certificate request to send, so the button is enabled again
        // and nothing else happens.
        if(this.activationHelper == null){
            enableButtons();
            return;
        }
        // A false return from the helper stops here without ending the migration.
        if(!this.activationHelper.onATSecureElementManagerSucceeded(signature)){
            return;
        }

        // The CSR is read from the helper only after the helper has processed the signature, which
        // is why this call comes after it.
        new EndMigrationTask(this.context, fragmentActivity.getApiKey(), fragmentActivity.server, SessionId, this.activationHelper.getCsr(), tanData.getTan(), this).execute();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if(this.activationHelper != null){
            // Every activity result is passed on to the helper after the default handling.
            this.activationHelper.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void endMigrationFinished(BasicResponse basicResponse) {
        // The branches are checked in order. OK moves to the success screen, and a network error
        // goes to the activity's no-network handling. A non-empty server message is shown and the
        // button enabled for a retry. Any other status goes to the activity with that status. Only
        // the message branch enables the button again.
        if(basicResponse.hasStatusOk()){
            FragmentUtil.replaceFragment(fragmentActivity, Upgrade2SuccessFragment.class);
        } else if(basicResponse.getStatus() == Status.NETWORK_ERROR){
            fragmentActivity.handleError(ResultCode.NO_NETWORK, false);
        } else if(basicResponse.getErrorMessage() != null && !basicResponse.getErrorMessage().isEmpty()) {
            NotifyUser.notifyError(fragmentActivity, basicResponse.getErrorMessage());
            enableButtons();
        }else{
            LOGGER.error("endMigration erroneous");
            fragmentActivity.handleError(basicResponse.getStatus(), false);
        }
    }

    public void setSessionId(String sessionId) {
        this.SessionId = sessionId;
    }

    public void setTanData(TANData tanData) {
        this.tanData = tanData;
    }
}
