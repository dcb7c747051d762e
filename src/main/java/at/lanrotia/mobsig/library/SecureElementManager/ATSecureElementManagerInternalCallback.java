/*
 * Lets a prompt ask its manager to run execute() again, optionally with the biometric manager
 * disabled.
 */
package at.lanrotia.mobsig.library.SecureElementManager;

public interface ATSecureElementManagerInternalCallback {
    void retry(boolean disableBiometricManager);
}
