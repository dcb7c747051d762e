/*
 * Drives a fingerprint-gated signing flow. execute prepares the signature held by the SEMContext
 * and shows a FingerprintSignatureDialog, which later calls back into fingerprintSuccessful or
 * fingerprintCanceled. When the context needs authentication per use, the signature is initialised
 * before the scan so the dialog can wrap it in the CryptoObject it authenticates; otherwise
 * initialisation waits until after a successful scan. Outcomes reach the caller through the
 * SEMContext, as success with the ready Signature or Error with an ATSecureElementError reason,
 * not through execute's return value.
 */
package at.lanrotia.mobsig.library.SecureElementManager.Fingerprint;

import android.content.Context;
import android.hardware.fingerprint.FingerprintManager;
import android.security.keystore.KeyPermanentlyInvalidatedException;
import android.security.keystore.UserNotAuthenticatedException;

import androidx.fragment.app.FragmentActivity;

import at.lanrotia.mobsig.library.SecureElementManager.ATSecureElementError;
import at.lanrotia.mobsig.library.SecureElementManager.ATSecureElementManager;
import at.lanrotia.mobsig.library.SecureElementManager.SEMContext;
import at.lanrotia.mobsig.library.SecureElementManager.SEMResultCode;
import at.lanrotia.mobsig.library.used.FingerprintCallback;

import java.security.Signature;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class AuthFingerPrintManager implements FingerprintCallback
{
    private final SEMContext m_seContext;
    private final FragmentActivity m_activity;
    private FingerprintSignatureDialog m_fingerprintDialog;
    private final Context m_context;
    private boolean m_NeedInitSign;
    /**
     * Marks that the signature must be initialised with the private key after the scan. It is set
     * in execute or fingerprintSuccessful and is not cleared anywhere in this class.
     */
    private boolean m_NeedSignInit = false;
    private static final Logger LOGGER = LoggerFactory.getLogger(AuthFingerPrintManager.class);

    /**
     * AuthFingerPrintManager
     * @param context application context
     * @param activity current activity
     * @param seContext authentication context data
     */
    public AuthFingerPrintManager(Context context, FragmentActivity activity, SEMContext seContext)
    {
        m_context = context;
        m_fingerprintDialog = null;
        m_seContext = seContext;
        m_NeedInitSign = false;
        m_activity = activity;
    }

    /**
     * execute authentication
     * @return result of operation
     */
    public SEMResultCode execute()
    {
        // With per-use authentication the signature is initialised before the dialog exists,
        // because the dialog's onResume wraps m_seContext.getSignature() in the CryptoObject given
        // to the fingerprint scan.
        if (m_seContext.isAuthenticatePerUse()) {
            try {
                m_seContext.initSign();
            }catch (UserNotAuthenticatedException e)
            {
                // During key generation, missing user authentication ends the flow here with
                // RETRY_WITH_TIME_BASED_KEY_AUTHENTICATION and no dialog is shown. Outside key
                // generation the flow goes on to the dialog.
                if (m_seContext.isKeyGeneration())
                {
                    LOGGER.error("UserNotAuthenticatedException in initSign - keygen - try time-based-key-auth");
                    return SEMResultCode.RETRY_WITH_TIME_BASED_KEY_AUTHENTICATION;
                }
                else
                {
                    LOGGER.info("UserNotAuthenticatedException in initSign - ignore and continue with authenticate");
                    m_NeedInitSign = true;
                }
            }
            catch (Exception e) {
                LOGGER.error("error init signature and crypto object", e);
                return SEMResultCode.ERROR;
            }
        }
        else
        {
            // Without per-use authentication the scan carries no CryptoObject, so initialisation
            // is deferred to fingerprintSuccessful.
            m_NeedSignInit = true;
        }

        //we have fingerprint interface, show dialog
        m_fingerprintDialog = new FingerprintSignatureDialog(m_context, this, m_seContext);
        m_fingerprintDialog.show(m_activity.getSupportFragmentManager(), FingerprintSignatureDialog.TAG);

        // OK only means the dialog was shown; the real result arrives later through m_seContext
        // once the user scans or cancels.
        return SEMResultCode.OK;
    }

    /**
     * success callback
     * @param cryptoObject crypto object
     */
    @Override
    public void fingerprintSuccessful(FingerprintManager.CryptoObject cryptoObject) {
        LOGGER.debug("fingerprintSuccessful called");
        Signature signature = null;
        if (m_seContext.isAuthenticatePerUse()) {
            // This is the CryptoObject the dialog authenticated, so its Signature is used
            // directly; a null object or a null signature falls through to the fallback below.
            if (cryptoObject != null) {
                //we got the signature object - continue using it
                signature = cryptoObject.getSignature();
                if (signature == null) {
                    LOGGER.warn("signature is null");
                }
            } else {
                LOGGER.warn("crypto object is null");
            }
        }
        else
        {
            m_NeedSignInit = true;
        }

        // Fallback that takes the context's own Signature and forces initialisation. For example,
        // non-per-use flows always land here, because the dialog passes a null CryptoObject.
        if (signature == null) {
            signature = m_seContext.getSignature();
            m_NeedSignInit = true;
        }

        if (m_NeedSignInit)
        {
            LOGGER.info("initSign in fingerprintSuccessful");
            // Initialisation failures map to reasons as follows: permanent invalidation becomes
            // KEY_INVALIDATED, missing authentication becomes FAILED, and anything else becomes
            // FAILED unless isKeyInvalidated recognises it.
            try {
                signature.initSign(m_seContext.getPrivateKey());
            } catch (KeyPermanentlyInvalidatedException e) {
                LOGGER.error("fingerprintSuccessful KeyPermanentlyInvalidatedException", e);
                m_seContext.Error(ATSecureElementError.KEY_INVALIDATED, "key invalidated");
                // Every catch reports Error where applicable and returns before the success call
                // below.
                return;
            }
            catch (UserNotAuthenticatedException e)
            {
                LOGGER.error("UserNotAuthenticatedException in initSign");
                // Unlike the other catches, this one reports the error only when the context has a
                // callback set.
                if (m_seContext.callback != null) {
                    m_seContext.Error(ATSecureElementError.FAILED, "failed to extract signature object");
                }
                return;
            }
            catch (Exception e)
            {
                LOGGER.error("fingerprintSuccessful throws exception: ", e);
                ATSecureElementError cancel_reason = ATSecureElementError.FAILED;
                if (ATSecureElementManager.isKeyInvalidated(e)) {
                    cancel_reason = ATSecureElementError.KEY_INVALIDATED;
                    LOGGER.error("fingerprintSuccessful throws KeyStoreException: ", e);
                }
                m_seContext.Error(cancel_reason, "failed to extract signature object");
                return;
            }

        }

        // Reached only when the signature is ready, so the context never gets Error followed by
        // success.
        if (m_seContext.callback != null) {
            //we got the signature object - continue using it
            m_seContext.success(signature);
        }

    }

    /**
     * cancel callback
     */
    @Override
    public void fingerprintCanceled() {
        LOGGER.debug("fingerprintCanceled called");

        // Reached from the dialog's cancel button, and also when the fingerprint service is
        // missing or authenticate throws, so CANCELED covers those setup failures too.
        m_seContext.Error(ATSecureElementError.CANCELED, "canceled");
    }
}
