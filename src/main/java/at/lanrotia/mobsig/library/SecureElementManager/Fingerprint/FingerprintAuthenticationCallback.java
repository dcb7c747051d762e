/*
 * Forwards FingerprintManager authentication events to a FingerprintSignatureDialog so the user
 * sees each outcome. It only updates the dialog's status view and never calls the
 * FingerprintCallback directly.
 */
package at.lanrotia.mobsig.library.SecureElementManager.Fingerprint;

import android.content.Context;
import android.hardware.fingerprint.FingerprintManager;

import at.lanrotia.mobsig.library.R;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FingerprintAuthenticationCallback extends FingerprintManager.AuthenticationCallback {

    private final FingerprintSignatureDialog m_dlg;
    private final Context m_context;
    private static final Logger LOGGER = LoggerFactory.getLogger(FingerprintAuthenticationCallback.class);


    /**
     * FingerprintAuthenticationCallback
     * @param context application context
     * @param dlg reference to fingerprint dialog
     */
    public FingerprintAuthenticationCallback(Context context, FingerprintSignatureDialog dlg) {
        super();
        m_dlg = dlg;
        m_context = context;
    }

    /**
     * onAuthenticationFailed
     */
    @Override
    public void onAuthenticationFailed() {
        LOGGER.debug("AuthenticationCallback onAuthenticationFailed");
        super.onAuthenticationFailed();
        // This event carries no text, so a fixed localized string resource is shown for a rejected
        // finger.
        m_dlg.showErrorText(m_context.getString(R.string.fingerprint_auth_failed));
    }

    /**
     * onAuthenticationError
     * @param errMsgId error id
     * @param errString error string
     */
    @Override
    public void onAuthenticationError(int errMsgId, CharSequence errString) {
        LOGGER.debug("AuthenticationCallback onAuthenticationError " + errMsgId);
        super.onAuthenticationError(errMsgId, errString);
        // An error only changes the displayed text. No cancel is reported and the dialog is not
        // closed here, so the user leaves through the cancel button.
        m_dlg.showErrorText(errString);
    }

    /**
     * onAuthenticationHelp
     * @param helpMsgId help message id
     * @param helpString help string
     */
    @Override
    public void onAuthenticationHelp(int helpMsgId, CharSequence helpString) {
        LOGGER.debug("AuthenticationCallback onAuthenticationHelp"+ helpMsgId + " / " + helpString);
        super.onAuthenticationHelp(helpMsgId, helpString);
        // Help hints reuse the error display, including its icon swap and rotation.
        m_dlg.showErrorText(helpString);
    }

    /**
     * onAuthenticationSucceeded
     * @param result authentication result
     */
    @Override
    public void onAuthenticationSucceeded(FingerprintManager.AuthenticationResult result) {
        LOGGER.debug("AuthenticationCallback onAuthenticationSucceeded");
        super.onAuthenticationSucceeded(result);
        // The result is not used here; the dialog later passes its own CryptoObject to the
        // FingerprintCallback when the success animation ends.
        m_dlg.showSuccessText();
    }

}
