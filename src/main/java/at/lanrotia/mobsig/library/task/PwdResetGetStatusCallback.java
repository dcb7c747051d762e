/*
 * Receives the response that PwdResetGetStatusTask delivers from its onPostExecute.
 */
package at.lanrotia.mobsig.library.task;

import at.lanrotia.mobsig.library.dataClasses.PwdResetStatusResponse;

public interface PwdResetGetStatusCallback {
    void pwdResetStatus(PwdResetStatusResponse resp);
}
