/*
 * Receives the response that PwdResetFinishedTask delivers from its onPostExecute.
 */
package at.lanrotia.mobsig.library.task;

import at.lanrotia.mobsig.library.dataClasses.PwdResetFinishedResponse;

public interface PwdResetFinishedCallback {
    void finished(PwdResetFinishedResponse resp);
}
