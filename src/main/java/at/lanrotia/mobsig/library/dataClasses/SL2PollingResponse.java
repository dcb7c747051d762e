package at.lanrotia.mobsig.library.dataClasses;

/**
 * Result of one SL2 poll. Inherits the base defaults: FAILURE status, empty session id and
 * message, error code -1.
 */
public class SL2PollingResponse extends SL2Response {

    /** the server has finished the task, the next command can be fetched */
    private boolean finished = false;

    /** the server is still working, poll again */
    private boolean waiting = false;

    /**
     * Only the successful flag is set. finished and waiting both start false, so a reply that sets
     * neither means neither.
     */
    public SL2PollingResponse(boolean successful) {
        this.successful = successful;
    }

    public boolean isFinished() {
        return finished;
    }

    public void setFinished(boolean finished) {
        this.finished = finished;
    }

    public boolean isWaiting() {
        return waiting;
    }

    public void setWaiting(boolean waiting) {
        this.waiting = waiting;
    }
}
