/*
 * Receives the response that PwdResetSetPwdTask delivers from its onPostExecute.
 */
package at.lanrotia.mobsig.library.task;

import at.lanrotia.mobsig.library.dataClasses.PwdResetSetPwdResponse;

public interface PwdResetSetPwdCallback {
    void pwdChanged(PwdResetSetPwdResponse resp);
}
