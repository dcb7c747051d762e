/*
 * Runs a biometric unlock of a java.security.Signature and reports the outcome to an
 * ATBiometricManagerCallback, using the androidx BiometricPrompt, a FingerprintSignatureDialog, or
 * a plain YES/negative test dialog. The constructor fixes the mode from the test-mode preference
 * and, on API 23 and up, from the capabilities found by checkCapabilities. Callers set the texts,
 * call init() to build the prompt or dialog for that mode, and then call execute(), whose boolean
 * only says whether a prompt was started. The unlocked Signature or an ATBiometricError arrives
 * later through the callback: from the prompt's AuthenticationCallback, from the
 * FingerprintCallback methods this class implements, or from the test dialog's buttons.
 */
package at.lanrotia.mobsig.library.util;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.hardware.biometrics.BiometricManager;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;

import androidx.biometric.BiometricPrompt;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import at.lanrotia.mobsig.library.fragments.FingerprintSignatureDialog;
import at.lanrotia.mobsig.library.preferences.PreferenceData;
import at.lanrotia.mobsig.library.used.FingerprintCallback;

import java.security.KeyStoreException;
import java.security.Signature;
import java.security.SignatureException;
import java.util.concurrent.Executor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ATBiometricManager implements FingerprintCallback {

    private static final Logger LOGGER = LoggerFactory.getLogger(ATBiometricManager.class);

    /**
     * Decides which UI init() builds and which branch execute() takes; the inline comments name
     * the UI for each value.
     */
    private enum BiometricPromtType {
        biometric, // BiometricPrompt
        fingerprint, // FingerprintDialog
        testmode // execdialog - extract sig object only in test mode
    }

    private Context m_context = null;
    private ATBiometricManagerCallback m_callback = null;
    /**
     * Set in the constructor, or again by a direct checkCapabilities call; biometric is both the
     * default and the fallback when no capability is recognized.
     */
    private BiometricPromtType m_type = BiometricPromtType.biometric;

    /**
     * The texts are copied into the prompt or dialog only when execute() runs, so setters called
     * after execute() affect only the next attempt.
     */
    private String m_title = null;
    private String m_subtitle = null;
    private String m_description = null;
    private String m_negativeButtonText = null;

    /**
     * Created by init() only in fingerprint mode and reused by every execute() call in that mode.
     */
    private FingerprintSignatureDialog m_fingerprintDialog = null;

    /**
     * Created by init() only in biometric mode; execute() in that mode calls authenticate on it.
     */
    private BiometricPrompt m_biometricPrompt = null;

    /**
     * Starts with an empty title, description and negative text and a null subtitle. Test mode
     * takes precedence over the API level, so with the preference set on an API 30 device the mode
     * is testmode and checkCapabilities is not consulted.
     */
    public ATBiometricManager(Context context, ATBiometricManagerCallback callback) {
        m_context = context;
        m_callback = callback;
        m_biometricPrompt = null;
        m_title = "";
        m_subtitle = null;
        m_description = "";
        m_negativeButtonText = "";
        m_fingerprintDialog = null;
        if (PreferenceData.getTestMode(context)) {
            m_type = BiometricPromtType.testmode;
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            checkCapabilities();
        } else {
            // Below API 23 the mode stays biometric, the same as the field default.
            m_type = BiometricPromtType.biometric;
        }
    }

    public void setTile(String title) {
        m_title = title;
    }

    public void setSubtile(String subtile) {
        m_subtitle = subtile;
    }

    public void setDescription(String description) {
        m_description = description;
    }

    public void setNegativeButtonText(String negativeButtonText) {
        m_negativeButtonText = negativeButtonText;
    }

    /**
     * Checks features in the fixed order iris, face, fingerprint and returns the first one
     * present, so a device that reports both face and fingerprint yields FACE_UNLOCK. The second
     * string is a vendor-specific iris feature name. Any exception from the package manager is
     * logged and mapped to UNKNOWN.
     */
    public static BiometricFeature getBiometricFeature(Context context) {
        try {
            final PackageManager pm = context.getPackageManager();
            if (pm.hasSystemFeature(PackageManager.FEATURE_IRIS) || pm.hasSystemFeature("com.samsung.android.camera.iris")) {
                return BiometricFeature.IRIS_SCAN;
            } else if (pm.hasSystemFeature(PackageManager.FEATURE_FACE)) {
                return BiometricFeature.FACE_UNLOCK;
            } else if (pm.hasSystemFeature(PackageManager.FEATURE_FINGERPRINT)) {
                return BiometricFeature.FINGERPRINT;
            } else {
                return BiometricFeature.UNKNOWN;
            }
        } catch (Exception ex) {
            LOGGER.debug("getBiometricFeature exception", ex);
            return BiometricFeature.UNKNOWN;
        }
    }

    /**
     * Chooses biometric only on API 29 and up, when the BiometricManager service exists and an
     * iris or face feature is present; otherwise an available FingerprintManager service selects
     * the fingerprint dialog. For example, an API 30 phone with only a fingerprint sensor ends up
     * in fingerprint mode. A direct call overwrites m_type, including testmode, so init() has to
     * run again afterwards.
     */
    public void checkCapabilities() {
        PackageManager pm = m_context.getPackageManager();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q &&
                m_context.getSystemService(BiometricManager.class) != null &&
                (pm.hasSystemFeature(PackageManager.FEATURE_IRIS) ||
                        pm.hasSystemFeature(PackageManager.FEATURE_FACE) ||
                        pm.hasSystemFeature("com.samsung.android.camera.iris"))) {
            // biometric
            m_type = BiometricPromtType.biometric;
        } else if (m_context.getSystemService(FingerprintManager.class) != null) {
            // only fingerprint
            m_type = BiometricPromtType.fingerprint;
        } else {
            //error
            m_type = BiometricPromtType.biometric;
        }
    }

    /**
     * Must be called once the mode is known and before execute(). Test mode prepares nothing here
     * because its dialog is built on each call.
     */
    public void init() {
        if (BiometricPromtType.biometric == m_type) {
            m_biometricPrompt = createBiometricPrompt();
        } else if (BiometricPromtType.testmode == m_type) {
            // do nothing
        } else {
            m_fingerprintDialog = new FingerprintSignatureDialog(m_context, this);
        }
    }

    private BiometricPrompt createBiometricPrompt() {
        // The callbacks are delivered on the main thread, so the ATBiometricManagerCallback
        // methods run on the UI thread.
        Executor executor = ContextCompat.getMainExecutor(m_context);

        BiometricPrompt.AuthenticationCallback callback = new BiometricPrompt.AuthenticationCallback() {
            @Override
            public void onAuthenticationError(int errorCode, final CharSequence errString) {
                super.onAuthenticationError(errorCode, errString);
                if (m_callback == null) {
                    return;
                }
                switch (errorCode) {
                    case BiometricPrompt.ERROR_TIMEOUT:
                        m_callback.onATBiometricManagerError(ATBiometricError.TIMEOUT, errString.toString());
                        break;
                    case BiometricPrompt.ERROR_USER_CANCELED:
                        m_callback.onATBiometricManagerError(ATBiometricError.USER_CANCELED, errString.toString());
                        break;
                    case BiometricPrompt.ERROR_NEGATIVE_BUTTON:
                        m_callback.onATBiometricManagerError(ATBiometricError.NEGATIVE_BUTTON, errString.toString());
                        break;
                    case BiometricPrompt.ERROR_CANCELED:
                        m_callback.onATBiometricManagerError(ATBiometricError.CANCELED, errString.toString());
                        break;
                    default:
                        LOGGER.debug("BiometricPrompt.onAuthenticationError: (" + errorCode + ") " + errString);
                        m_callback.onATBiometricManagerError(ATBiometricError.OTHER_ERROR, errString.toString());
                        break;
                }
            }

            @Override
            public void onAuthenticationFailed() {
                super.onAuthenticationFailed();
                if (m_callback != null) {
                    m_callback.onATBiometricManagerError(ATBiometricError.FAILED, "onAuthenticationFailed");
                }
            }

            @Override
            public void onAuthenticationSucceeded(BiometricPrompt.AuthenticationResult result) {
                super.onAuthenticationSucceeded(result);
                LOGGER.debug("BiometricPrompt.onAuthenticationSucceeded");
                if (m_callback != null) {
                    m_callback.onATBiometricManagerSucceeded(result.getCryptoObject().getSignature());
                }
            }
        };
        // The context must be a FragmentActivity; any other Context fails here with
        // ClassCastException.
        return new BiometricPrompt((FragmentActivity) m_context, executor, callback);
    }

    /**
     * Returns true once a prompt or dialog is shown and false if nothing could be started; the
     * signing outcome comes only through the callback.
     */
    public boolean execute(Signature signature) {
        if (BiometricPromtType.biometric == m_type) {
            return executeBiometricPrompt(signature);
        } else if (BiometricPromtType.testmode == m_type) {
            return showTestModeSignDialog(signature);
        }
        FragmentActivity p_activity = (FragmentActivity) m_context;
        // Check if Fragment is already there
        Fragment fragment = p_activity.getSupportFragmentManager().findFragmentByTag("FingerprintDialog");
        if (fragment != null) {
            LOGGER.error("Fragment not found");
            if (m_callback != null) {
                m_callback.onATBiometricManagerError(ATBiometricError.FAILED, "fragment not found, failed");
            }
            return false;
        } else {
            // Before show(), the dialog receives the signature wrapped in a
            // FingerprintManager.CryptoObject and the current texts. It is shown under the same
            // tag that the check above looks for.
            FingerprintManager.CryptoObject crypto = new FingerprintManager.CryptoObject(signature);
            m_fingerprintDialog.init(crypto);
            m_fingerprintDialog.setTile(m_title);
            m_fingerprintDialog.setSubtile(m_subtitle);
            m_fingerprintDialog.setDescription(m_description);
            m_fingerprintDialog.setNegativeButtonText(m_negativeButtonText);
            m_fingerprintDialog.show(p_activity.getSupportFragmentManager(), "FingerprintDialog");
            return true;
        }
    }

    @Override
    public void fingerprintSuccessful(FingerprintManager.CryptoObject p_crypto) {
        LOGGER.debug("fingerprintSuccessful called");
        try {
            Signature sig = p_crypto.getSignature();
            if (m_callback != null) {
                m_callback.onATBiometricManagerSucceeded(sig);
            }
        } catch (Exception ex) {
            LOGGER.error("fingerprintSuccessful throws exception: ", ex);
            ATBiometricError reason = ATBiometricError.FAILED;
            // KEY_INVALIDATED is reported only when isKeyInvalidated recognizes the exception;
            // every other exception gives FAILED.
            if (isKeyInvalidated(ex)) {
                LOGGER.error("fingerprintSuccessful throws KeyStoreException: ", ex);
                reason = ATBiometricError.KEY_INVALIDATED;
            }
            if (m_callback != null) {
                m_callback.onATBiometricManagerError(reason, "failed to extract siganture object");
            }
        }
    }

    /**
     * ExceptionHandling for old and new android
     */
    boolean isKeyInvalidated(Exception ex) {
        // check for cause exception KeyStoreExeption
        if (ex instanceof SignatureException) {
            // Only a SignatureException is examined; any other exception type returns false.
            LOGGER.debug("isKeyInvalidated has SignatureException");
            if ((ex.getCause() != null) && (ex.getCause() instanceof KeyStoreException)) {
                LOGGER.debug("isKeyInvalidated has KeyStoreException as cause, assume KEY_INVALIDATED");
                return true;
            }
            // check for stacktrace[0]
            StackTraceElement[] trace = ex.getStackTrace();
            // Without a KeyStoreException cause, the decision falls back on whether the innermost
            // stack frame's string form contains the android.security.keystore package name.
            if ((trace != null) && (trace.length > 0)) {
                String firstEntry = trace[0].toString();
                if (firstEntry.contains("android.security.keystore")) {
                    LOGGER.debug("StackTraceElement[0] contains android.security.keystore, assume KEY_INVALIDATED");
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public void fingerprintCanceled() {
        LOGGER.debug("fingerprintCanceled called");
        if (m_callback != null) {
            m_callback.onATBiometricManagerError(ATBiometricError.CANCELED, "canceled");
        }
    }

    /**
     * Any of the three caught exceptions yields false without a callback, so the caller must act
     * on the return value.
     */
    private boolean executeBiometricPrompt(Signature p_signature) {
        try {
            BiometricPrompt.CryptoObject crypto = new BiometricPrompt.CryptoObject(p_signature);
            BiometricPrompt.PromptInfo info = createPromptInfo();
            m_biometricPrompt.authenticate(info, crypto);
            return true;
        } catch (IllegalArgumentException | IllegalStateException | SecurityException ex) {
            LOGGER.error("executeBiometricPrompt exception", ex);
            return false;
        }
    }

    private BiometricPrompt.PromptInfo createPromptInfo() {
        BiometricPrompt.PromptInfo.Builder builder = new BiometricPrompt.PromptInfo.Builder();
        builder.setTitle(m_title);
        if (m_subtitle != null) {
            builder.setSubtitle(m_subtitle);
        }
        // build() rejects an empty title or an empty negative text with IllegalArgumentException,
        // which executeBiometricPrompt catches. With the constructor's empty defaults, setTile and
        // setNegativeButtonText must therefore be called first.
        builder.setDescription(m_description);
        // No extra confirm tap is needed after a passive biometric such as face. Device
        // credentials are not offered, which is why a negative button is required.
        builder.setConfirmationRequired(false);
        builder.setDeviceCredentialAllowed(false);
        builder.setNegativeButtonText(m_negativeButtonText);
        return builder.build();
    }

    /**
     * A null signature returns false with no callback. YES hands the same Signature object to the
     * success callback without any biometric check, and the negative button reports CANCELED.
     */
    private boolean showTestModeSignDialog(final Signature p_signature) {
        if (p_signature == null) {
            LOGGER.debug("showTestModeSignDialog signature is null");
            return false;
        }
        final AlertDialog.Builder alertDialog = new AlertDialog.Builder(m_context, ThemeUtil.getDialogResId(m_context));
        alertDialog.setTitle(m_title);
        alertDialog.setMessage(m_description);
        alertDialog.setPositiveButton("YES", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (m_callback != null) {
                    m_callback.onATBiometricManagerSucceeded(p_signature);
                }
                // The callback runs before dismiss, and a failure to dismiss is only logged.
                try {
                    dialog.dismiss();
                } catch (Exception ex) {
                    LOGGER.error("onATBiometricManagerSucceeded dismiss throws exception (ignored) ", ex);
                }
            }
        });
        alertDialog.setNegativeButton(m_negativeButtonText, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (m_callback != null) {
                    m_callback.onATBiometricManagerError(ATBiometricError.CANCELED, "canceled");
                }
                try {
                    dialog.dismiss();
                } catch (Exception ex) {
                    LOGGER.error("onATBiometricManagerError dismiss throws exception (ignored) ", ex);
                }
            }
        });
        alertDialog.create();
        alertDialog.show();
        return true;
    }
}
