package at.lanrotia.mobsig.library;

/**
 * Represents all possible states of a certificate status check.
 *
 */
public final class eCertificateStatus {

    /**
     * Unknown state.
     */
    public static final int CERTSTATUS_UNKNOWN = 0;

    /**
     * Certificate is valid.
     */
    public static final int CERTSTATUS_VALID = 1;

    /**
     * Certificate is revoked.
     */
    public static final int CERTSTATUS_REVOKED = 2;

    /**
     * Certificate is suspended.
     */
    public static final int CERTSTATUS_SUSPENDED = 3;

    /**
     * Certificate is not valid.
     */
    public static final int CERTSTATUS_NOTVALID = 4;
}
