/*
 * Generates a fresh second-factor key pair, has the secure element manager unlock its private key
 * for signing with biometric and/or device PIN, and turns the resulting signature into a PEM
 * PKCS#10 CSR. confirmWithSecureElement resets the stored CSR and preference flags, then
 * generateKeyAndSign creates the key, prepares the data to sign and the request info, and starts
 * the manager. The signature arrives later through onATSecureElementManagerSucceeded, and
 * finishSignature builds the CSR from fields set in the earlier step. On success the CSR is saved
 * to preferences and the view moves to RegisterStep2Fragment unless disableNextView is set.
 */
package at.lanrotia.mobsig.library.util;

import android.content.Context;
import android.content.Intent;

import at.lanrotia.mobsig.library.R;
import at.lanrotia.mobsig.library.ResultCode;
import at.lanrotia.mobsig.library.SecureElementManager.ATSecureElementError;
import at.lanrotia.mobsig.library.SecureElementManager.ATSecureElementManager;
import at.lanrotia.mobsig.library.SecureElementManager.ATSecureElementManagerCallback;
import at.lanrotia.mobsig.library.SecureElementManager.SEMResultCode;
import at.lanrotia.mobsig.library.activity.BaseAppCompatActivity;
import at.lanrotia.mobsig.library.dataClasses.SecondFactorKeyGenerationData;
import at.lanrotia.mobsig.library.fragments.RegisterStep2Fragment;
import at.lanrotia.mobsig.library.preferences.PreferenceData;

import java.io.IOException;
import java.io.StringWriter;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.DERBitString;
import org.bouncycastle.asn1.pkcs.CertificationRequest;
import org.bouncycastle.asn1.pkcs.CertificationRequestInfo;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.pkcs.PKCS10CertificationRequest;
import org.bouncycastle.util.io.pem.PemObject;
import org.bouncycastle.util.io.pem.PemWriter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Helper for generating the second factor key and signing its CSR with the secure element
 */
public final class ActivationHelper {

    private static final Logger LOGGER = LoggerFactory.getLogger(ActivationHelper.class);

    private final Context context;
    private final BaseAppCompatActivity fragmentActivity;
    private final ATSecureElementManager secureElementManager;

    /**
     * PEM CSR from the last successful finishSignature; it is reset to null at the start of each
     * attempt and of each finishSignature, so getCsr returns null until a CSR has been built.
     */
    private String m_csr = null;
    /**
     * Key pair data from the latest generation, replaced on every attempt including the time-based
     * fallback.
     */
    private SecondFactorKeyGenerationData kgd;

    // public access to skip this view after finished
    public boolean disableNextView = false;

    /**
     * Set in generateKeyAndSign from the same public key and read later in finishSignature; the
     * CSR pairs info with a signature over tbs, so both must come from one generation run.
     */
    private byte[] tbs;
    private CertificationRequestInfo info;

    /**
     * The secure element manager is created once here with the given callback, so every signing
     * attempt of this helper shares the same manager and dialog texts.
     */
    public ActivationHelper(Context context, BaseAppCompatActivity fragmentActivity, ATSecureElementManagerCallback secureElementManagerCallback) {
        this.context = context;
        this.fragmentActivity = fragmentActivity;

        secureElementManager = new ATSecureElementManager(context, fragmentActivity, secureElementManagerCallback, true);
        // The theme check only chooses which title and description strings the dialog shows.
        if (ThemeUtil.isOegv(context)) {
            secureElementManager.setTile(context.getString(R.string.oegv_biometric_registaration_dialog_title));
            secureElementManager.setDescription(context.getString(R.string.oegv_biometric_registaration_dialog_description));
        } else {
            secureElementManager.setTile(context.getString(R.string.biometric_registaration_dialog_title));
            secureElementManager.setDescription(context.getString(R.string.biometric_registaration_dialog_description));
        }

        secureElementManager.setNegativeButtonText(context.getString(R.string.button_cancel));

    }

