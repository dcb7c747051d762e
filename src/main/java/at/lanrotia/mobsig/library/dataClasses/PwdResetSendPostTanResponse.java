/*
 * Reports the step of a password reset that sends a TAN by post. It adds a tracking link text to
 * the successful flag and Status inherited from SL2Response.
 */
package at.lanrotia.mobsig.library.dataClasses;

import at.lanrotia.mobsig.library.constants.Status;

public final class PwdResetSendPostTanResponse extends SL2Response
{
    /**
     * Stays null until setTrackingLink is called.
     */
    private String m_trackingLink;

    public PwdResetSendPostTanResponse(boolean successful)
    {
        this.successful = successful;
    }

    public PwdResetSendPostTanResponse(boolean successful, Status status)
    {
        this.successful = successful;
        this.status = status;
    }

    public String getTrackingLink() { return m_trackingLink; }
    public void setTrackingLink(String value) { m_trackingLink = value; }
}
