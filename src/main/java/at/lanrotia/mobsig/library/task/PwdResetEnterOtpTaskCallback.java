/*
 * Receives the response that PwdResetEnterOtpTask delivers from its onPostExecute.
 */
package at.lanrotia.mobsig.library.task;

import at.lanrotia.mobsig.library.dataClasses.PwdResetEnterOtpResponse;

public interface PwdResetEnterOtpTaskCallback {
    void pwdResetOtpEntered(PwdResetEnterOtpResponse resp);
}
