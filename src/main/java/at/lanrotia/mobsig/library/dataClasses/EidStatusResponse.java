/*
 * Carries the reply to an eID status query: newAES, a numeric eidStatus, techId, pollingId and a
 * Status. One constructor fills the data fields for a successful reply, and the other records only
 * a Status. setContent turns an XML string into an EidStatusData object.
 */
package at.lanrotia.mobsig.library.dataClasses;

import at.lanrotia.mobsig.library.constants.Status;

public class EidStatusResponse {
    public String newAES = null;
    private EidStatusData statusData = null;
    public int eidStatus = -1;
    public String techId;
    public String pollingId = "";
    /**
     * Status defaults to OK, so replies built with the data constructor count as OK.
     */
    public Status status = Status.OK;

    public EidStatusResponse(String newAES, int eidStatus, String techId, String pollingId)
    {
        this.newAES = newAES;
        this.eidStatus = eidStatus;
        this.techId = techId;
        this.pollingId = pollingId;
    }

    /**
     * With this constructor eidStatus stays -1, pollingId stays empty and newAES and techId stay
     * null.
     */
    public EidStatusResponse(Status status)
    {
        this.status = status;
    }

    /**
     * If parsing fails, statusData becomes null, not a partly filled object, so callers must check
     * getStatusData for null.
     */
    public void setContent(String statusDataStr)
    {
        statusData = new EidStatusData();
        if (!statusData.parse(statusDataStr))
        {
            statusData = null;
        }
    }

    public String getNewAes() {
        return newAES;
    }

    public String getPollingId() {
        return pollingId;
    }

    public Status getStatus() {
        return status;
    }


    public EidStatusData getStatusData() {
        return statusData;
    }
}
