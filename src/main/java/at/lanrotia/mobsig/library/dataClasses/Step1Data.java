/*
 * Holds the result of a first step. It is either an error Status with an optional message, or,
 * from the single-string constructor, status OK with an AES string. Fields are fixed after
 * construction.
 */
package at.lanrotia.mobsig.library.dataClasses;

import at.lanrotia.mobsig.library.constants.Status;

public class Step1Data {

    private Status status = Status.OK;
    private String aes = null;
    private String ErrorMessage = null;

    public Step1Data(Status status) {
        this.status = status;
    }

    public Step1Data(Status status, String errorMessage) {
        this.status = status;
        this.ErrorMessage = errorMessage;
    }

    public Step1Data (String aes){
        this.status = Status.OK;

        this.ErrorMessage = null;
        this.aes = aes;
    }

    public String getAes() {
        return aes;
    }

    public String getErrorMessage() {
        return ErrorMessage;
    }

    public Status getStatus() {
        return status;
    }
}
