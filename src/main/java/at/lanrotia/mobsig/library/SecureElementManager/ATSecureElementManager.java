/*
 * Runs one signing authorisation. The execute overloads store the private key and the
 * second-factor flags. init() then picks a prompt type, and execute() hands the shared SEMContext
 * to the chosen prompt implementation, which reports the final signature or error through the
 * context's callback. Test mode from preferences overrides every other choice. When the biometric
 * prompt answers RETRY_WITH_OTHER, the manager disables it and picks again, landing on the
 * fingerprint or keyguard path. The manager also serves as the biometric prompt's retry callback
 * and forwards activity results to the keyguard dialog, so the host activity must route
 * onActivityResult here.
 */
package at.lanrotia.mobsig.library.SecureElementManager;

import android.content.Context;
import android.content.Intent;
import android.security.keystore.KeyPermanentlyInvalidatedException;

import androidx.fragment.app.FragmentActivity;

import at.lanrotia.mobsig.library.SecureElementManager.Biometric.ATBiometricManager;
import at.lanrotia.mobsig.library.SecureElementManager.Fingerprint.AuthFingerPrintManager;
import at.lanrotia.mobsig.library.SecureElementManager.Keyguard.KeyguardDialog;
import at.lanrotia.mobsig.library.SecureElementManager.TestMode.TestModeDialog;
import at.lanrotia.mobsig.library.preferences.PreferenceData;
import at.lanrotia.mobsig.library.util.DeviceSecurityUtil;

