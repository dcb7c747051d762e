package at.lanrotia.mobsig.library.constants;

/**
 * Result of a library operation, mapped to a screen by handleError(Status, boolean).
 */
public enum Status {
    OK,
    FAILURE,
    NETWORK_ERROR,
    /** the server sent a message meant for the user */
    ERROR_WITH_USER_MESSAGE,
    /** the user has to enter the PIN first */
    PIN_REQUIRED
}
