/*
 * Holds the result of a registration request. It is either an error Status with an optional
 * message, or, on success, an app token, a new AES string, an activation code and its lifetime in
 * seconds. Status and message stay writable after construction, while the success fields are fixed
 * by the constructor.
 */
package at.lanrotia.mobsig.library.dataClasses;

import at.lanrotia.mobsig.library.constants.Status;

public class RegistrationResponse {

    private Status status = Status.OK;
    private String AppToken = null;
    private String activationCode = null;
    private String newAES = null;
    /**
     * Stays 0 when either error constructor is used.
     */
    private int secondsValid = 0;
    private String errorMessage;

    public RegistrationResponse(Status status) {
        this.status = status;
    }

    public RegistrationResponse (Status status, String errorMessage) {
        this.status = status;
        this.errorMessage = errorMessage;
    }

    /**
     * Always sets Status.OK; errorMessage stays null unless setErrorMessage is called later.
     */
    public RegistrationResponse(String appToken, String newAES, String activationCode, int secondsValid) {
        this.status = Status.OK;

        this.AppToken = appToken;
        this.newAES = newAES;
        this.activationCode = activationCode;
        this.secondsValid = secondsValid;
    }

    public String getActivationCode() {
        return activationCode;
    }

    public String getAppToken() {
        return AppToken;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public String getNewAES() {
        return newAES;
    }

    public int getSecondsValid() {
        return secondsValid;
    }

    public Status getStatus() {
        return status;
    }

    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    public void setStatus(Status status) {
        this.status = status;
    }
}
