/*
 * Receives the TANResponse of a StartMigrationTask on the main thread.
 */
package at.lanrotia.mobsig.library.task;

import at.lanrotia.mobsig.library.dataClasses.TANResponse;

public interface StartMigrationTaskListener {
    public void startMigrationFinished(TANResponse response);
}
