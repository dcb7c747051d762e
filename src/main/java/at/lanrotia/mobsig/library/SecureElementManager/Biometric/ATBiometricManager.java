/*
 * Shows the AndroidX BiometricPrompt for one signing run and turns its callbacks into results on
 * the shared SEMContext. execute() checks password complexity, tries to initialise the Signature
 * before the prompt so it can be bound in a CryptoObject, builds the prompt info and starts
 * authentication. Its return value only says whether the prompt started or whether the manager
 * should switch prompt type. The outcome arrives later on the main executor through the overridden
 * callbacks, which finish a deferred initSign and deliver the signature or an error.
 * m_NeedSignInit carries that deferral from execute() to onAuthenticationSucceeded.
 */
package at.lanrotia.mobsig.library.SecureElementManager.Biometric;

import android.content.Context;
import android.os.Build;
import android.security.keystore.KeyPermanentlyInvalidatedException;
import android.security.keystore.UserNotAuthenticatedException;

import androidx.biometric.BiometricManager;
import androidx.biometric.BiometricPrompt;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

import at.lanrotia.mobsig.library.SecureElementManager.ATSecureElementError;
import at.lanrotia.mobsig.library.SecureElementManager.ATSecureElementManagerInternalCallback;
import at.lanrotia.mobsig.library.SecureElementManager.SEMContext;
import at.lanrotia.mobsig.library.SecureElementManager.SEMResultCode;
import at.lanrotia.mobsig.library.util.DeviceSecurityUtil;

