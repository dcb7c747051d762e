/*
 * Reasons passed to ATBiometricManagerCallback when a biometric signing attempt ends without a
 * signature.
 */
package at.lanrotia.mobsig.library.util;

public enum ATBiometricError {
    CANCELED,
    NEGATIVE_BUTTON,
    USER_CANCELED,
    TIMEOUT,
    OTHER_ERROR,
    FAILED,
    KEY_INVALIDATED
}
