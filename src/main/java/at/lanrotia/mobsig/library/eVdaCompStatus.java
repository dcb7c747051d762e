package at.lanrotia.mobsig.library;

/**
 * Represents all possible states of a VdaComp status check.
 *
 */
public final class eVdaCompStatus {

    /**
     * Unknown state.
     */
    public static final int VDACOMPSTATUS_UNKNOWN = 0;

    /**
     * The user has been activated.
     */
    public static final int VDACOMPSTATUS_VALID = 1;

    /**
     * The user has not been activated.
     */
    public static final int VDACOMPSTATUS_NOTREGISTERED = 2;

}
