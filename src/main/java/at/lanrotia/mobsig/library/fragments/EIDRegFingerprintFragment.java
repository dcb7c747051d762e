/*
 * Signs a server-issued challenge with the second-factor private key behind a biometric prompt and
 * uploads the signature to finish an e-ID activation. The caller sets tanData and sessionId.
 * onCreateView then builds an ATSecureElementManager with this fragment as its callback, sets the
 * prompt texts, and starts signing from the button or, under the oegv theme, on its own. sign
 * stores the bytes to sign in tbs and hands the key to the manager, which answers through
 * onATSecureElementManagerSucceeded or onATSecureElementManagerError. On success, finishSignature
 * signs tbs, Base64-encodes the result and submits it with the TAN and sessionId, and
 * submitSignatureFinished routes to the status screen or to handleError.
 */
package at.lanrotia.mobsig.library.fragments;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.security.keystore.KeyPermanentlyInvalidatedException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import at.lanrotia.mobsig.library.R;
import at.lanrotia.mobsig.library.ResultCode;
import at.lanrotia.mobsig.library.SecureElementManager.ATSecureElementError;
import at.lanrotia.mobsig.library.SecureElementManager.ATSecureElementManager;
import at.lanrotia.mobsig.library.SecureElementManager.ATSecureElementManagerCallback;
import at.lanrotia.mobsig.library.SecureElementManager.SEMResultCode;
import at.lanrotia.mobsig.library.constants.Status;
import at.lanrotia.mobsig.library.dataClasses.TANData;
import at.lanrotia.mobsig.library.extendedUI.ViewUtils;
import at.lanrotia.mobsig.library.task.SubmitSignatureListener;
import at.lanrotia.mobsig.library.task.SubmitSignatureTask;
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

