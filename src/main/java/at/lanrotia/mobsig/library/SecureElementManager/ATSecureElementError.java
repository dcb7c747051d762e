/*
 * Error kinds passed to the callback's error method when a signing prompt fails or is cancelled.
 */
package at.lanrotia.mobsig.library.SecureElementManager;

public enum ATSecureElementError {
    /**
     * The biometric prompt reports four error codes under their own kind: CANCELED,
     * NEGATIVE_BUTTON, USER_CANCELED and TIMEOUT; every other code becomes OTHER_ERROR.
     */
    CANCELED,
    NEGATIVE_BUTTON,
    USER_CANCELED,
    TIMEOUT,
    OTHER_ERROR,
    FAILED,
    KEY_INVALIDATED,
    PASSWORD_COMPLEXITY,
    RETRY_WITHOUT_BIOMETRIC_PROMPT,
}
