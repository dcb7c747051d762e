/*
 * Receives the reply that PwdResetPostFinishSigTask delivers from its onPostExecute.
 */
package at.lanrotia.mobsig.library.task;

import at.lanrotia.mobsig.library.dataClasses.PwdResetPostFinishSigResponse;

public interface PwdResetPostFinishSigTaskCallback {
    void finishSig(PwdResetPostFinishSigResponse resp);
}
