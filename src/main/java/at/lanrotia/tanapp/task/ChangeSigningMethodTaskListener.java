package at.lanrotia.tanapp.task;

import at.lanrotia.mobsig.library.constants.Status;

/**
 * A listener interface for the change signing method task.
 */
public interface ChangeSigningMethodTaskListener {
    /**
     * Called on the main thread with the server status and the requested type.
     */
    void receivedChangeSigningMethodResponse(Status status, int authCodeType);
}
