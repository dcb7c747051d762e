/*
 * Receives the BasicResponse once an EndChangeSecondFactorTask has completed.
 */
package at.lanrotia.mobsig.library.task;

import at.lanrotia.mobsig.library.dataClasses.BasicResponse;

public interface EndChangeSecondFactorTaskListener
{
	void endChangeSecondFactorTaskFinished(BasicResponse response);
}
