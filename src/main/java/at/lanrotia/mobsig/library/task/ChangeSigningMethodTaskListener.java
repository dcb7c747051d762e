/*
 * Receives the Status of a signing-method change and the requested auth code type.
 */
package at.lanrotia.mobsig.library.task;

import at.lanrotia.mobsig.library.constants.Status;

public interface ChangeSigningMethodTaskListener
{
	void receivedChangeSigningMethodResponse(Status status, int newAuthCodeType);
}
