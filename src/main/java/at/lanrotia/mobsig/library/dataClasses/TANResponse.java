package at.lanrotia.mobsig.library.dataClasses;

import at.lanrotia.mobsig.library.constants.TANResponseStatus;

import java.util.ArrayList;
import java.util.List;

/**
 * Reply to a TAN request (and to the commands answered the same way). Without an explicit status
 * it is FATAL, so only a parsed success makes it OK.
 *
 * Server codes, kept with status OTHER by setStatusFromServerCode: 101 not activated, 102/103
 * activation not finished, 104/105 general errors, 107 error with message (USER_MESSAGE, set by
 * the caller), 113/114 certificate expired/revoked. The sources name no code for the three states
 * below, so these unused numbers are taken: 108 token locked (wrong PIN, SecondsLocked and
 * AttemptsRemaining in the reply), 109 app update required, 110 key deleted on the server.
 */
public class TANResponse {

    public static final int CODE_TOKEN_LOCKED = 108;
    public static final int CODE_UPDATE_REQUIRED = 109;
    public static final int CODE_KEY_DELETED = 110;

    public String sessionId;
    public String newAES;
    public Integer authCodeType;
    public String errorMessage;
    /** only set for a locked token */
    public PinError pinError;

    private TANResponseStatus status = TANResponseStatus.FATAL;
    /**
     * Integer, but never null: it starts at -1, and setStatusFromServerCode maps null to -1.
     */
    private Integer serverResponseCode = -1;
    /**
     * Empty rather than null until set; setTanData stores the given list itself, null included.
     */
    private List<TANData> tanData = new ArrayList<>();

    public TANResponseStatus getStatus() {
        return status;
    }

    public void setStatus(TANResponseStatus status) {
        this.status = status;
    }

    public boolean isStatusOk() {
        return status == TANResponseStatus.OK;
    }

    /**
     * Same answer as isStatusOk, named like BasicResponse.hasStatusOk.
     */
    public boolean hasStatusOk() {
        return isStatusOk();
    }

    /**
     * Stores the server code (null becomes -1) and sets the status OTHER.
     */
    public void setStatusFromServerCode(Integer code) {
        // Any earlier status, OK included, is replaced by OTHER; USER_MESSAGE has to be set after
        // this call.
        this.serverResponseCode = (code == null) ? -1 : code;
        this.status = TANResponseStatus.OTHER;
    }

    /**
     * Never null; -1 when no server code was received.
     */
    public Integer getServerResponseCode() {
        return serverResponseCode;
    }

    public List<TANData> getTanData() {
        return tanData;
    }

    public void setTanData(List<TANData> tanData) {
        this.tanData = tanData;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    /**
     * Either way counts: the explicit KEY_DELETED status or code 110 kept under OTHER.
     */
    public boolean isKeyDeleted() {
        return status == TANResponseStatus.KEY_DELETED
                || (status == TANResponseStatus.OTHER && serverResponseCode == CODE_KEY_DELETED);
    }

    public boolean isUpdateRequired() {
        // serverResponseCode is unboxed, so this is a numeric comparison and not an identity
        // check.
        return status == TANResponseStatus.OTHER && serverResponseCode == CODE_UPDATE_REQUIRED;
    }

    public boolean isTokenLocked() {
        return status == TANResponseStatus.OTHER && serverResponseCode == CODE_TOKEN_LOCKED;
    }
}