import java.security.InvalidKeyException;
import java.security.PrivateKey;
import java.security.Signature;
import java.util.concurrent.Executor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ATBiometricManager extends BiometricPrompt.AuthenticationCallback {
    private static final Logger LOGGER =
            LoggerFactory.getLogger(ATBiometricManager.class);
    private final Context m_context;
    private final SEMContext m_seContext;
    private final boolean m_userAuthBiometric;
    /**
     * This field is not final because execute() clears it when the device password is too weak but
     * biometrics are allowed.
     */
    private boolean m_userAuthDevicePin;
    private final ATSecureElementManagerInternalCallback m_cb;
    private BiometricPrompt m_biometricPrompt;
    /**
     * True when the Signature was not bound to a CryptoObject and still needs initSign after
     * authentication.
     */
    private boolean m_NeedSignInit = false;

    public ATBiometricManager(Context context, SEMContext seContext,
                              boolean userAuthBiometric,
                              boolean userAuthDevicePin,
                              ATSecureElementManagerInternalCallback cb) {
        m_context = context;
        m_seContext = seContext;
        m_biometricPrompt = null;
        m_userAuthBiometric = userAuthBiometric;
        m_userAuthDevicePin = userAuthDevicePin;
        m_cb = cb;
    }
    public SEMResultCode
    execute() {
        // Authentication callbacks therefore run on the main thread.
        Executor executor = ContextCompat.getMainExecutor(m_context);

        // The context passed in must be a FragmentActivity, or this cast throws
        // ClassCastException.
        m_biometricPrompt =
                new BiometricPrompt((FragmentActivity) m_context, executor, this);
        m_biometricPrompt.cancelAuthentication();

        // Example: if both the device PIN and biometrics are required and the password is weak,
        // the PIN is dropped and the run continues with biometrics only. If the PIN alone is
        // required and the password is weak, the run ends with PASSWORD_COMPLEXITY.
        if (m_userAuthDevicePin &&
            !DeviceSecurityUtil.isPasswordComplexEnough(m_context)) {
            if (!m_userAuthBiometric) {
                LOGGER.error("password not complex enough - no biometrics");
                m_biometricPrompt.cancelAuthentication();
                m_seContext.Error(ATSecureElementError.PASSWORD_COMPLEXITY,
                        "password not complex enough - no biometrics");
                return SEMResultCode.ERROR;
            }
            m_userAuthDevicePin = false;
            LOGGER.error("password not complex enough - disable device pin");
        }

        m_NeedSignInit = false;
        // A per-use key needs the Signature initialised before authenticate, so that the prompt
        // unlocks exactly this operation.
        if (m_seContext.isAuthenticatePerUse()) {
            try {
                m_seContext.initSign();
            } catch (KeyPermanentlyInvalidatedException ex) {
                LOGGER.error("executeBiometricPrompt exception", ex);
                m_biometricPrompt.cancelAuthentication();
                // After a KEY_INVALIDATED report the run ends without showing the prompt.
                m_seContext.Error(ATSecureElementError.KEY_INVALIDATED,
                                    ex.getMessage());
                return SEMResultCode.ERROR;

            } catch (UserNotAuthenticatedException ex) {
                // During key generation this result is not RETRY_WITH_OTHER, so the manager
                // returns it to its caller unchanged.
                if (m_seContext.isKeyGeneration()) {
                    LOGGER.error(
                            "UserNotAuthenticatedException in initSign - keygen - try time-based-key-auth");
                return SEMResultCode.RETRY_WITH_TIME_BASED_KEY_AUTHENTICATION;
                }
                LOGGER.error(
                    "UserNotAuthenticatedException in initSign - ignore and continue");
                // sign init is done again after authentication
                m_NeedSignInit = true;
            } catch (IllegalArgumentException | IllegalStateException |
                     SecurityException | InvalidKeyException ex) { // cannot
                // recover
                LOGGER.error("executeBiometricPrompt exception", ex);
                m_biometricPrompt.cancelAuthentication();
                return SEMResultCode.ERROR;
            }
        } else {
            // Keys that are not per-use are always initialised after authentication succeeds.
            m_NeedSignInit = true;
        }

        try {
            BiometricPrompt.PromptInfo promptInfo = createPromptInfo();
            // A null prompt info, which happens when neither flag is set on API 30 and later,
            // makes the manager fall back to the fingerprint or keyguard path.
            if (null == promptInfo) {
                LOGGER.error("prompt info is null");
                m_biometricPrompt.cancelAuthentication();
                return SEMResultCode.RETRY_WITH_OTHER;
            }
            if (m_seContext.isAuthenticatePerUse() && !m_NeedSignInit) {
                try {
                    // Binding the initialised Signature lets a successful biometric unlock it for
                    // this single use.
                    BiometricPrompt.CryptoObject cryptoObject =
                            new BiometricPrompt.CryptoObject(
                                    m_seContext.getSignature());
                    m_biometricPrompt.authenticate(promptInfo, cryptoObject);
                } catch (Exception ex) {
                    // If binding fails, the prompt still runs without the crypto object, and
                    // initSign moves to onAuthenticationSucceeded.
                    m_NeedSignInit = true;
                    LOGGER.warn("authenticate without crypto object", ex);
                    m_biometricPrompt.authenticate(promptInfo);
                }
            } else {
                LOGGER.info("authenticate without crypto object");
                m_biometricPrompt.authenticate(promptInfo);
            }

        } catch (IllegalStateException e) {
            LOGGER.error("executeBiometricPrompt exception", e);
            m_biometricPrompt.cancelAuthentication();
            String msg = e.getMessage();
            // This case is matched by message text: an uninitialised crypto primitive switches to
            // another prompt type, and any other IllegalStateException is an error.
            if (null != msg && msg.contains("Crypto primitive not initialized")) {
                return SEMResultCode.RETRY_WITH_OTHER;
            }
            return SEMResultCode.ERROR;
        } catch (IllegalArgumentException | SecurityException  e) {
            LOGGER.error("executeBiometricPrompt exception", e);
            m_biometricPrompt.cancelAuthentication();
            return SEMResultCode.ERROR;
        }
        // OK here only means the prompt is now showing.
        return SEMResultCode.OK;
    }
    private BiometricPrompt.PromptInfo
    createPromptInfo() {
        BiometricPrompt.PromptInfo.Builder builder =
                new BiometricPrompt.PromptInfo.Builder()
                        .setTitle(m_seContext.title)
                        .setDescription(m_seContext.description)
                        .setConfirmationRequired(false);

        if (m_seContext.hasSubtitle()) {
            builder = builder.setSubtitle(m_seContext.subtitle);
        }

        // API 30 and later use an allowed-authenticators set. Example: both flags give
        // BIOMETRIC_STRONG | DEVICE_CREDENTIAL with no negative button, because AndroidX rejects a
        // negative button when device credential is allowed.
        if (Build.VERSION.SDK_INT >= 30) {
            LOGGER.info("version >= 30");
            if (m_userAuthBiometric && m_userAuthDevicePin)
                builder =
                        builder.setAllowedAuthenticators(BiometricManager.Authenticators
                                .BIOMETRIC_STRONG |
                                BiometricManager.Authenticators.DEVICE_CREDENTIAL);
            else if (m_userAuthBiometric)
                builder =
                        builder.setAllowedAuthenticators(BiometricManager.Authenticators
                                .BIOMETRIC_STRONG)
                                .setNegativeButtonText(m_seContext.negativeButtonText);
            else if (m_userAuthDevicePin)
                builder =
                        builder.setAllowedAuthenticators(BiometricManager.Authenticators
                                .DEVICE_CREDENTIAL);
            else {
                // With neither flag set this returns null, which execute() turns into
                // RETRY_WITH_OTHER.
                LOGGER.error("invalid combination of userAuthBiometric &" +
                             " userAuthDevicePin");
                return null;
            }
        } else {
            LOGGER.info("version < 30");
            // Older versions only have the device-credential switch, so biometric-only prompts
            // need the negative button text instead.
            if (m_userAuthDevicePin)
                builder = builder.setDeviceCredentialAllowed(true);
            else
                builder = builder.setNegativeButtonText(m_seContext.negativeButtonText);
        }
        // AndroidX throws IllegalArgumentException here when the negative button text is empty and
        // device credential is not allowed; execute() reports that as ERROR.
        return builder.build();
    }

    @Override
    public void
    onAuthenticationError(int errorCode, CharSequence errString) {
        super.onAuthenticationError(errorCode, errString);

        // Four codes keep their own error kind; any other code becomes OTHER_ERROR carrying the
        // platform message.
        switch (errorCode) {
            case BiometricPrompt.ERROR_CANCELED:
                m_seContext.Error(ATSecureElementError.CANCELED,
                        errString.toString());
                break;

            case BiometricPrompt.ERROR_NEGATIVE_BUTTON:
                m_seContext.Error(ATSecureElementError.NEGATIVE_BUTTON,
                        errString.toString());
                break;

            case BiometricPrompt.ERROR_USER_CANCELED:
                m_seContext.Error(ATSecureElementError.USER_CANCELED,
                        errString.toString());
                break;

            case BiometricPrompt.ERROR_TIMEOUT:
                m_seContext.Error(ATSecureElementError.TIMEOUT,
                        errString.toString());
                break;

            default:
                LOGGER.debug("BiometricPrompt.onAuthenticationError: (" +
                        errorCode + ") " + errString);
                m_seContext.Error(ATSecureElementError.OTHER_ERROR,
                        errString.toString());
                break;
        }
    }

    @Override
    public void
    onAuthenticationFailed() {
        super.onAuthenticationFailed();
        // This is reported for each rejected attempt. BiometricPrompt keeps the prompt open, so
        // the callback may still receive a later success or error.
        m_seContext.Error(ATSecureElementError.FAILED, "onAuthenticationFailed");
    }

    @Override
    public void
    onAuthenticationSucceeded(
            BiometricPrompt.AuthenticationResult authenticationResult) {
        super.onAuthenticationSucceeded(authenticationResult);
        LOGGER.info("BiometricPrompt.onAuthenticationSucceeded");

        if (m_seContext == null) {
            LOGGER.error("m_seContext is null");
            return;
        }
        if (authenticationResult == null) {
            LOGGER.error("result is null");
            m_seContext.Error(ATSecureElementError.FAILED, "Failed");
            return;
        }

        Signature signature = null;

        // Per-use keys take the Signature that this authentication unlocked.
        if (m_seContext.isAuthenticatePerUse()) {
            BiometricPrompt.CryptoObject cryptoObject =
                    authenticationResult.getCryptoObject();
            if (cryptoObject != null) {
                signature = cryptoObject.getSignature();
                if (signature == null) {
                    LOGGER.warn("signature is null");
                }
            } else {
                LOGGER.warn("crypto object is null");
            }
        } else {
            // Keys that are not per-use always get initSign here, within the authentication they
            // just received.
            m_NeedSignInit = true;
        }

        // Without a usable crypto object, the context's Signature is used instead and must be
        // initialised now.
        if (signature == null) {
            signature = m_seContext.getSignature();
            m_NeedSignInit = true;
        }
        if (signature == null) {
            LOGGER.error("signature is null");
            m_seContext.Error(ATSecureElementError.FAILED, "Failed");
            return;
        }

        if (m_NeedSignInit) {
            LOGGER.info("initSign in onAuthenticationSucceeded");
            try {
                PrivateKey privateKey = m_seContext.getPrivateKey();
                if (privateKey == null) {
                    LOGGER.error("private key is null");
                    m_seContext.Error(ATSecureElementError.FAILED, "Failed");
                }
                signature.initSign(privateKey);

            } catch (KeyPermanentlyInvalidatedException ex) {
                LOGGER.error("executeBiometricPrompt exception", ex);
                m_seContext.Error(ATSecureElementError.KEY_INVALIDATED,
                                    "key invalidated");
                return;

            } catch (UserNotAuthenticatedException ex) {

                LOGGER.error(
                        "UserNotAuthenticatedException in initSign - after authentication" +
                    " - retry without biometric manager", ex);
                // The key still wants authentication even after the prompt succeeded. The manager
                // therefore reruns with the biometric manager disabled, which picks the keyguard
                // or fingerprint path; without a manager the run ends as FAILED.
                if (m_cb != null) {
                    m_cb.retry(true);
                } else {
                    m_seContext.Error(ATSecureElementError.FAILED, "Failed");
                }
                return;
            } catch (IllegalArgumentException | IllegalStateException |
                     SecurityException | InvalidKeyException ex) { // cannot
                // recover
                LOGGER.error("executeBiometricPrompt exception", ex);
                m_seContext.Error(ATSecureElementError.FAILED, "Failed");
                return;
            }
        }
        // The initialised Signature is handed to the callback.
        m_seContext.success(signature);
    }
}
