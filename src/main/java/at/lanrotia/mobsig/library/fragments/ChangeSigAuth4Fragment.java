/*
 * Replaces the second-factor key. It generates a new key pair, has the secure element manager
 * authorise the new private key, signs a PKCS#10 certification request with it, and sends that CSR
 * to the server together with the authentication signature from the previous step. onCreateView
 * chooses m_currentKey. A click clears the other slot and generates there. The success callback
 * builds the CSR from the info and tbs fields computed at generation time. The server's answer in
 * endChangeSecondFactorTaskFinished decides which key is kept: on success the m_currentKey slot is
 * deleted and the new settings are stored; on failure the new slot is deleted.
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
import at.lanrotia.mobsig.library.dataClasses.BasicResponse;
import at.lanrotia.mobsig.library.dataClasses.SecondFactorKeyGenerationData;
import at.lanrotia.mobsig.library.dataClasses.TANData;
import at.lanrotia.mobsig.library.extendedUI.ViewUtils;
import at.lanrotia.mobsig.library.preferences.PreferenceData;
import at.lanrotia.mobsig.library.task.EndChangeSecondFactorTask;
import at.lanrotia.mobsig.library.task.EndChangeSecondFactorTaskListener;
import at.lanrotia.mobsig.library.used.ConfirmCallbackInterface;
import at.lanrotia.mobsig.library.util.ActivationHelper;
import at.lanrotia.mobsig.library.util.CsrUtil;
import at.lanrotia.mobsig.library.util.FragmentUtil;
import at.lanrotia.mobsig.library.util.KeyType;
import at.lanrotia.mobsig.library.util.NotifyUser;
import at.lanrotia.mobsig.library.util.SecondFactorKey;
import at.lanrotia.mobsig.library.util.ThemeUtil;

import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.DERBitString;
import org.bouncycastle.asn1.pkcs.CertificationRequest;
import org.bouncycastle.asn1.pkcs.CertificationRequestInfo;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.pkcs.PKCS10CertificationRequest;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ChangeSigAuth4Fragment extends DefaultFragment implements ATSecureElementManagerCallback, ConfirmCallbackInterface,
        EndChangeSecondFactorTaskListener {
    private static final Logger LOGGER = LoggerFactory.getLogger(ChangeSigAuth4Fragment.class);
    private static final int ID_KEY_INVALIDATED = 1;

    private Button buttonNext = null;
    private ProgressBar progressBar = null;
    private String SessionId = null;
    private boolean biometric = false;
    private boolean devicePin = false;
    private TANData tanData = null;
    /**
     * Base64 signature produced by ChangeSigAuth3Fragment; it is sent unchanged with the CSR in
     * the final server call.
     */
    private String AuthSignatur = null;
    private ATSecureElementManager secureElementManager;
    /**
     * Slot of the key in use (1 or 2). The other slot is cleared before generation, and later
     * steps treat it as the new key's slot.
     */
    private int m_currentKey = 1;
    /**
     * info and tbs are derived together from the new public key. tbs is what gets signed and info
     * is embedded in the CSR next to that signature, so both must come from the same key; if the
     * public key is null, both keep their earlier values.
     */
    private CertificationRequestInfo info;
    /**
     * PEM form of the CSR; it is sent to the server and, on success, saved in preferences.
     */
    private String m_csr;
    private byte[] tbs;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LOGGER.info("onCreateView");
        title = fragmentActivity.getString(R.string.a_trust_signatur_app);
        View rootView = inflater.inflate(R.layout.fragment_lanrotia_sig_auth_4, container, false);

        if (rootView == null) {
            LOGGER.error("rootView is null????");
            fragmentActivity.handleError(ResultCode.GENERAL_ERROR);
            return null;
        } else {
            progressBar = rootView.findViewById(R.id.progressBar2);
            if (progressBar != null) {
                progressBar.setIndeterminate(true);
                progressBar.setVisibility(View.GONE);
            }
            buttonNext = rootView.findViewById(R.id.buttonNext);
            if (buttonNext != null)
                buttonNext.setOnClickListener(this::onClickStart);

            // Example: with key1 present m_currentKey stays 1 and slot 2 is cleared for the new
            // key; with only key2 present it becomes 2 and slot 1 is cleared; with neither present
            // it stays 1.
            m_currentKey = 1;
            if (SecondFactorKey.hasKey1()) {
                // key1 active -> use key2
                m_currentKey = 1;
            } else if (SecondFactorKey.hasKey2()) {
                // key2 active -> use key1
                m_currentKey = 2;
            }

            // The fourth argument is true here, whereas ChangeSigAuth3Fragment passes false;
            // execute is later called with the biometric and devicePin flags.
            secureElementManager = new ATSecureElementManager(context, fragmentActivity, this, true);
            secureElementManager.setTile(getString(R.string.settings_sig_auth4_dlg_title));
            secureElementManager.setDescription(getString(R.string.settings_sig_auth4_dlg_msg));
            secureElementManager.setNegativeButtonText(getString(R.string.button_cancel));


        }
        return rootView;
    }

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
        generateKeyAndSign(biometric, devicePin, false);
    }

    /**
     * Starts with fallback false. If the manager asks for
     * RETRY_WITH_TIME_BASED_KEY_AUTHENTICATION, the method calls itself once with fallback true,
     * and the !fallback check stops any further recursion.
     */
    private void generateKeyAndSign(boolean biometric, boolean devicePin, boolean fallback) {

        // Only the target slot is cleared; the key in m_currentKey stays untouched until the
        // server confirms the change.
        if (1 == m_currentKey) {
            SecondFactorKey.deleteKey2();
        } else {
            SecondFactorKey.deleteKey1();
        }

        SecondFactorKeyGenerationData result = null;
        try {
            // The fallback flag reaches key generation, so the retry creates a key made for
            // time-based authentication.
            result = SecondFactorKey.generateKeypair(context, biometric, devicePin, false, fallback);
        } catch (Exception e) {
            LOGGER.error("error generate keypair", e);
            // On a generation failure the progress bar is hidden and the button enabled again.
            enableButtons();
            fragmentActivity.handleError(ResultCode.GENERAL_ERROR, true);
            return;
        }

        try {
            PrivateKey privateKey = result.getPrivate();
            PublicKey publicKey = result.getPublic();

            if (null != publicKey) {
                // Both calls get the same key and the same name, so the bytes signed later match
                // the request info put into the CSR.
                tbs = CsrUtil.getDataToSign(publicKey, "CommonName");
                info = CsrUtil.getRequestInfo(publicKey, "CommonName");
            }

            SEMResultCode semResultCode = secureElementManager.execute(privateKey, biometric, devicePin);
            if (SEMResultCode.RETRY_WITH_TIME_BASED_KEY_AUTHENTICATION == semResultCode && !fallback) {
                LOGGER.warn("retry with time-based-keys");
                // The retry clears and regenerates the same target slot before trying execute
                // again.
                generateKeyAndSign(biometric, devicePin, true);
                return;

            }
            // Other non-OK results are only logged here.
            if (SEMResultCode.OK != semResultCode) {
                LOGGER.error("error execute biometricmanager");
            }
        } catch (KeyPermanentlyInvalidatedException e) {
            // Same handling as in ChangeSigAuth3Fragment: isOegv contexts report KEY_INVALIDATED,
            // others show a dialog whose confirmation ends in confirm().
            if (ThemeUtil.isOegv(context))
                fragmentActivity.handleError(ResultCode.KEY_INVALIDATED, true);
            else
                NotifyUser.notifyError(fragmentActivity, getString(R.string.error_second_factor_key_invalidated), this, ID_KEY_INVALIDATED);
            enableButtons();
        } catch (Exception ex) {
            // Unlike step 3, unexpected exceptions here also end the flow with GENERAL_ERROR after
            // the button is enabled again.
            LOGGER.error("Exception", ex);
            enableButtons();
            fragmentActivity.handleError(ResultCode.GENERAL_ERROR, true);
        }
    }

    @Override
    public void onATSecureElementManagerError(ATSecureElementError error, String message) {
        // Same mapping as in ChangeSigAuth3Fragment. The new key is not deleted on these errors;
        // the next click clears and regenerates its slot anyway.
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

        // kt and newKeyIndex refer to the newly generated key, in the slot opposite m_currentKey,
        // whose type picks the CSR signature algorithm.
        KeyType kt = SecondFactorKey.getKeyType1();
        // Example: m_currentKey 1 gives newKeyIndex 2 with the key type of slot 2; m_currentKey 2
        // gives newKeyIndex 1 with the key type of slot 1.
        int newKeyIndex = 0;

        if (1 == m_currentKey) {
            newKeyIndex = 2;
            kt = SecondFactorKey.getKeyType2();
        } else {
            newKeyIndex = 1;
        }

        try {
            // The raw signature over tbs becomes the signature bit string of the CSR.
            signature.update(tbs);
            byte[] realSignature = signature.sign();

            AlgorithmIdentifier algId;

            // The algorithm identifier states how the CSR signature was made, so it must match the
            // new key's type; an unknown type deletes the new key and stops the flow.
            if (KeyType.RSA == kt) {
                algId = new AlgorithmIdentifier(new ASN1ObjectIdentifier("1.2.840.113549.1.1.11")); // SHA256withRSA
            } else if (KeyType.EC == kt) {
                algId = new AlgorithmIdentifier(new ASN1ObjectIdentifier("1.2.840.10045.4.3.2")); // SHA256withECDSA
            } else {
                /* should/must not happen */
                SecondFactorKey.deleteKey(newKeyIndex);
                LOGGER.error("finishSignature unknown keytpye");
                fragmentActivity.handleError(ResultCode.GENERAL_ERROR);
                return;
            }
            // Combines the request info from generation time, the algorithm identifier and the
            // signature into the PKCS#10 structure, then encodes it as DER for conversion to PEM.
            CertificationRequest csr = new CertificationRequest(info, algId, new DERBitString(realSignature));
            PKCS10CertificationRequest request = new PKCS10CertificationRequest(csr);
            byte[] bytes = request.getEncoded();
            m_csr = ActivationHelper.getCsrAsPem(bytes);
            // A null PEM counts as failure and the new key is discarded.
            if (null == m_csr) {
                SecondFactorKey.deleteKey(newKeyIndex);
                LOGGER.error("Error building CSR");
                fragmentActivity.handleError(ResultCode.GENERAL_ERROR);
                return;
            }
            //Final Server call
            EndChangeSecondFactorTask endChangeSecondFactorTask = new EndChangeSecondFactorTask(context, fragmentActivity.getApiKey(), fragmentActivity.server, SessionId, tanData, m_csr, AuthSignatur, this);
            endChangeSecondFactorTask.execute();
        } catch (Exception ex) {
            // Any exception deletes the new key, so no key is left in that slot without a matching
            // CSR on the server.
            SecondFactorKey.deleteKey(newKeyIndex);
            LOGGER.error("fingerprintSuccessful throws exception: ", ex);
            fragmentActivity.handleError(ResultCode.GENERAL_ERROR, true);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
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

    public void setSignature(String signature) {
        AuthSignatur = signature;
    }

    public void setTanData(TANData tanData) {
        this.tanData = tanData;
    }

    @Override
    public void endChangeSecondFactorTaskFinished(BasicResponse response) {
        // newKeyIndex here is the slot of the new key, as in onATSecureElementManagerSucceeded.
        int newKeyIndex = (1 == m_currentKey) ? 2 : 1;

        // On OK the key flags and CSR are saved first, because ChangeSigAuthFinFragment reads
        // those flags. Then the old key in m_currentKey is deleted, leaving only the new one.
        if (response.hasStatusOk()) {
            PreferenceData.setSecondFactorSigningKeyBiometric(context, biometric);
            PreferenceData.setSecondFactorSigningKeyDevicePin(context, devicePin);
            PreferenceData.setSecondFactorSigningKeyCSR(context, m_csr);

            SecondFactorKey.deleteKey(m_currentKey);

            FragmentUtil.replaceFragment(fragmentActivity, ChangeSigAuthFinFragment.class);
        } else if (response.getStatus() == Status.NETWORK_ERROR) {
            SecondFactorKey.deleteKey(newKeyIndex);
            fragmentActivity.handleError(ResultCode.NO_NETWORK, false);
        } else if (response.getErrorMessage() != null && !response.getErrorMessage().isEmpty()) {
            SecondFactorKey.deleteKey(newKeyIndex);
            NotifyUser.notifyError(fragmentActivity, response.getErrorMessage());
        } else {
            SecondFactorKey.deleteKey(newKeyIndex);
            LOGGER.error("changeSecondFactorKeyFinished erroneous");
            fragmentActivity.handleError(response.getStatus(), false);
        }

    }
}
