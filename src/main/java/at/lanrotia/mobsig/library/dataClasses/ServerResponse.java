/*
 * Wraps an HTTP reply: the body, an application response code, the HTTP status and a
 * ServerResponseStatus. The status-only constructor records transport outcomes such as network
 * errors or bad signatures. Both body constructors set status OK, with respCode 0 unless one is
 * given.
 */
package at.lanrotia.mobsig.library.dataClasses;

import at.lanrotia.mobsig.library.constants.ServerResponseStatus;

public class ServerResponse {

    private String response;
    private int respCode;
    private int httpStatusCode;
    private ServerResponseStatus status;

    public ServerResponse(ServerResponseStatus status) {
        this.status = status;
    }

    public ServerResponse(String response, int httpResponse) {
        this.httpStatusCode = httpResponse;
        this.status = ServerResponseStatus.OK;
        this.response = response;
        this.respCode = 0;
    }

    public ServerResponse(String response, int respCode, int httpResponse) {
        this.httpStatusCode = httpResponse;
        this.status= ServerResponseStatus.OK;
        this.response = response;
        this.respCode = respCode;
    }

    public boolean hasNetworkError() {
        return this.status == ServerResponseStatus.NETWORK_ERROR;
    }

    public boolean hasInvalidSignature() {
        return this.status == ServerResponseStatus.INVALID_SIGNATURE;
    }

    public boolean isOk() {
        return this.status == ServerResponseStatus.OK;
    }

    public boolean isErrorWithMsg() {
        // Only respCode 107 counts as an error carrying a message; the HTTP status code is not
        // consulted.
        return 107 == respCode;
    }

    public Integer getRespCode() {
        return respCode;
    }

    public String getResponse() {
        return response;
    }

    private void parseResponse() {
    }
}
