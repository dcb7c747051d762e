/*
 * Signs a string made from the reference value and the nonce with the second-factor private key,
 * behind a biometric prompt run by ATSecureElementManager, then submits the Base64 signature to
 * the server. sign() stores the bytes in tbsb and starts the manager, which calls back
 * onATSecureElementManagerSucceeded with a Signature or onATSecureElementManagerError. On success
 * the signature goes to SubmitSignatureTask, whose outcome returns through
 * submitSignatureFinished. There, m_NextStep picks the password-reset or the normal follow-up
 * screen. Buttons are disabled when signing starts and re-enabled on the error paths and after the
 * submit result.
 */
package at.lanrotia.mobsig.library.fragments;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.security.keystore.KeyPermanentlyInvalidatedException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import at.lanrotia.mobsig.library.R;
import at.lanrotia.mobsig.library.ResultCode;
import at.lanrotia.mobsig.library.SecureElementManager.ATSecureElementError;
import at.lanrotia.mobsig.library.SecureElementManager.ATSecureElementManager;
import at.lanrotia.mobsig.library.SecureElementManager.ATSecureElementManagerCallback;
import at.lanrotia.mobsig.library.SecureElementManager.SEMResultCode;
import at.lanrotia.mobsig.library.constants.ButtonLabel;
import at.lanrotia.mobsig.library.constants.NextStep;
import at.lanrotia.mobsig.library.constants.Status;
import at.lanrotia.mobsig.library.preferences.UserPreferences;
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

/**
 * The fragment passes itself as the callback to both the secure element manager and the submit
 * task, so all asynchronous results come back to the methods of this class.
 */
public class SignFingerprintFragment extends BaseSignFragment implements SubmitSignatureListener, ATSecureElementManagerCallback {

    private static final Logger LOGGER = LoggerFactory.getLogger(SignFingerprintFragment.class);
    /**
     * A new manager is created on each sign() call and kept here so that onActivityResult can
     * forward results to the one currently running.
     */
    private ATSecureElementManager secureElementManager;
    /**
     * Written by sign() and read later in the success callback, so it must be set before the
     * manager reports success.
     */
    private byte[] tbsb = null;
    /**
     * notSpecified falls into the normal TAN flow in submitSignatureFinished; only pwdResetStart
     * and pwdResetChange select the password-reset screens.
     */
    private NextStep m_NextStep = NextStep.notSpecified;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LOGGER.info("onCreateView");
        rootView = null;
        // The theme decides the layout and title; only the OEGV branch looks up sendButton and
        // sets its label from the activity's buttonLabelId.
        if (ThemeUtil.isOegv(context)) {
            title = getActivity().getString(R.string.sign_fingerprint_oegv_title_bar);
            rootView = inflater.inflate(R.layout.fragment_oegv_sign_fingerprint, container, false);
            sendButton = (Button) rootView.findViewById(R.id.buttonNext);
            if (sendButton != null) {
                sendButton.setText(ButtonLabel.getLabel(fragmentActivity, fragmentActivity.buttonLabelId));
            }
        }
        else {
            title = getActivity().getString(R.string.sign_fingerprint_lanrotia_title);
            rootView = inflater.inflate(R.layout.fragment_lanrotia_sign_fingerprint, container, false);
            // In the default theme sendButton is not looked up here, so the click listener below
            // is attached only if sendButton is already non-null by that point.
            fragmentActivity.disableBackIcon();
        }

