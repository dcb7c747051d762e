/*
 * Reports the set-password step of a password reset. It adds a polling id to the successful flag
 * and Status inherited from SL2Response.
 */
package at.lanrotia.mobsig.library.dataClasses;

import at.lanrotia.mobsig.library.constants.Status;

public final class PwdResetSetPwdResponse extends SL2Response {

    /**
     * Stays null until setPollingId is called, so callers must handle a reply without one.
     */
    private String m_PollingId = null;

    public PwdResetSetPwdResponse(boolean successful) {
        this.successful = successful;
    }

    public PwdResetSetPwdResponse(boolean successful, Status status) {
        this.successful = successful;
        this.status = status;
    }

    public String getPollingId() {
        return m_PollingId;
    }

    public void setPollingId(String pollingId) {
        this.m_PollingId = pollingId;
    }
}
