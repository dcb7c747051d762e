/*
 * Receives the TANResponse of a StartChangeSecondFactorTask on the main thread.
 */
package at.lanrotia.mobsig.library.task;

import at.lanrotia.mobsig.library.dataClasses.TANResponse;

public interface StartChangeSecondFactorTaskListener {
    public void startChangeSecondFactorTaskFinished(TANResponse response);
}
