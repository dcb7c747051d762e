package at.lanrotia.mobsig.library.constants;

/**
 * Transport result of a server request.
 */
public enum ServerResponseStatus {
    OK,
    NETWORK_ERROR,
    /** reply unreadable, or its signature or nonce does not match */
    INVALID_SIGNATURE
}
