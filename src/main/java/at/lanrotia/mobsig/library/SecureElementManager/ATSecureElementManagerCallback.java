package at.lanrotia.mobsig.library.SecureElementManager;

import java.security.Signature;

//! interface of class ATSecureElementManager callback containing the function implementation onATSecureElementManagerSucceeded and onATSecureElementManagerError.
public interface ATSecureElementManagerCallback {

    /**
     * This callback function is called when the signature is successfully entered using biometrics, Keyguard or fallback android system password.
     *
     * @param signature Android Signature object
     */
    void onATSecureElementManagerSucceeded(Signature signature);

    /**
     * The callback function is called for any sign in error occurring during the background processes. Include the error code and text. The error code could be ATSecureElementError.CANCELED, NEGATIVE_BUTTON, USER_CANCELED, TIMEOUT, OTHER_ERROR, FAILED, KEY_INVALIDATED or PASSWORD_COMPLEXITY.
     *
     * @param errorCode enum ATSecureElementError
     * @param errMsg    detailed error text
     */
    void onATSecureElementManagerError(ATSecureElementError errorCode, String errMsg);
}
