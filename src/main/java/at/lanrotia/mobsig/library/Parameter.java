package at.lanrotia.mobsig.library;

/**
 * Constants for Intent parameters.
 * 
 */
public final class Parameter {

	/**
	 * The API key of the host app.
	 */
	public static final String API_KEY = "apiKey";


	/**
	 * The one-time password.
	 */
	public static final String OTP = "otp";

	/**
	 * Server to connect to. Only applicable in register activity. Must be one of
	 * the values defined in Server.
	 */
	public static final String SERVER = "server";

	/**
	 * The id of the host app.
	 */
	public static final String HOST_APP_ID = "hostAppId";

	/**
	 * To display a friendly devicename throughout the App.
	 */
	public static final String DEVICE_FRIENDLY_NAME = "deviceFriendlyName";

	/**
	 * Parameter for the aktivity result.
	 */
	public static final String INNER_RESULT_CODE = "innerResultCode";

	/**
	 * Parameter for the aktivity result.
	 */
	public static final String INNER_RESULT_IS_HANDLED = "innerResultHandled";

	/**
	 * The label of the button which actually fires the signature task.
	 */
	public static final String BUTTON_LABEL_ID = "ButtonLabelId";

	/**
	 * The detailed message knowing what is going to happen when the user
	 * presses the button.
	 */
	public static final String DETAIL_MESSAGE = "detailMessage";

	/**
	 * If this parameter is added to the intent that starts the PushActivity,
	 * push notifications will be enabled or disabled according to the value of
	 * the boolean.
	 */
	public static final String ENABLE_PUSH = "enablePush";

	/**
	 * The help text that will indicate of what the app is actually about and
	 * what the user is signing requested by the organisation.
	 */
	public static final String HELP_TEXT_ID = "HelpTextId";

	/**
	 * Name of the app as displayed on the confirmation screen
	 */
	public static final String APP_NAME = "appName";
	/**
	 * The binding certificate.
	 */
	public static final String BINDING_CERT = "bindingCert";
	/**
	 * The push data that has been received with the the incoming push message.
	 */
	public static final String PUSH_DATA = "pushData";

	/**
	 * The app signature public key passed from the app to the library.
	 */
	public static final String APP_SIGNATURE_PUB_KEY = "appSignaturePubKey";

}
