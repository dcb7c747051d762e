/*
 * Receives the QRStatus from a SendQrCodeTask on the main thread.
 */
package at.lanrotia.mobsig.library.task;

import at.lanrotia.mobsig.library.constants.QRStatus;

public interface SendQrCodeTaskListener {
    void handleQrResponse(QRStatus response);
}
