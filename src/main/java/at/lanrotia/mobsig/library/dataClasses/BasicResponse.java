package at.lanrotia.mobsig.library.dataClasses;

import at.lanrotia.mobsig.library.constants.Status;

/**
 * Result of a server command that carries only a status, an error code and a message. Without an
 * explicit status it is FAILURE (SL2Response defaults), so only a parsed success makes it OK.
 */
public class BasicResponse extends SL2Response {

    public BasicResponse() {
        super();
    }

    public BasicResponse(Status status) {
        // For a status set locally, e.g. NETWORK_ERROR, without parsing a server reply.
        super(false, -1, status);
    }

    /**
     * Only exactly OK counts; ERROR_WITH_USER_MESSAGE and PIN_REQUIRED do not.
     */
    public boolean hasStatusOk() {
        return status == Status.OK;
    }
}
