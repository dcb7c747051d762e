/*
 * Signs the TAN data's reference value joined with its nonce, using the existing second-factor
 * private key, and passes the Base64 result on to the key-replacement step. A click builds the
 * bytes to sign and hands the private key to ATSecureElementManager.execute. The manager answers
 * later through onATSecureElementManagerSucceeded or onATSecureElementManagerError. On success the
 * delivered Signature is fed the stored bytes, and the signature goes to a new
 * ChangeSigAuth4Fragment together with the TAN data, session id and key flags; that fragment then
 * replaces this one. setTanData must be called before the button is pressed, because onClickStart
 * reads tanData outside its try block.
 */
package at.lanrotia.mobsig.library.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.security.keystore.KeyPermanentlyInvalidatedException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;

import at.lanrotia.mobsig.library.R;
import at.lanrotia.mobsig.library.ResultCode;
import at.lanrotia.mobsig.library.SecureElementManager.ATSecureElementError;
import at.lanrotia.mobsig.library.SecureElementManager.ATSecureElementManager;
import at.lanrotia.mobsig.library.SecureElementManager.ATSecureElementManagerCallback;
import at.lanrotia.mobsig.library.SecureElementManager.SEMResultCode;
import at.lanrotia.mobsig.library.constants.Status;
import at.lanrotia.mobsig.library.dataClasses.TANData;
import at.lanrotia.mobsig.library.extendedUI.ViewUtils;
import at.lanrotia.mobsig.library.used.ConfirmCallbackInterface;
import at.lanrotia.mobsig.library.util.FragmentUtil;
import at.lanrotia.mobsig.library.util.NotifyUser;
import at.lanrotia.mobsig.library.util.SecondFactorKey;
import at.lanrotia.mobsig.library.util.ThemeUtil;

import java.nio.charset.StandardCharsets;
import java.security.PrivateKey;
import java.security.Signature;

