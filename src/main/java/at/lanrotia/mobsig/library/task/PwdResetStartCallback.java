/*
 * Receives the response that PwdResetStartTask delivers from its onPostExecute.
 */
package at.lanrotia.mobsig.library.task;

import at.lanrotia.mobsig.library.dataClasses.PwdResetStartResponse;

public interface PwdResetStartCallback {
    void pwdResetStartEvt(PwdResetStartResponse resp);
}
