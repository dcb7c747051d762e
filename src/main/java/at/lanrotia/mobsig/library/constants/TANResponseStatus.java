package at.lanrotia.mobsig.library.constants;

/**
 * State of a TANResponse.
 */
public enum TANResponseStatus {
    OK,
    NETWORK_ERROR,
    /**
     * FATAL is also the status of a TANResponse before any status is set.
     */
    FATAL,
    /** server error code, see TANResponse.getServerResponseCode() */
    OTHER,
    /** the server sent a message meant for the user */
    USER_MESSAGE,
    /** the key of this device was deleted on the server */
    KEY_DELETED
}