public class EIDRegFingerprintFragment extends DefaultFragment implements
        ATSecureElementManagerCallback, SubmitSignatureListener {

    private static final Logger LOGGER = LoggerFactory.getLogger(EIDRegFingerprintFragment.class);

    private View rootView;
    private Button buttonNext;

    /**
     * Must be set before the view is created: onCreateView reads getSmsText() from it when present.
     */
    public TANData tanData;
    /**
     * Passed unchanged to SubmitSignatureTask along with the signature; it is not checked for null
     * here.
     */
    public String sessionId;

    /**
     * Created anew on each onCreateView, with this fragment receiving its results.
     */
    private ATSecureElementManager secureElementManager;
    /**
     * Written by sign and read later by finishSignature, so the success callback signs whatever
     * challenge sign stored last.
     */
    private byte[] tbs;
    private ProgressBar progressBar = null;

    public EIDRegFingerprintFragment() { }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LOGGER.info("onCreateView");

        secureElementManager = new ATSecureElementManager(context, fragmentActivity, this, false);

        rootView = null;

        if (ThemeUtil.isOegv(context)) {
            title = getString(R.string.oegv_eid_finish_activation_title);
            rootView = inflater.inflate(R.layout.fragment_oegv_eid_reg_fingerprint, container, false);
            fragmentActivity.disableBackIcon();

        } else {
            title = getString(R.string.lanrotia_eid_reg_title);
            rootView = inflater.inflate(R.layout.fragment_lanrotia_eid_reg_fingerprint, container, false);
        }

        // The bar stays hidden until signing starts; every use is null-checked in case the layout
        // lacks it.
        progressBar = (ProgressBar) rootView.findViewById(R.id.progressBar3);
        if (progressBar != null) {
            progressBar.setVisibility(View.GONE);
        }

        if (ThemeUtil.isOegv(context)) {
            secureElementManager.setTile(getString(R.string.oegv_biometric_registaration_dialog_title));
            secureElementManager.setDescription(getString(R.string.oegv_biometric_registaration_dialog_description));

        } else {
            secureElementManager.setTile(getString(R.string.biometric_registaration_dialog_title));
            secureElementManager.setDescription(getString(R.string.biometric_registaration_dialog_description));
        }

        secureElementManager.setNegativeButtonText(getString(R.string.button_cancel));

        buttonNext = (Button) rootView.findViewById(R.id.buttonNext);
        if (buttonNext != null) {
            buttonNext.setOnClickListener(
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            eidRegFingerprintClick();
                        }
                    }
            );
        }

        TextView tv = (TextView) rootView.findViewById(R.id.eid_message_name);
        if (tv != null && tanData != null) {
            tv.setText(getString(R.string.eid_reg_fingerprint_text_1) + " " + tanData.getSmsText());
        }

        TextView tvMessage3 = (TextView) rootView.findViewById(R.id.eid_message3);
        if (tvMessage3 != null) {
            if (ThemeUtil.isOegv(context))
                tvMessage3.setText(getString(R.string.eid_reg_fingerprint_text));
            else
                tvMessage3.setText(getString(R.string.lanrotia_eid_reg_fingerprint_text));
        }

        if (ThemeUtil.isOegv(context)) {
            // Posting to the main looper runs the start at least 100 ms later, after onCreateView
            // has returned its view.
            Handler handler = new Handler(Looper.getMainLooper());

            // start the biometric prompt automatically after a short delay
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    eidRegFingerprintClick();
                }
            }, 100);
        }

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    public void eidRegFingerprintClick()
    {
        // Guards the button and auto-start paths. onCreateView skips the message text when tanData
        // is missing.
        if (tanData == null) {
            fragmentActivity.handleError(ResultCode.GENERAL_ERROR);
            return;
        }

        // Reference value and nonce are joined without a separator, e.g. "R1" and "N9" give
        // "R1N9".
        String toBeSigned = tanData.getReferenceValue() + tanData.getNonceToSign();
        sign(toBeSigned);
    }

    /**
     * Blocks the button and shows progress while a prompt or an upload is in flight; enableView
     * undoes both.
     */
    private void disableView() {
        ViewUtils.disable(buttonNext);
        if (progressBar != null) {
            progressBar.setVisibility(View.VISIBLE);
        }
    }

    private void enableView() {
        ViewUtils.enable(buttonNext);
        if (progressBar != null) {
            progressBar.setVisibility(View.GONE);
        }
    }

    public void sign(String toBeSigned) {
        disableView();

        try {
            // Encoded here rather than in finishSignature, so the bytes are fixed before the
            // prompt opens.
            tbs = toBeSigned.getBytes(StandardCharsets.UTF_8);

            PrivateKey privateKey = SecondFactorKey.getPrivateKey();

            // execute secure element manager
            SEMResultCode code = secureElementManager.execute(privateKey);
            // A non-OK result keeps the view disabled and reports a general error.
            if (SEMResultCode.OK != code) {
                LOGGER.error("error execute biometricmanager");
                fragmentActivity.handleError(ResultCode.GENERAL_ERROR);
            }
        } catch (KeyPermanentlyInvalidatedException ex) {
            // For an invalidated key, only the oegv theme reports error 8. Outside it the error is
            // logged and the view is re-enabled.
            LOGGER.error("KeyPermanentlyInvalidatedException", ex);
            if (ThemeUtil.isOegv(context)) {
                fragmentActivity.handleError(ResultCode.KEY_INVALIDATED);
            } else {
                enableView();
            }

        } catch (Exception ex) {
            // Any other exception, for example from the key lookup, is logged and the button is
            // re-enabled so the user can retry.
            LOGGER.error("Exception", ex);
            enableView();
        }
    }


    @Override
    public void onATSecureElementManagerSucceeded(Signature signature) {
        LOGGER.debug("onATBiometricManagerSucceeded");
        finishSignature(signature);
    }

    @Override
    public void onATSecureElementManagerError(ATSecureElementError error, String errorMessage) {
        // Cancel, timeout, failure and an invalidated key only re-enable the button; unlike sign,
        // a KEY_INVALIDATED callback does not call handleError.
        switch (error) {
            case CANCELED:
            case NEGATIVE_BUTTON:
            case USER_CANCELED:
                LOGGER.debug("onATBiometricManagerError: canceled");
                enableView();
                break;

            case TIMEOUT:
                LOGGER.debug("onATBiometricManagerError: timeout");
                enableView();
                break;

            case FAILED:
                LOGGER.debug("onATBiometricManagerError: failed");
                enableView();
                break;

            case KEY_INVALIDATED:
                LOGGER.debug("onATBiometricManagerError: KEY_INVALIDATED");
                enableView();
                break;

            case PASSWORD_COMPLEXITY:
                LOGGER.debug("onATBiometricManagerError: PASSWORD_COMPLEXITY");
                if (!ThemeUtil.isOegv(context)) {
                    NotifyUser.displaySecureElementErrorPwdComplexity(fragmentActivity);
                }
                break;

            // Any other error shows its message in a dialog outside the oegv theme, then
            // re-enables the view.
            default:
                LOGGER.debug("onATBiometricManagerError: (" + error + ") " + errorMessage);
                if (!ThemeUtil.isOegv(context)) {
                    NotifyUser.displaySecureElementErrorOther(fragmentActivity, errorMessage);
                }
                enableView();
                break;
        }
    }

    private void finishSignature(Signature signature) {

        // Keeps the button locked and the progress visible for the whole upload; this path never
        // calls enableView.
        disableView();

        try {
            // sign the data
            signature.update(tbs);
            LOGGER.debug("sign");

            byte[] data = signature.sign();

            // For example, a 64-byte signature becomes 88 Base64 characters, since every 3 bytes
            // map to 4 characters and the last group is padded.
            String stringSignature = Base64.toBase64String(data);

            // execute async task -> submit signature
            SubmitSignatureTask sTask = new SubmitSignatureTask(fragmentActivity.server, fragmentActivity.getApiKey(), context, this,
                    tanData.getTan(), stringSignature, sessionId);
            sTask.execute();

        } catch (Exception ex) {
            LOGGER.error("fingerprintSuccessful throws exception: ", ex);
            fragmentActivity.handleError(ResultCode.GENERAL_ERROR);
        }
    }

    @Override
    public void submitSignatureFinished(Status status) {

        // Only Status.OK advances; every other status becomes a general error.
        if (status == Status.OK) {
            FragmentUtil.replaceFragment(fragmentActivity, EIDGetStatusFragment.class);

        } else {
            fragmentActivity.handleError(ResultCode.GENERAL_ERROR);
        }

    }

}
