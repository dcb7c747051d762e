/*
 * Receives the SL2SignerInfoResponse of a GetSignerInfoTask.
 */
package at.lanrotia.mobsig.library.task;

import at.lanrotia.mobsig.library.dataClasses.SL2SignerInfoResponse;

public interface GetSignerInfoTaskListener
{
	void signerInfoReceived(SL2SignerInfoResponse response);
}
