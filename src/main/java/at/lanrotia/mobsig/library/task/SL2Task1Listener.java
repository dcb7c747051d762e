/*
 * Receives the SL2Response of an SL2Task1 run on the main thread.
 */
package at.lanrotia.mobsig.library.task;

import at.lanrotia.mobsig.library.dataClasses.SL2Response;

public interface SL2Task1Listener {
    void task1finished(SL2Response response);
}
