/*
 * Receives the EidStatusResponse, which may be null when no AES key was stored.
 */
package at.lanrotia.mobsig.library.task;

import at.lanrotia.mobsig.library.dataClasses.EidStatusResponse;

public interface GetEidStatusTaskCallback
{
	void eidStatusReceived(EidStatusResponse tanResponse);
}
