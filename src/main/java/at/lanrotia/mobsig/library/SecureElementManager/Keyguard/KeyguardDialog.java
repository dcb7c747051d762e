/*
 * Asks the user to confirm the device screen lock and reports the outcome to an SEMContext.
 * execute() gets the KeyguardManager, builds the system credential-confirmation intent from the
 * context's title and description, and launches it for a result on the stored activity. The owner
 * must then pass the activity result to onActivityResult, which checks for the same request code.
 * That method then either reports CANCELED, or calls initSign followed by success and maps any
 * thrown exception to FAILED or KEY_INVALIDATED.
 */
package at.lanrotia.mobsig.library.SecureElementManager.Keyguard;

import android.app.Activity;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;

import androidx.fragment.app.FragmentActivity;

import at.lanrotia.mobsig.library.SecureElementManager.ATSecureElementError;
import at.lanrotia.mobsig.library.SecureElementManager.ATSecureElementManager;
import at.lanrotia.mobsig.library.SecureElementManager.SEMContext;
import at.lanrotia.mobsig.library.SecureElementManager.SEMResultCode;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class KeyguardDialog {

    private final static Logger LOGGER = LoggerFactory.getLogger(KeyguardDialog.class);

    /**
     * Masking keeps only the low 16 bits, because FragmentActivity rejects larger request codes in
     * startActivityForResult; onActivityResult compares against this same value.
     */
    private final static int ACTIVITY_CODE = 5187132 & 0xFFFF;

    private final Context m_context;
    private final SEMContext m_seContext;
    private final FragmentActivity m_activity;

    public KeyguardDialog(Context context, final FragmentActivity activity, final SEMContext seContext) {
        m_context = context;
        m_seContext = seContext;
        m_activity = activity;
    }

    public SEMResultCode execute() {
        KeyguardManager keyguardManager = (KeyguardManager) m_context.getSystemService(Context.KEYGUARD_SERVICE);
        if (null == keyguardManager) {
            LOGGER.error("error get keyguardManager");
            return SEMResultCode.ERROR;
        }
        Intent intent = keyguardManager.createConfirmDeviceCredentialIntent(
                m_seContext.title, m_seContext.description
        );
        // createConfirmDeviceCredentialIntent returns null when no secure lock screen is set up,
        // so nothing is launched and ERROR is returned.
        if (null == intent) {
            return SEMResultCode.ERROR;
        }
        m_activity.startActivityForResult(intent, ACTIVITY_CODE);
        // OK only means the confirmation screen was started; the real outcome arrives later
        // through onActivityResult.
        return SEMResultCode.OK;
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (ACTIVITY_CODE != requestCode) {
            return;
        }
        if (null == m_seContext) {
            LOGGER.error("m_seContext is null");
            return;
        }
        LOGGER.debug("onActivityResult - DeviceCredentialIdent called");
        // Any result other than RESULT_OK ends as CANCELED, and initSign is not attempted.
        if (Activity.RESULT_OK != resultCode) {
            LOGGER.debug("DeviceCredentialIdent not confirmed, resultCode=" + resultCode);
            m_seContext.Error(ATSecureElementError.CANCELED, "canceled");
            return;
        }
        try {
            // create new signature object
            m_seContext.initSign();
            m_seContext.success();
        } catch (Exception extract) {
            LOGGER.error("DeviceCredentialIdent throws exception: ", extract);
            ATSecureElementError err = ATSecureElementError.FAILED;

            // The exception starts as FAILED and becomes KEY_INVALIDATED only when
            // isKeyInvalidated recognizes it, so exactly one Error call is made either way.
            if(ATSecureElementManager.isKeyInvalidated(extract)){
                LOGGER.error("DeviceCredentialIdent throws KeyStoreException: ", extract);
                err = ATSecureElementError.KEY_INVALIDATED;
            }

            m_seContext.Error(err, "failed to extract signature object");
        }
    }

}
