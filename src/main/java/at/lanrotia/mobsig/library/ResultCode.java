package at.lanrotia.mobsig.library;

/**
 * Contains all possible status codes the library can return.
 * 
 */
public final class ResultCode {

    /**
     * No more informations available.
     */
    public static final int OK = -1;
    /**
     * Delay the update and continue at home.
     */
    public static final int OK_CONTINUE_AT_HOME = -2;
    /**
     * Delay the update and continue at authority.
     */
    public static final int OK_CONTINUE_AT_AUTHORITY = -3;
    /**
     * Delay the update, get a certificate and continue at work.
     */
    public static final int OK_CERTIFICATE_ISSUE_AT_WORK = -4;

    /**
     * Success codes are negative and error codes positive, so callers can treat any value of 1 or
     * more as an error.
     */
    public static final int OK_UPGRADED_TO_EID = -5;
    public static final int IDSCREEN_SKIPPED = -6;
    public static final int IDSCREEN_ABORTED = -7;
    //Pwd Reset
    public static final int OK_PWD_RESET = -8;

    /**
     * Something unknown or unexpected happened in the mobile signatureapp.
     */
    public static final int GENERAL_ERROR = 1;
    /**
     * The user has already been activated and calling this operation again is not supported.
     */
    public static final int ALREADY_REGISTERED = 2;
    /**
     * The current request is canceled by session timeout or user interaction.
     */
    public static final int CANCELED = 5;
    /**
     * The password does not fulfill minimum requirements.
     */
    public static final int ERROR_PASSWORD_COMPLEXITY = 1000;
    /**
     * An unknown biometric error occurred.
     */
    public static final int ERROR_BIOMETRIC_UNKNOWN = 1001;

    /**
     * The certificate has expired.
     */
    public static final int CERTIFICATE_EXPIRED = 19;
    /**
     * The certificate has been revoked.
     */
    public static final int CERTIFICATE_REVOKED = 20;

    /**
     * The user has not been activated yet by using the register intent.
     */
    public static final int NOT_REGISTERED = 6;
    /**
     * Error while connecting to the operating system, cellular network or internet service.
     */
    public static final int NO_NETWORK = 3;
    /**
     * The user hasn't an open signature to display it again.
     */
    public static final int NO_OPEN_SIGNATURE = 7;
    /**
     * Required biometric abilities or device security are not available.
     */
    public static final int UNSUPPORTED_DEVICE = 4;
    /**
     * The signature key has been deleted due to server rejection.
     */
    public static final int KEY_DELETED = 13;
    /**
     * The activation code has expired and user has to restart by calling activation screen.
     */
    public static final int ACTIVATION_CODE_EXPIRED = 12;
    /**
     * The signature key has been invalidated by the system because it became insecure e.g. screenlock disabled.
     */
    public static final int KEY_INVALIDATED = 8;
    /**
     * The seedbox does not contain an SL2 key for the user, no update of the key required, i.e. machine locked.
     */
    public static final int NO_SL20_KEY = 10;
    /**
     * Missing required parameter in the intent.
     */
    public static final int MISSING_PARAMETER = 11;
    /**
     * The user has no access to the requested operation and must verify user identity at particular offices.
     */
    public static final int CONTRACT_NOT_ACCEPTED_VDA_NOT_ACTIVATED = 15;
    /**
     * The user must use the Citizen Card mechanism to authorize against the server.
     */
    public static final int GOTO_HANDYSIGNATUR_LOGIN = 16;
    /**
     * The user must use the eID Card mechanism to authorize against the server
     */
    public static final int GOTO_EID_LOGIN = 17;
    /**
     * Protected data not available, happens only after device boot, abort registration process, wait for unlock device
     */
    public static final int PROTECTED_DATA_NOT_AVAILABLE = 18;
    /**
     * The server has responded with a message. The intent extra data will contain a serialized ServerMessage object
     */
    public static final int SERVER_MESSAGE = 14;
    /**
     * Interaction on Computer
     */
    public static final int PASSWORD_WRONG_BUTTON = 21;
    /**
     * Numbering is not in order; new codes must avoid every value already used, including 1000 and
     * 1001.
     */
    public static final int REGISTER_E_DELIVERY = 22;
    /**
     * The server is unknown.
     */
    public static final int UNKNOWN_SERVER = 9;

}
