/*
 * Receives the Status of a push ID submission from SetPushIdTask.
 */
package at.lanrotia.mobsig.library.task;

import at.lanrotia.mobsig.library.constants.Status;

public interface SetPushIdTaskCallback {
    void pushIdSubmitted(Status status);
}
