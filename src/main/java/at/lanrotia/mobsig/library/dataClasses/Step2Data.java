/*
 * Holds a step result: either an error Status with an optional message, or, on success, a new AES
 * string, an activation code and its validity in seconds. Fields cannot change after construction.
 */
package at.lanrotia.mobsig.library.dataClasses;

import at.lanrotia.mobsig.library.constants.Status;

public class Step2Data {

    private Status status = Status.OK;
    private String newAES = null;
    private String activationCode = null;
    private int secondsValid = 0;
    private String errorMessage;

    public Step2Data(Status status) {
        this.status = status;
    }

    public Step2Data(Status status, String errorMessage) {
        this.status = status;
        this.errorMessage = errorMessage;
    }

    public Step2Data(String aes, String code, String secondsValid) {
        this.status = Status.OK;

        this.newAES = aes;
        this.activationCode = code;
        // secondsValid arrives as text and is parsed, so "300" becomes 300. Null, or text that is
        // not a whole number, throws NumberFormatException from the constructor.
        this.secondsValid = Integer.parseInt(secondsValid);
    }

    public String getActivationCode() {
        return activationCode;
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
}
