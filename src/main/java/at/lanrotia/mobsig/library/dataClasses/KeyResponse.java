/*
 * Base reply holding a ResponseStatus, OK by default, and a newAES string. ActivationCodeResponse
 * extends it.
 */
package at.lanrotia.mobsig.library.dataClasses;

public class KeyResponse{

    public static enum ResponseStatus{OK, NETWORK_ERROR, ERROR, ERROR_CODE_106}
    public ResponseStatus status = ResponseStatus.OK;
    public String newAES = null;

    public void setStatus(ResponseStatus status) {
        this.status = status;
    }
}
