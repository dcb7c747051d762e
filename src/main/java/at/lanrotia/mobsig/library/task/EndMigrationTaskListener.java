/*
 * Receives the BasicResponse once an EndMigrationTask has finished.
 */
package at.lanrotia.mobsig.library.task;

import at.lanrotia.mobsig.library.dataClasses.BasicResponse;

public interface EndMigrationTaskListener
{
	void endMigrationFinished(BasicResponse response);
}
