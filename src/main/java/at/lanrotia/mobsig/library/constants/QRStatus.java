package at.lanrotia.mobsig.library.constants;

/**
 * Result of sending a scanned QR code to the server.
 */
public enum QRStatus {
    OK,
    FAILURE,
    NETWORK_ERROR,
    /** the server did not accept the QR code (server code 100) */
    WRONG_QR_CODE
}
