/*
 * Receives the outcome of one SL2PollingTask request on the main thread.
 */
package at.lanrotia.mobsig.library.task;

import at.lanrotia.mobsig.library.dataClasses.SL2PollingResponse;

public interface SL2PollingTaskListener {
    void pollingFinished(SL2PollingResponse response);
}