import java.security.KeyStoreException;
import java.security.PrivateKey;
import java.security.SignatureException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class ATSecureElementManager
    implements ATSecureElementManagerInternalCallback {
    private static final Logger LOGGER =
        LoggerFactory.getLogger(ATSecureElementManager.class);

    private final Context m_context;
    private final FragmentActivity m_activity;
    /**
     * One context is shared by every prompt this manager creates. Prompt texts set through the
     * setters are read when a prompt is built, so they must be set before execute().
     */
    private final SEMContext seContext;
    /**
     * These two flags are written only by the execute overloads taking a key; the no-argument
     * execute() reuses whatever was stored last.
     */
    private boolean m_userAuthBiometric = false;
    private boolean m_userAuthDevicePin = false;
    private ATSecurePromptType m_type;
    /**
     * Once true, this flag stays true for later execute() calls on this manager until retry()
     * passes false; while set, init() never chooses the biometric prompt.
     */
    private boolean m_disableBiometricManager = false;
    /**
     * This is assigned only when the keyguard path runs; until then onActivityResult does nothing.
     */
    private KeyguardDialog keyguardDialog = null;

    //! constructor for initializing the SecureElementManager
    public
    ATSecureElementManager(Context context, FragmentActivity activity,
                           final ATSecureElementManagerCallback callback,
                           boolean keyGeneration) {

        m_activity = activity;
        m_type = ATSecurePromptType.biometric;
        m_context = context;

        // keyGeneration makes the biometric prompt return RETRY_WITH_TIME_BASED_KEY_AUTHENTICATION
        // instead of deferring initSign when the key still needs user authentication.
        seContext = new SEMContext(keyGeneration);
        seContext.callback = callback;

        seContext.title = "Unterschreiben und abschicken";
        // A null subtitle makes hasSubtitle() false, so no subtitle is shown unless setSubTitle is
        // called.
        seContext.subtitle = null;
        seContext.description = "";
        seContext.negativeButtonText = "";
    }
    public void
    Clear() {
        // This also drops the callback, key and Signature, so a prompt still open afterwards
        // delivers nothing, and a key must be set again through an execute overload before the
        // next run.
        seContext.clear();
    }

    //! sets the text in the title tag
    public void
    setTile(String title) {
        seContext.title = title;
    }

    //! sets the text to the subtitle tag
    public void
    setSubTitle(String subtitle) {
        seContext.subtitle = subtitle;
    }

    //! set the text to the body message field
    public void
    setDescription(String description) {
        seContext.description = description;
    }

    //! set the text to cancel button or password fallback button
    public void
    setNegativeButtonText(String negativeButtonText) {
        seContext.negativeButtonText = negativeButtonText;
    }

    //! Selects the method of signature input that execute() then starts.
    public void
    init() {

        // Test mode is checked before any flag or key property and wins over all of them.
        if (PreferenceData.getTestMode(m_context)) {
            m_type = ATSecurePromptType.testmode;
            LOGGER.info("use test mode prompt");

        } else {
            if (m_userAuthBiometric && m_userAuthDevicePin) {
                LOGGER.info("userAuthBiometric && userAuthDevicePin");
            } else if (m_userAuthBiometric) {
                LOGGER.info("userAuthBiometric");
            } else if (m_userAuthDevicePin) {
                LOGGER.info("userAuthDevicePin");
            }

            // Example: with test mode off, the device PIN required, the biometric manager not
            // disabled and PIN support in the biometric manager, the result is biometric whatever
            // the key type. With the biometric manager disabled and a per-use key, the chain falls
            // through to fingerprint.
            if (!m_disableBiometricManager && m_userAuthDevicePin &&
                DeviceSecurityUtil.SupportsBiometricManagerWithPin()) {
                m_type =
                    ATSecurePromptType
                        .biometric; // device pin supported by biometric manager
            } else if (!seContext.isAuthenticatePerUse()) {
                m_type = ATSecurePromptType
                             .deviceCredentialIdent; // use keyguard for
                                                     // non-authentication per
                                                     // use keys
            } else if (!m_disableBiometricManager && !m_userAuthDevicePin) {
                m_type = ATSecurePromptType.biometric;
            } else {
                // This is reached only for a per-use key when the biometric manager is disabled,
                // or when a device PIN is required that the biometric manager cannot handle.
                m_type = ATSecurePromptType.fingerprint;
            }
        }
    }

    public SEMResultCode
    execute(PrivateKey privateKey) throws KeyPermanentlyInvalidatedException {
        // This sets the Signature and the per-use flag that init() reads, so it must come before
        // execute().
        seContext.setPrivateKey(privateKey);
        // Both flags come from stored preferences; the other overload takes them from the caller
        // instead.
        m_userAuthBiometric =
            (PreferenceData.getSecondFactorSigningKeyBiometric(m_context));
        m_userAuthDevicePin =
            (PreferenceData.getSecondFactorSigningKeyDevicePin(m_context));

        return execute();
    }
    public SEMResultCode
    execute(PrivateKey privateKey, boolean userAuthBiometric,
            boolean userAuthDevicePin) throws KeyPermanentlyInvalidatedException {
        seContext.setPrivateKey(privateKey);
        m_userAuthBiometric = userAuthBiometric;
        m_userAuthDevicePin = userAuthDevicePin;
        return execute();
    }
    //! Dispatcher to the start signature input method defined with init.
    public SEMResultCode
    execute() throws KeyPermanentlyInvalidatedException {
        // init() runs on every call, so an earlier selection never carries over.
        init();

        if (ATSecurePromptType.testmode == m_type) {

            if (TestModeDialog.showDialog(m_context, seContext)) {
                return SEMResultCode.OK;
            } else {
                return SEMResultCode.ERROR;
            }

        } else if (ATSecurePromptType.biometric == m_type) {
            // On this path OK only means the prompt was started; the signature or error arrives
            // later through the callback.
            SEMResultCode ret =
                (new ATBiometricManager(m_context, seContext,
                                        m_userAuthBiometric, m_userAuthDevicePin,
                                        this))
                    .execute();
            // ERROR, OK and RETRY_WITH_TIME_BASED_KEY_AUTHENTICATION go straight back to the
            // caller; only RETRY_WITH_OTHER falls through.
            if (SEMResultCode.RETRY_WITH_OTHER != ret) {
                return ret;
            }
            // try fingerprint manager
            m_disableBiometricManager = true;
            // With the flag set, init() yields deviceCredentialIdent for keys that are not per-use
            // and fingerprint otherwise, and the checks below then run that path.
            init();
        }
        if (ATSecurePromptType.fingerprint == m_type) {
            LOGGER.info("use fingerprint prompt");
            return (new AuthFingerPrintManager(m_context, m_activity, seContext))
                .execute();
        } else if (ATSecurePromptType.deviceCredentialIdent == m_type) {
            LOGGER.info("use deviceCredentialIdent");
            // The dialog is kept so that onActivityResult can pass it the keyguard result.
            keyguardDialog = new KeyguardDialog(m_context, m_activity, seContext);
            return keyguardDialog.execute();
        } else {
            LOGGER.error("invalid parameter for m_type");
            return SEMResultCode.ERROR;
        }
    }
    /**
     * A SignatureException counts as a key invalidation when it is caused by a KeyStoreException,
     * or when its top stack frame lies in android.security.keystore. Every other exception type
     * yields false.
     */
    public static boolean
    isKeyInvalidated(Exception err) {
        if (err instanceof SignatureException) {
            LOGGER.debug("isKeyInvalidated has SignatureException");
            boolean keyInvalidated = false;
            if (err.getCause() != null &&
                err.getCause() instanceof KeyStoreException) {
                LOGGER.debug(
                    "isKeyInvalidated has KeyStoreException as cause, assume KEY_INVALIDATED");
                keyInvalidated = true;
            } else {
                StackTraceElement[] traceElements = err.getStackTrace();
                if (traceElements.length > 0 &&
                    traceElements[0].toString().contains("android.security.keystore")) {
                    LOGGER.debug(
                        "StackTraceElement[0] contains android.security.keystore, assume KEY_INVALIDATED");
                    keyInvalidated = true;
                }
            }
            return keyInvalidated;
        }
        return false;
    }
    @Override
    public void
    retry(boolean disableBiometricManager) {
        m_disableBiometricManager = disableBiometricManager;
        try {
            execute();
        } catch (Exception ex) {
            LOGGER.error("execute exception", ex);
            seContext.Error(ATSecureElementError.FAILED, "Failed");
        }
    }

    /**
     * The host activity must call this; it forwards the result only after the keyguard path has
     * run at least once.
     */
    public void
    onActivityResult(int requestCode, int resultCode, Intent data) {
        if (keyguardDialog != null) {
            keyguardDialog.onActivityResult(requestCode, resultCode, data);
        }
    }
}
