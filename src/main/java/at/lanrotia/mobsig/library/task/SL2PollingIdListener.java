/*
 * Callback shared by the password, signature and eID tasks to deliver their SL2IdResponse on the
 * main thread.
 */
package at.lanrotia.mobsig.library.task;

import at.lanrotia.mobsig.library.dataClasses.SL2IdResponse;

public interface SL2PollingIdListener {
    void pollingIdReceived(SL2IdResponse response);
}
