/*
 * Callback that hands an SL2CommandResponse to whoever implements commandReceived.
 */
package at.lanrotia.mobsig.library.task;

import at.lanrotia.mobsig.library.dataClasses.SL2CommandResponse;

public interface SL2GetCommandTaskListener {
    void commandReceived(SL2CommandResponse response);
}
