/*
 * Prompt kinds that init() chooses among and execute() dispatches on.
 */
package at.lanrotia.mobsig.library.SecureElementManager;

public enum ATSecurePromptType {
    biometric,
    fingerprint,
    testmode,
    deviceCredentialIdent,
}
