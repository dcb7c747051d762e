/*
 * Receives the RegistrationResponse that RegisterTask delivers from its onPostExecute.
 */
package at.lanrotia.mobsig.library.task;

import at.lanrotia.mobsig.library.dataClasses.RegistrationResponse;

public interface RegisterTaskCallback {
    void registrationFinished(RegistrationResponse registrationResponse);
}
