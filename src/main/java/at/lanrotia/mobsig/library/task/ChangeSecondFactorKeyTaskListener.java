/*
 * Receives the BasicResponse once a ChangeSecondFactorKeyTask has finished.
 */
package at.lanrotia.mobsig.library.task;

import at.lanrotia.mobsig.library.dataClasses.BasicResponse;

public interface ChangeSecondFactorKeyTaskListener
{
	void changeSecondFactorKeyFinished(BasicResponse response);
}
