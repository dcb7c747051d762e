/*
 * Results returned by execute(); RETRY_WITH_OTHER makes the manager leave the biometric prompt.
 */
package at.lanrotia.mobsig.library.SecureElementManager;

public enum SEMResultCode {
    OK,
    ERROR,
    RETRY_WITH_OTHER,
    RETRY_WITH_TIME_BASED_KEY_AUTHENTICATION,
}
