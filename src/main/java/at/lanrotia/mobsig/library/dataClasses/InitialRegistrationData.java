/*
 * Carries the outcome of an initial registration. On success it holds a session id, an app token
 * and the G, P and PubKeyA strings, with status OK. On failure it holds a Status and, optionally,
 * an error message. Getters only read the fields, and the class has no setters.
 */
package at.lanrotia.mobsig.library.dataClasses;

import at.lanrotia.mobsig.library.constants.Status;

public class InitialRegistrationData {
    private Status status = Status.OK;
    private String sessionID = null;
    private String appToken = null;
    private String G = null;
    private String P = null;
    private String PubKeyA = null;
    private String ErrorMessage = null;

    /**
     * Status keeps its default OK on this path. ErrorMessage stays null.
     */
    public InitialRegistrationData(String sessionID,
                                   String appToken,
                                   String g,
                                   String p,
                                   String pubKeyA) {
        this.sessionID = sessionID;
        this.appToken = appToken;
        this.G = g;
        this.P = p;
        this.PubKeyA = pubKeyA;
    }

    /**
     * All data fields stay null, so callers should check getStatus before reading them.
     */
    public InitialRegistrationData(Status status) {
        this.status = status;
    }

    /**
     * Same as the status-only constructor, but also keeps a message for the caller. The data
     * fields stay null.
     */
    public InitialRegistrationData(Status status, String errorMessage) {
        this.status = status;
        this.ErrorMessage = errorMessage;
    }

    public String getAppToken() {
        return appToken;
    }

    public String getErrorMessage() {
        return ErrorMessage;
    }

    public String getG() {
        return G;
    }

    public String getP() {
        return P;
    }

    public String getPubKeyA() {
        return PubKeyA;
    }

    public String getSessionID() {
        return sessionID;
    }

    public Status getStatus() {
        return status;
    }
}
