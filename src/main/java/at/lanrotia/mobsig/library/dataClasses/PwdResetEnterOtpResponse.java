/*
 * Reports whether the OTP-entry step of a password reset succeeded, optionally with a Status,
 * through fields inherited from SL2Response.
 */
package at.lanrotia.mobsig.library.dataClasses;

import at.lanrotia.mobsig.library.constants.Status;

public class PwdResetEnterOtpResponse extends SL2Response
{

    public PwdResetEnterOtpResponse(boolean successful)
    {
        this.successful = successful;
    }

    public PwdResetEnterOtpResponse(boolean successful, Status status)
    {
        this.successful = successful;
        this.status = status;
    }
}
