/*
 * Reports whether the post-finish signature step of a password reset succeeded, optionally with a
 * Status, through SL2Response fields.
 */
package at.lanrotia.mobsig.library.dataClasses;

import at.lanrotia.mobsig.library.constants.Status;

public final class PwdResetPostFinishSigResponse extends SL2Response
{

    public PwdResetPostFinishSigResponse(boolean successful)
    {
        this.successful = successful;
    }

    public PwdResetPostFinishSigResponse(boolean successful, Status status)
    {
        this.successful = successful;
        this.status = status;
    }
}
