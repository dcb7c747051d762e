/*
 * Reports whether the start of a password reset succeeded, optionally with a Status, through
 * SL2Response fields.
 */
package at.lanrotia.mobsig.library.dataClasses;

import at.lanrotia.mobsig.library.constants.Status;

public final class PwdResetStartResponse extends SL2Response
{

    public PwdResetStartResponse(boolean successful)
    {
        this.successful = successful;
    }

    public PwdResetStartResponse(boolean successful, Status status)
    {
        this.successful = successful;
        this.status = status;
    }
}
