package at.lanrotia.tanapp.task;

import at.lanrotia.mobsig.library.constants.Status;

/**
 * A listener interface for the query signing method task.
 */
public interface QuerySigningMethodTaskListener {
    /**
     * Called on the main thread; the auth code is null whenever the query produced no response.
     */
    void receivedQuerySigningMethodResponse(Status status, Integer authCode);
}
