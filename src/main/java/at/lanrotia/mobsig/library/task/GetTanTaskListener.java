/*
 * Receives the TANResponse, which GetTanTask may mark FATAL or KEY_DELETED.
 */
package at.lanrotia.mobsig.library.task;

import at.lanrotia.mobsig.library.dataClasses.TANResponse;

public interface GetTanTaskListener
{
	void receivedTanResponse(TANResponse response);
}