import org.bouncycastle.util.encoders.Base64;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ChangeSigAuth3Fragment extends DefaultFragment implements ATSecureElementManagerCallback, ConfirmCallbackInterface {
    private static final Logger LOGGER = LoggerFactory.getLogger(ChangeSigAuth3Fragment.class);
    /**
     * Request id handed to NotifyUser.notifyError for the key-invalidated dialog; confirm receives
     * the dialog's answer but does not look at the id.
     */
    private static final int ID_KEY_INVALIDATED = 1;

    private Button buttonNext = null;
    private ProgressBar progressBar = null;
    /**
     * Session id is not used here; it is only forwarded to the next fragment.
     */
    private String SessionId = null;
    /**
     * The key flags do not affect signing in this fragment (execute gets only the key); they are
     * only forwarded to ChangeSigAuth4Fragment.
     */
    private boolean biometric = false;
    private boolean devicePin = false;
    private TANData tanData = null;
    /**
     * UTF-8 bytes built in onClickStart and kept in a field, because the signing itself happens
     * later in the asynchronous success callback; it stays null until the first click.
     */
    private byte[] tbsb = null;

    private ATSecureElementManager secureElementManager;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LOGGER.info("onCreateView");
        // title is a static field shared by every DefaultFragment; DefaultFragment.onResume puts
        // it on the activity, so this assignment picks the title shown once this fragment resumes.
        title = fragmentActivity.getString(R.string.a_trust_signatur_app);
        View rootView = inflater.inflate(R.layout.fragment_lanrotia_sig_auth_3, container, false);

        if (rootView == null) {
            LOGGER.error("rootView is null????");
            fragmentActivity.handleError(ResultCode.GENERAL_ERROR);
            return null;
        } else {
            // The progress bar starts hidden; disableButtons and enableButtons toggle it while a
            // signing request is pending.
            progressBar = rootView.findViewById(R.id.progressBar2);
            if (progressBar != null) {
                progressBar.setIndeterminate(true);
                progressBar.setVisibility(View.GONE);
            }
            buttonNext = rootView.findViewById(R.id.buttonNext);
            if (buttonNext != null)
                buttonNext.setOnClickListener(this::onClickStart);


            // The manager is rebuilt with every view creation, and its dialog texts are set before
            // any execute call can show them.
            secureElementManager = new ATSecureElementManager(context, fragmentActivity, this, false);
            secureElementManager.setTile(getString(R.string.settings_sig_auth3_dlg_title));
            secureElementManager.setDescription(getString(R.string.settings_sig_auth3_dlg_msg));
            secureElementManager.setNegativeButtonText(getString(R.string.button_cancel));

        }
        return rootView;
    }


    /**
     * Showing progress and disabling the button stops a second start while the secure element
     * prompt is open; every error callback calls enableButtons to undo it.
     */
    private void disableButtons() {
        if (progressBar != null) progressBar.setVisibility(View.VISIBLE);
        ViewUtils.disable(buttonNext);
    }

    private void enableButtons() {
        if (progressBar != null) progressBar.setVisibility(View.GONE);
        ViewUtils.enable(buttonNext);
    }


    private void onClickStart(View v) {
        disableButtons();

        // Example: reference value "AB12" and nonce "xyz" give "AB12xyz", and the UTF-8 bytes of
        // that string are what gets signed.
        String tbs = tanData.getReferenceValue() + tanData.getNonceToSign();

        try {
            tbsb = tbs.getBytes(StandardCharsets.UTF_8);

            // Either this key lookup or execute can throw KeyPermanentlyInvalidatedException,
            // which is handled by the first catch below.
            PrivateKey privateKey = SecondFactorKey.getPrivateKey();
            SEMResultCode semResultCode = secureElementManager.execute(privateKey);
            // A non-OK result means the manager did not start the prompt; the flow ends through
            // handleError with the true flag.
            if (SEMResultCode.OK != semResultCode) {
                LOGGER.error("error execute biometricmanager");
                fragmentActivity.handleError(ResultCode.GENERAL_ERROR, true);
            }
        } catch (KeyPermanentlyInvalidatedException e) {
            // In isOegv contexts the activity handles KEY_INVALIDATED itself; otherwise a dialog
            // with ID_KEY_INVALIDATED is shown, and confirming it ends up in confirm().
            if (ThemeUtil.isOegv(context))
                fragmentActivity.handleError(ResultCode.KEY_INVALIDATED, true);
            else
                NotifyUser.notifyError(fragmentActivity, getString(R.string.error_second_factor_key_invalidated), this, ID_KEY_INVALIDATED);
            enableButtons();
        } catch (Exception ex) {
            // Other exceptions are only logged; the button is enabled again so the user can retry,
            // and no message is shown.
            LOGGER.error("Exception", ex);
            enableButtons();
        }

    }


    @Override
    public void onATSecureElementManagerError(ATSecureElementError error, String message) {
        // Most error kinds only log; PASSWORD_COMPLEXITY and any kind not listed also show a
        // dialog unless isOegv. Every case falls through to enableButtons.
        switch (error) {
            case TIMEOUT:
                LOGGER.debug("onATBiometricManagerError: timeout");
                break;
            case CANCELED:
            case NEGATIVE_BUTTON:
            case USER_CANCELED:
                LOGGER.debug("onATBiometricManagerError: canceled");
                break;
            case FAILED:
                LOGGER.debug("onATBiometricManagerError: failed");
                break;
            case KEY_INVALIDATED:
                LOGGER.debug("onATBiometricManagerError: KEY_INVALIDATED");
                break;
            case PASSWORD_COMPLEXITY:
                LOGGER.debug("onATBiometricManagerError: PASSWORD_COMPLEXITY");
                if (!ThemeUtil.isOegv(context))
                    NotifyUser.displaySecureElementErrorPwdComplexity(fragmentActivity);

                break;
            default:
                LOGGER.debug("onATBiometricManagerError: (" + error + ") " + message);
                if (!ThemeUtil.isOegv(context)) {
                    NotifyUser.displaySecureElementErrorOther(fragmentActivity, message);
                }
                break;
        }

        enableButtons();

    }

    @Override
    public void onATSecureElementManagerSucceeded(Signature signature) {
        LOGGER.debug("onATBiometricManagerSucceeded");

        // The Signature delivered by the manager must receive exactly the bytes prepared in
        // onClickStart before sign is called.
        try {
            //Signatur erzeugen
            signature.update(tbsb);
            byte[] realSignature = signature.sign();
            // This Base64 text is what ChangeSigAuth4Fragment gets through setSignature and later
            // sends to the server as AuthSignatur.
            String signatureStr = Base64.toBase64String(realSignature);
            ChangeSigAuth4Fragment signatureConfirmation = new ChangeSigAuth4Fragment();

            signatureConfirmation.setTanData(tanData);
            signatureConfirmation.setSessionId(SessionId);
            signatureConfirmation.setSignature(signatureStr);
            signatureConfirmation.setKeyConfig(biometric, devicePin);

            // Only the values set just above carry over to the next step.
            FragmentUtil.replaceFragment(fragmentActivity, signatureConfirmation);
        } catch (Exception ex) {
            // Any failure while signing or building the next fragment ends the flow with
            // GENERAL_ERROR.
            LOGGER.error("fingerprintSuccessful throws exception: ", ex);
            fragmentActivity.handleError(ResultCode.GENERAL_ERROR, true);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Activity results go to the manager as well as to the superclass.
        secureElementManager.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void confirm(int id) {
        // Reached after the key-invalidated dialog; the flow ends with Status.FAILURE whatever id
        // is passed.
        fragmentActivity.handleError(Status.FAILURE, true);
    }

    public void setKeyConfig(boolean biometric, boolean devicePin) {
        this.biometric = biometric;
        this.devicePin = devicePin;
    }

    public void setSessionId(String sessionId) {
        SessionId = sessionId;
    }

    public void setTanData(TANData tanData) {
        this.tanData = tanData;
    }
}
