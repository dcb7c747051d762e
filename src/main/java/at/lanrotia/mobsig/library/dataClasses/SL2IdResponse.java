/*
 * Extends SL2Response with a polling id that is set after construction. Both constructors rely on
 * the implicit super() to run Init, then overwrite the success flag and, in the second one, the
 * status.
 */
package at.lanrotia.mobsig.library.dataClasses;

import at.lanrotia.mobsig.library.constants.Status;

public final class SL2IdResponse extends SL2Response {

    private String pollingId;

    public SL2IdResponse (boolean successful) {
        this.successful = successful;
    }

    public SL2IdResponse (boolean successful, Status status) {
        this.successful = successful;
        this.status = status;
    }

    public String getPollingId() {
        return pollingId;
    }

    public void setPollingId(String pollingId) {
        this.pollingId = pollingId;
    }

}
