/*
 * Receives the response that PwdResetSendPostTanTask delivers from its onPostExecute.
 */
package at.lanrotia.mobsig.library.task;

import at.lanrotia.mobsig.library.dataClasses.PwdResetSendPostTanResponse;

public interface PwdResetSendPostTanTaskCallback {
    void postTanSent(PwdResetSendPostTanResponse resp);
}
