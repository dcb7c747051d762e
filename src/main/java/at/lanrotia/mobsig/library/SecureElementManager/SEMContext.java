/*
 * Holds state shared by a manager and whichever prompt it runs: the prompt texts, the result
 * callback, the private key and a Signature prepared for that key. setPrivateKey() must come
 * first, because it fixes the Signature algorithm and the per-use flag that the prompts branch on.
 * initSign() then uses both stored objects. Results leave only through success() and Error(),
 * which do nothing while callback is null.
 */
package at.lanrotia.mobsig.library.SecureElementManager;

import android.security.keystore.KeyPermanentlyInvalidatedException;
import android.security.keystore.UserNotAuthenticatedException;

import at.lanrotia.mobsig.library.util.KeyInfoUtil;

import java.security.InvalidKeyException;
import java.security.PrivateKey;
import java.security.Signature;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class SEMContext {
    private static final Logger LOGGER =
        LoggerFactory.getLogger(SEMContext.class);

    private final boolean m_keyGeneration;
    /**
     * Prompts branch on this flag: per-use keys are initialised before the prompt, other keys
     * after it.
     */
    private boolean m_AuthenticatePerUse = false;
    private Signature m_signature = null;
    private PrivateKey m_privateKey = null;
    public ATSecureElementManagerCallback callback = null;
    public String negativeButtonText = null;
    public String description = null;
    public String subtitle = null;
    public String title = null;

    public
    SEMContext(boolean keyGeneration) {
        m_keyGeneration = keyGeneration;
    }

    public void
    setPrivateKey(PrivateKey privateKey) {
        m_privateKey = privateKey;
        m_AuthenticatePerUse = KeyInfoUtil.isAuthenticatePerUseKey(privateKey);
        try {
            String algorithm = m_privateKey.getAlgorithm();

            if (algorithm.equals("RSA")) {
                m_signature = Signature.getInstance("SHA256withRSA");
            } else if (algorithm.equals("EC")) {
                m_signature = Signature.getInstance("SHA256withECDSA");
            }

        } catch (Exception ex) {
            LOGGER.error("execute Signature getInstance", ex);
        }
    }

    public boolean
    hasSubtitle() {
        return (subtitle != null && !subtitle.isEmpty() &&
                subtitle.length() > 1);
    }

    public void
    success() {
        if (callback != null) {
            callback.onATSecureElementManagerSucceeded(m_signature);
        }
    }
    public void
    success(Signature signature) {
        if (callback != null) {
            callback.onATSecureElementManagerSucceeded(signature);
        }
    }
    public void
    Error(ATSecureElementError error , String err) {
        if (callback != null) {
            callback.onATSecureElementManagerError(error, err);
        }
    }
    public void
    initSign() throws UserNotAuthenticatedException, InvalidKeyException,
        KeyPermanentlyInvalidatedException, IllegalArgumentException,
        IllegalStateException, SecurityException, InvalidKeyException {
        m_signature.initSign(m_privateKey);
    }

    public void
    clear() {
        m_AuthenticatePerUse = false;
        m_signature = null;
        m_privateKey = null;
        callback = null;
        negativeButtonText = null;
        description = null;
        subtitle = null;
        title = null;
    }

    public PrivateKey
    getPrivateKey() {
        return m_privateKey;
    }
    public Signature
    getSignature() {
        return m_signature;
    }
    public boolean
    isAuthenticatePerUse() {
        return m_AuthenticatePerUse;
    }
    public boolean
    isKeyGeneration() {
        return m_keyGeneration;
    }
}
