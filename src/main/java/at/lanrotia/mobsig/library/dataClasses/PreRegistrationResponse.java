/*
 * Carries the outcome of a pre-registration. On success it holds the app token, newAES, an
 * activation code and its validity in seconds, with status OK. Otherwise it holds only a Status or
 * a user-facing error message. Status and message can still be changed with setters after
 * construction.
 */
package at.lanrotia.mobsig.library.dataClasses;

import at.lanrotia.mobsig.library.constants.Status;

public final class PreRegistrationResponse {
    private Status status = Status.OK;
    private String newAES = null;
    private String AppToken = null;
    private String activationCode = null;
    private int secondsValid = 0;
    private String errorMessage = null;

    public PreRegistrationResponse(String appToken, String newAES, String activationCode, int secondsValid) {
        this.AppToken = appToken;
        this.newAES = newAES;
        this.activationCode = activationCode;
        this.secondsValid = secondsValid;
    }

    /**
     * The data fields stay null, and secondsValid stays 0.
     */
    public PreRegistrationResponse(Status status) {
        this.status = status;
    }

    /**
     * A message alone always yields ERROR_WITH_USER_MESSAGE, and the data fields stay unset.
     */
    public PreRegistrationResponse(String errorMessage) {
        this.status = Status.ERROR_WITH_USER_MESSAGE;
        this.errorMessage = errorMessage;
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
