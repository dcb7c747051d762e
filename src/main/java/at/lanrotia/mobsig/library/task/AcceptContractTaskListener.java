/*
 * Receives the BasicResponse of an AcceptContractTask once it finishes.
 */
package at.lanrotia.mobsig.library.task;

import at.lanrotia.mobsig.library.dataClasses.BasicResponse;

public interface AcceptContractTaskListener
{
	void contractAccepted(BasicResponse response);
}