    /**
     * Confirm with signature
     */
    public boolean confirmWithSecureElement(boolean biometric, boolean devicePin) {

        // Clears any CSR from an earlier attempt so getCsr cannot return a stale value while this
        // attempt runs or after it fails.
        m_csr = null;

        // Both flags are stored as false first and set to the requested values only after the
        // manager returns OK, so a failed attempt leaves them false.
        PreferenceData.setSecondFactorSigningKeyBiometric(context, false);
        PreferenceData.setSecondFactorSigningKeyDevicePin(context, false);

        return generateKeyAndSign(biometric, devicePin, false);

    }

    /**
     * Returns true once signing has been started successfully; the CSR itself is only built when
     * the success callback arrives. withFallback is passed to key generation and limits the retry
     * below to one.
     */
    private boolean generateKeyAndSign(boolean biometric, boolean devicePin, boolean withFallback) {
        try {

            // delete old and generate new key
            SecondFactorKey.deleteKey();
            // Any old key is deleted before generation; an exception from either step makes the
            // attempt return false.
            kgd = SecondFactorKey.generateKeypair(context, biometric, devicePin, true, withFallback);

        } catch (Exception e) {
            LOGGER.error("error generate keypair", e);
            return false;
        }

        if (kgd == null) {
            LOGGER.error("SecondFactorKeyGenerationData key is null");
            return false;
        }

        // prepare signature
        try {

            PrivateKey signingKey = kgd.getPrivate();
            if (signingKey == null) {
                LOGGER.error("private key is null");
                return false;
            }
            PublicKey publicKey = kgd.getPublic();
            if (publicKey == null) {
                LOGGER.error("public key is null");
                return false;
            }

            // The same subject string is used for both, as the signed bytes must match the request
            // info placed in the CSR.
            tbs = CsrUtil.getDataToSign(publicKey, "CommonName");
            info = CsrUtil.getRequestInfo(publicKey, "CommonName");

            // let sign with biometric fingerprint
            SEMResultCode res = secureElementManager.execute(signingKey, biometric, devicePin);
            // Example: the first call has withFallback false; if execute returns
            // RETRY_WITH_TIME_BASED_KEY_AUTHENTICATION, the method recurses with true, deleting
            // and regenerating the key. If that second call gets the same result again, the else
            // branch treats it as not OK and returns false, so at most two keys are generated.
            if (SEMResultCode.RETRY_WITH_TIME_BASED_KEY_AUTHENTICATION == res && !withFallback) {
                // regenerate key and signing (only fallback to time-based key auth once)
                LOGGER.warn("retry with time-based-keys");
                return generateKeyAndSign(biometric, devicePin, true);
            } else if (SEMResultCode.OK != res) {
                LOGGER.error("error execute secure element manager");
                return false;
            }

        } catch (Exception e) {
            LOGGER.error("Exception", e);
            return false;
        }

        // Reached only when execute returned OK, so the preferences record the modes of the key
        // actually in use.
        PreferenceData.setSecondFactorSigningKeyBiometric(context, biometric);
        PreferenceData.setSecondFactorSigningKeyDevicePin(context, devicePin);

        return true;

    }

    /**
     * ATSecureElementManager callback
     */
    public int onATSecureElementManagerError(ATSecureElementError error, String errString) {

        switch (error) {

            case USER_CANCELED:
            case CANCELED:
            case NEGATIVE_BUTTON:
                LOGGER.error("onATSecureElementManagerError: canceled");
                return ResultCode.GENERAL_ERROR;

            case TIMEOUT:
                LOGGER.error("onATSecureElementManagerError: timeout");
                return ResultCode.GENERAL_ERROR;

            case FAILED:
                LOGGER.error("onATSecureElementManagerError: failed");
                return ResultCode.GENERAL_ERROR;

            case PASSWORD_COMPLEXITY:
                LOGGER.error("onATSecureElementManagerError: PASSWORD_COMPLEXITY");
                return ResultCode.ERROR_PASSWORD_COMPLEXITY;

            default:

                LOGGER.error("onATBiometricManagerError: (" + error + ") " + errString);
                return ResultCode.ERROR_BIOMETRIC_UNKNOWN;
        }

    }

