/*
 * Receives the PreRegistrationResponse that PreRegisterTask delivers from its onPostExecute.
 */
package at.lanrotia.mobsig.library.task;

import at.lanrotia.mobsig.library.dataClasses.PreRegistrationResponse;

public interface PreRegisterTaskCallback {
    void preRegistrationFinished(PreRegistrationResponse registrationResponse);
}