        onCommonCreateView();
        if (sendButton != null) {
            // The listener is attached after onCommonCreateView, so it also covers a button that
            // the common setup may provide.
            sendButton.setOnClickListener(view -> sign());
        }
        return rootView;
    }


    public void sign() {
        // Disabling first keeps a second tap from starting another prompt while one is open; every
        // failure branch in this method calls enableButtons again.
        disableButtons();

        // data to be signed: reference value followed by the nonce
        String tbs = data.getReferenceValue() + data.getNonceToSign();
        // For example, reference value "R1" and nonce "N9" give the UTF-8 bytes of "R1N9". They
        // are kept in the field because the actual signing happens later, in the success callback.
        tbsb = tbs.getBytes(StandardCharsets.UTF_8);
        String strBioDialogMsg = getBiometricDialogMsg();

        secureElementManager = new ATSecureElementManager(context, fragmentActivity, this, false);

        if (ThemeUtil.isOegv(context)) {
            secureElementManager.setTile(getString(R.string.oegv_biometric_sign_dialog_title));
            secureElementManager.setDescription(getString(R.string.oegv_biometric_sign_dialog_description));
        }
        else {
            secureElementManager.setTile(getString(R.string.biometric_sign_dialog_title));
            secureElementManager.setDescription(getString(R.string.biometric_sign_dialog_description));
        }
        // The title and description set above are defaults; a non-empty message from
        // getBiometricDialogMsg replaces the description.
        secureElementManager.setNegativeButtonText(getString(R.string.button_cancel));
        if (strBioDialogMsg != null && strBioDialogMsg.length() > 0) {
            secureElementManager.setDescription(strBioDialogMsg);
        }

        try {
            PrivateKey key = SecondFactorKey.getPrivateKey();
            // A result other than OK means the prompt did not start, so the error is shown at
            // once; otherwise the outcome arrives later through one of the manager callbacks.
            SEMResultCode result = secureElementManager.execute(key);
            if (SEMResultCode.OK != result) {
                LOGGER.error("error execute biometric-manager");
                NotifyUser.displaySecureElementErrorOther(fragmentActivity, null);
                enableButtons();
            }
        } catch (KeyPermanentlyInvalidatedException e) {
            onErrorInvalidatedKey();
        } catch (Exception e) {
            LOGGER.error("Exception", e);
            NotifyUser.displaySecureElementErrorOther(fragmentActivity, null);
            enableButtons();
        }

    }


    /**
     * Shared by the exception path in sign() and the KEY_INVALIDATED callback. OEGV hands the case
     * to the activity as KEY_INVALIDATED, while the default theme shows a dialog whose positive
     * button reports Status.FAILURE.
     */
    private void onErrorInvalidatedKey() {
        String strTitle;
        String strMsg;
        DialogInterface.OnClickListener positiveListener;
        if (ThemeUtil.isOegv(context)) {
            fragmentActivity.handleError(ResultCode.KEY_INVALIDATED, true);
        }
        else {
            strTitle = context.getString(R.string.message_error_head);
            strMsg = context.getString(R.string.error_second_factor_key_invalidated);
            positiveListener = (dialog, id) -> fragmentActivity.handleError(Status.FAILURE);
            NotifyUser.showDialog(fragmentActivity, strTitle, strMsg, positiveListener, null);
        }
        enableButtons();
    }


    /**
     * The signature goes to the server together with the TAN and the session id. Any exception
     * while creating or starting the task is routed to handleError(ResultCode.GENERAL_ERROR).
     */
    private void finishSignature(String base64sig) {
        try {
            SubmitSignatureTask task = new SubmitSignatureTask(fragmentActivity.server, fragmentActivity.getApiKey(), context, this, data.getTan(), base64sig, sessionId);
            // The task receives this fragment as its listener, so its result is delivered to
            // submitSignatureFinished.
            task.execute();
        } catch (Exception e) {
            LOGGER.error("fingerprintSuccessful throws exception: ", e);
            fragmentActivity.handleError(ResultCode.GENERAL_ERROR);
        }
    }

    /**
     * With data present the message has three lines: the quoted identification URL, the document
     * count, and the theme's text. For example, 3 documents give "3" followed directly by the
     * plural string, while 1 gives "1 " plus the singular string. Without data, only the theme's
     * text is returned.
     */
    private String getBiometricDialogMsg() {
        String strMsg;
        if (null == data) {
            if (ThemeUtil.isOegv(context)) {
                strMsg = fragmentActivity.getString(R.string.oegv_biometric_sign_dialog_description);
            }
            else {
                strMsg = fragmentActivity.getString(R.string.biometric_sign_dialog_title);
            }
        } else {
            strMsg = "\"" + data.getIdentificationURL() + "\"\n";
            if (1 == data.getNumDocs()) {
                strMsg += "1 " + fragmentActivity.getString(R.string.one_tan_document) + "\n";
            } else {
                strMsg += data.getNumDocs() + getString(R.string.one_tan_documents) + "\n";
            }
            if (ThemeUtil.isOegv(context)) {
                strMsg += fragmentActivity.getString(R.string.oegv_biometric_sign_dialog_description);
            }
            else {
                strMsg += fragmentActivity.getString(R.string.biometric_sign_dialog_title);
            }
        }
        return strMsg;
    }


    /**
     * The context and status are checked first because the branches below read strings through the
     * context; either being null ends the flow with handleError(ResultCode.GENERAL_ERROR, false).
     */
    @Override
    public void submitSignatureFinished(Status status) {
        if (context == null) {
            LOGGER.error("context is null");
            fragmentActivity.handleError(ResultCode.GENERAL_ERROR, false);
            return;
        }
        if (status == null) {
            LOGGER.error("submitSignatureFinished status is null");
            fragmentActivity.handleError(ResultCode.GENERAL_ERROR, false);
            return;
        }
        // A status other than OK or FAILURE changes no screen in the branches below; only
        // enableButtons runs.
        LOGGER.debug("submitSignatureFinished with status " + status);

        // No branch below handles NETWORK_ERROR, so after handleError(ResultCode.NO_NETWORK) only enableButtons runs.
        if (status == Status.NETWORK_ERROR) {
            fragmentActivity.handleError(ResultCode.NO_NETWORK);
        }

        // Both password-reset steps record a successful signature on OK and move to their own
        // follow-up fragment; on FAILURE they show the reset error dialog.
        if (NextStep.pwdResetStart == m_NextStep) {
            if (status == Status.OK) {
                fragmentActivity.successfulSignature();
                FragmentUtil.replaceFragment(fragmentActivity, ResetPwdPostFinishSig.class);
            } else if (status == Status.FAILURE) {
                showErrorDlgPwdReset();
            }
        } else if (NextStep.pwdResetChange == m_NextStep) {
            if (status == Status.OK) {
                fragmentActivity.successfulSignature();
                FragmentUtil.replaceFragment(fragmentActivity, ResetPwdChangePwd.class);
            } else if (status == Status.FAILURE) {
                showErrorDlgPwdReset();
            }
        } else {
            // In the normal flow a good signature always returns to RequestTanFragment. OEGV
            // always shows a confirmation dialog first, while the default theme does so only when
            // UserPreferences asks for confirmation.
            if (status == Status.OK) {
                fragmentActivity.successfulSignature();
                if (ThemeUtil.isOegv(context)) {
                    String strTitle = context.getString(R.string.message_signature_ok_head);
                    String strMsg = context.getString(R.string.message_signature_ok_body);
                    DialogInterface.OnClickListener positiveListener = (dialog, id) -> {
                        FragmentUtil.replaceFragment(fragmentActivity, RequestTanFragment.class);
                    };
                    NotifyUser.showDialog(fragmentActivity, strTitle, strMsg, positiveListener, null);
                } else {
                    if (UserPreferences.isConfirmationNeeded(context)) {
                        String strTitle = context.getString(R.string.message_signature_ok_head);
                        String strMsg = context.getString(R.string.message_signature_ok_body);
                        DialogInterface.OnClickListener positiveListener = (dialog, id) -> {
                            FragmentUtil.replaceFragment(fragmentActivity, RequestTanFragment.class);
                        };
                        NotifyUser.showDialog(fragmentActivity, strTitle, strMsg, positiveListener, null);
                    } else {
                        FragmentUtil.replaceFragment(fragmentActivity, RequestTanFragment.class);
                    }
                }
            } else if (status == Status.FAILURE) {
                String strTitle = context.getString(R.string.message_signature_failed_head);
                String strMsg = context.getString(R.string.message_signature_failed_body);
                // The failure notice is not tied to a dialog listener, so the switch to
                // RequestTanFragment follows right after it.
                NotifyUser.notify(fragmentActivity, strTitle, strMsg);

                FragmentUtil.replaceFragment(fragmentActivity, RequestTanFragment.class);
            }
        }

        // This runs after every status branch, including the ones that have already replaced the
        // fragment.
        enableButtons();
    }

    /**
     * Pressing the dialog's positive button reports GENERAL_ERROR to the activity, which ends the
     * password-reset attempt.
     */
    private void showErrorDlgPwdReset() {
        String strTitle = getString(R.string.lanrotia_pwd_reset_dlg_title_3);
        String strMsg = getString(R.string.lanrotia_pwd_reset_dlg_msg_3);

        NotifyUser.showDialog(fragmentActivity, strTitle, strMsg, (dialog, which) -> {
            fragmentActivity.handleError(ResultCode.GENERAL_ERROR);
        }, null);
    }

    @Override
    public void onATSecureElementManagerError(ATSecureElementError error, String errMsg) {
        LOGGER.warn("onATSecureElementManagerError");
        // PASSWORD_COMPLEXITY and errors that are not listed differ by theme: OEGV uses
        // handleError(ResultCode.GENERAL_ERROR, true), while the default theme shows a dialog, passing errMsg only for
        // errors that are not listed.
        if (ATSecureElementError.PASSWORD_COMPLEXITY == error) {
            if (ThemeUtil.isOegv(context)) {
                fragmentActivity.handleError(ResultCode.GENERAL_ERROR, true);
            }
            else {
                NotifyUser.displaySecureElementErrorPwdComplexity(fragmentActivity);
            }
        }
        else if (ATSecureElementError.CANCELED == error || ATSecureElementError.NEGATIVE_BUTTON == error ||
                ATSecureElementError.USER_CANCELED == error) {
            LOGGER.debug("onATBiometricManagerError: canceled");
            NotifyUser.displaySecureElementErrorOther(fragmentActivity, null);
        }else if(ATSecureElementError.TIMEOUT == error) {
            LOGGER.debug("onATBiometricManagerError: timeout");
            NotifyUser.displaySecureElementErrorOther(fragmentActivity, null);
        }else if(ATSecureElementError.FAILED == error) {
            LOGGER.debug("onATBiometricManagerError: failed");
            NotifyUser.displaySecureElementErrorOther(fragmentActivity, null);
        } else if (ATSecureElementError.KEY_INVALIDATED == error) {
            LOGGER.debug("onATBiometricManagerError: KEY_INVALIDATED");
            // Routed to the same handler that sign() uses when the key is reported as permanently
            // invalidated.
            onErrorInvalidatedKey();
        }
        else {
            if (ThemeUtil.isOegv(context)) {
                fragmentActivity.handleError(ResultCode.GENERAL_ERROR, true);
            }
            else {
                NotifyUser.displaySecureElementErrorOther(fragmentActivity, errMsg);
            }
        }
        // Reached for every error kind, so buttons become usable again whichever branch ran.
        enableButtons();
    }

    @Override
    public void onATSecureElementManagerSucceeded(Signature s) {
        LOGGER.info("onATBiometricManagerSucceeded");
        try {
            // The Signature is used only after biometric success; the stored tbsb bytes are fed in
            // here and the raw signature is Base64-encoded for submission. The buttons stay
            // disabled on this path until submitSignatureFinished runs.
            s.update(tbsb);
            byte[] sig = s.sign();
            String base64sig = Base64.toBase64String(sig);
            finishSignature(base64sig);
        } catch (Exception e) {
            LOGGER.error("fingerprintSuccessful throws exception: ", e);
            NotifyUser.displaySecureElementErrorOther(fragmentActivity, null);
            enableButtons();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The manager exists only after sign() has run at least once, so earlier results go only
        // to the superclass.
        if (secureElementManager != null) {
            secureElementManager.onActivityResult(requestCode, resultCode, data);
        }
    }


    /**
     * Must be called before the submit result arrives to take effect; the value stays until it is
     * set again.
     */
    public void setNextStep(NextStep nextStep) {
        m_NextStep = nextStep;
    }
}
