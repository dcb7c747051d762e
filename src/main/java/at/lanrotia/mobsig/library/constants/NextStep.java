package at.lanrotia.mobsig.library.constants;

/**
 * Where SignFingerprintFragment goes after a successful signature.
 */
public enum NextStep {
    notSpecified,
    pwdResetStart,
    pwdResetChange
}