    /**
     * Returns whether the CSR was built and stored; on false the activity has already been given
     * the error.
     */
    public boolean onATSecureElementManagerSucceeded(Signature result) {
        return finishSignature(result);
    }

    /**
     * All request codes are passed to the manager unfiltered.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        secureElementManager.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Feeds tbs into the unlocked Signature, signs, chooses the algorithm identifier from the
     * stored key type and wraps info, identifier and signature into a CertificationRequest. Every
     * failure path reports GENERAL_ERROR to the activity and returns false with m_csr left null.
     */
    private boolean finishSignature(Signature signature) {

        try {

            m_csr = null;

            // construct csr
            signature.update(tbs);
            LOGGER.debug("sign");

            byte[] s = signature.sign();

            AlgorithmIdentifier algorithmIdentifier;
            KeyType type = SecondFactorKey.getKeyType();
            // Only RSA and EC keys are supported; any other key type stops here without building a
            // CSR.
            if (KeyType.RSA == type) {
                algorithmIdentifier = new AlgorithmIdentifier(new ASN1ObjectIdentifier("1.2.840.113549.1.1.11")); // sha256withRSA
            } else if (KeyType.EC == type) {
                algorithmIdentifier = new AlgorithmIdentifier(new ASN1ObjectIdentifier("1.2.840.10045.4.3.2")); // sha256withECDSA
            } else {
                LOGGER.error("finishSignature unknown keytpye");
                fragmentActivity.handleError(ResultCode.GENERAL_ERROR);
                return false;
            }

            CertificationRequest req = new CertificationRequest(info, algorithmIdentifier, new DERBitString(s));
            PKCS10CertificationRequest csr = new PKCS10CertificationRequest(req);
            //  PEM encoded PKCS#10 Certificate Signing Request
            m_csr = getCsrAsPem(csr.getEncoded());


            if (m_csr != null) {
                // store secondFactorKey information temporarily
                PreferenceData.setSecondFactorSigningKeyCSR(context, m_csr);
                gotoNextView();
                return true;
            } else {
                LOGGER.error("Error building CSR");
                fragmentActivity.handleError(ResultCode.GENERAL_ERROR);
            }

        } catch (Exception e) {
            LOGGER.error("finishSignature throws exception: ", e);
            fragmentActivity.handleError(ResultCode.GENERAL_ERROR);
        }

        return false;

    }

    /**
     * Wraps DER bytes in a PEM block labelled CERTIFICATE REQUEST; null input or an IOException
     * while writing yields null.
     */
    public static String getCsrAsPem(byte[] csr) {
        String csrAsPem = null;
        if (csr != null) {
            StringWriter sw = new StringWriter();
            try {
                PemWriter pw = new PemWriter(sw);
                PemObject pem = new PemObject("CERTIFICATE REQUEST", csr);
                pw.writeObject(pem);
                // Flushed and closed before reading the StringWriter so the complete PEM text,
                // footer included, is in the result.
                pw.flush();
                pw.close();
                csrAsPem = sw.toString();
            } catch (IOException ex) {
                LOGGER.error(ex.getMessage(), ex);
            }
        }
        return csrAsPem;

    }

    public void gotoNextView() {

        // When disableNextView is true, the CSR is still stored but the current fragment stays.
        if (!disableNextView) {

            RegisterStep2Fragment fragment = new RegisterStep2Fragment();
            FragmentUtil.replaceFragment(fragmentActivity, fragment);

        }

    }

    /**
     * @return the PEM encoded CSR, or null
     */
    public String getCsr() {
        return m_csr;
    }

}
