/*
 * Base result of a server call, holding a success flag, an application Status, an error message
 * and code, and a session id. Every constructor first calls Init, which resets all fields to fixed
 * defaults, and then overwrites only the fields it takes. Subclasses that call the no-argument
 * constructor get the same defaults.
 */
package at.lanrotia.mobsig.library.dataClasses;

import at.lanrotia.mobsig.library.constants.Status;

public class SL2Response {

    /** explicit, successful response received from server */
    protected boolean successful = false;

    /** status within the application */
    protected Status status;

    /** error message (if any) in case of problems */
    protected String errorMessage;

    /** error code (if any) in case of problems */
    protected Integer errorCode;

    /** session id in case of success */
    protected String sessionId;

    public SL2Response() {
        this.Init();
    }

    public SL2Response (boolean successful, Integer errorCode) {
        this.Init();
        this.successful = successful;
        this.errorCode = errorCode;
    }

    public SL2Response (boolean successful, Integer errorCode, Status status) {
        this.Init();
        this.successful = successful;
        this.status = status;
        this.errorCode = errorCode;
    }

    /**
     * There is no success argument, so successful stays false from Init while status is set to
     * ERROR_WITH_USER_MESSAGE.
     */
    public SL2Response (String errorMessage, Integer errorCode) {
        this.Init();
        this.status = Status.ERROR_WITH_USER_MESSAGE;
        this.errorMessage = errorMessage;
        this.errorCode = errorCode;
    }

    /**
     * Defaults are an empty session id and message, status FAILURE, error code -1 and successful
     * false. Constructors that take no status therefore report FAILURE even when successful is
     * passed as true.
     */
    private void Init() {
        this.sessionId = "";
        this.status = Status.FAILURE;
        this.errorMessage = "";
        this.errorCode = -1;
        this.successful = false;
    }

    public Integer getErrorCode() {
        return errorCode;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public String getSessionId() {
        return sessionId;
    }

    public Status getStatus() {
        return status;
    }

    public void setErrorCode(Integer errorCode) {
        this.errorCode = errorCode;
    }

    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    public void setStatus(Status status) {
        this.status = status;
    }

    public boolean wasSuccessful() {
        return successful;
    }
}
