package at.lanrotia.mobsig.library.constants;

/**
 * ResultCode for Intent.
 */
public class ResultCode {

  /**
   * Activation successful.
   */
  public static final int EXIT = 2;

  /**
   * Reset intent result.
   */
  public static final int RESET = 3;

  /**
   * Registration with signature failed.
   */
  public static final int REGISTRATION_FAILED = 4;

  /**
   * No TAN received.
   */
  public static final int GET_TAN_FAILED = 5;

  /**
   * User causes settings close.
   */
  public static final int CLOSE_SETTINGS = 6;

  /**
   * User causes sign restart.
   */
  public static final int RESTART = 7;

  /**
   * Pin failure occurred.
   */
  public static final int PIN_FAILURE = 8;

  /**
   * Critical error occurred.
   */
  public static final int FATAL_ERROR = 9;

  /**
   * Network error occurred.
   */
  public static final int NETWORK_ERROR = 10;


  /**
   * Refresh intent result.
   */
  public static final int REFRESH = 11;

  /**
   * Enter activation code intent result.
   */
  public static final int ENTER_ACTIVATION_CODE = 12;


  /**
   * Private so the class is never instantiated; it only holds the result codes passed back through
   * intents. Codes start at 2 and must stay distinct from each other.
   */
  private ResultCode() {
  }
}
