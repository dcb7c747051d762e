/*
 * Receives the TANResponse of a GetEidTanTask, FATAL on key errors.
 */
package at.lanrotia.mobsig.library.task;

import at.lanrotia.mobsig.library.dataClasses.TANResponse;

public interface GetEidTanTaskCallback
{
	void eidTanReceived(TANResponse tanResponse);
}
