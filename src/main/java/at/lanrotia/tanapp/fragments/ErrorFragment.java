package at.lanrotia.tanapp.fragments;

import android.os.Bundle;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import at.lanrotia.mobsig.library.ResultCode;
import at.lanrotia.mobsig.library.fragments.DefaultFragment;
import at.lanrotia.tanapp.R;
import at.lanrotia.tanapp.helper.FragmentUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Displays an error.
 */
public class ErrorFragment extends DefaultFragment {
    private final static Logger LOGGER = LoggerFactory.getLogger(ErrorFragment.class);

    /**
     * Key to access the error code parameter, which is an int.
     */
    private static final String ERROR_CODE_KEY = "errorCode";

    private static final String ERROR_MESSAGE_KEY = "errorMessage";

    /**
     * The error code, read from the parameters bundle.
     */
    private int errorCode;

    /**
     * The error message, read from the parameters bundle.
     */
    private String errorMessage;

    /**
     * Contact support text field.
     */
    TextView contactSupport;

    /**
     * Creates a instance if {@link ErrorFragment} for displaying the given error code.
     *
     * @param errorCode the error code to display
     * @return the new fragment
     */
    public static ErrorFragment newInstance(int errorCode) {
        LOGGER.debug("ErrorFragment.newInstance with code " + errorCode);

        Bundle args = new Bundle();
        args.putInt(ERROR_CODE_KEY, errorCode);
        ErrorFragment fragment = new ErrorFragment();
        fragment.setArguments(args);

        return fragment;
    }

    /**
     * Creates a instance if {@link ErrorFragment} for displaying the given error code and error message.
     *
     * @param errorCode the error code to display
     * @param errorMessage the error message to display
     * @return the new fragment
     */
    public static ErrorFragment newInstance(int errorCode, String errorMessage) {
        LOGGER.debug("ErrorFragment.newInstance with code " + errorCode + " and message " + errorMessage);

        Bundle args = new Bundle();
        args.putInt(ERROR_CODE_KEY, errorCode);
        args.putString(ERROR_MESSAGE_KEY, errorMessage);
        ErrorFragment fragment = new ErrorFragment();
        fragment.setArguments(args);

        return fragment;
    }

    /**
     * This method is automatically called when a {@link ErrorFragment} is created.
     *
     * @param savedInstanceState Bundle containing data from a previous save state of this GUI, may be null
     * @return the corresponding GUI
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        LOGGER.debug("ErrorFragment.onCreateView");
        title = getActivity().getString(R.string.title_error);
        readBundle(getArguments());

        // A non-empty errorMessage takes precedence over errorCode and also hides contact support.
        View rootView = inflater.inflate(R.layout.error, container, false);

        // Must be looked up before getErrorMessage runs, because disableContactSupport writes to
        // this view.
        contactSupport = (TextView) rootView.findViewById(R.id.error_contact_support);

        TextView textView = (TextView) rootView.findViewById(R.id.error_id);
        textView.setText(getErrorMessage());
        // Links in the message, such as numbers or addresses, become clickable.
        Linkify.addLinks(textView, Linkify.ALL);

        // Clearing the back stack keeps Back from returning to the screen that failed.
        FragmentUtil.clearBackstack(getActivity());

        return rootView;
    }

    /**
     * Reads the data of the given bundle.
     *
     * @param bundle the bundle as input
     */
    private void readBundle(Bundle bundle) {
        if (bundle != null) {
            // A missing key gives errorCode 0 and errorMessage null, which falls through to the
            // general error message.
            errorCode = bundle.getInt(ERROR_CODE_KEY);
            errorMessage = bundle.getString(ERROR_MESSAGE_KEY);

            LOGGER.debug("ErrorFragment.readBundle read code " + errorCode + " and message " + errorMessage);
        }
    }

    /**
     * Returns a message corresponding to the error code.
     *
     * @return the error message
     */
    private String getErrorMessage() {
        // Codes outside 1 to 13, including 0, keep this general message. Codes 3, 5, 6, 7, 8 and
        // 13 hide contact support; the others leave it visible.
        String message = getString(R.string.error_message_general_error);
        if (errorMessage != null && !errorMessage.isEmpty()) {
            message = errorMessage;
            disableContactSupport();
        } else if (errorCode == ResultCode.GENERAL_ERROR) {
            message = getString(R.string.error_message_general_error);
        } else if (errorCode == ResultCode.ALREADY_REGISTERED) {
            message = getString(R.string.error_message_already_registered);
        } else if (errorCode == ResultCode.NO_NETWORK) {
            message = getString(R.string.error_message_no_network);
            disableContactSupport();
        } else if (errorCode == ResultCode.UNSUPPORTED_DEVICE) {
            message = getString(R.string.error_message_unsupported_device);
        } else if (errorCode == ResultCode.CANCELED) {
            message = getString(R.string.error_message_canceled);
            disableContactSupport();
        } else if (errorCode == ResultCode.NOT_REGISTERED) {
            message = getString(R.string.error_message_not_registered);
            disableContactSupport();
        } else if (errorCode == ResultCode.NO_OPEN_SIGNATURE) {
            message = getString(R.string.error_message_no_open_signature);
            disableContactSupport();
        } else if (errorCode == ResultCode.KEY_INVALIDATED) {
            message = getString(R.string.error_message_key_invalidated);
            disableContactSupport();
        } else if (errorCode == ResultCode.UNKNOWN_SERVER) {
            message = getString(R.string.error_message_unknown_server);
        } else if (errorCode == ResultCode.NO_SL20_KEY) {
            message = getString(R.string.error_message_no_sl20_key);
        } else if (errorCode == ResultCode.MISSING_PARAMETER) {
            message = getString(R.string.error_message_missing_parameter);
        } else if (errorCode == ResultCode.ACTIVATION_CODE_EXPIRED) {
            message = getString(R.string.error_message_activation_code_expired);
        } else if (errorCode == ResultCode.KEY_DELETED) {
            message = getString(R.string.error_message_key_deleted);
            disableContactSupport();
        }
        return message;
    }


    /**
     * Disables contact support if this makes no sense.
     */
    private void disableContactSupport() {
        contactSupport.setVisibility(View.GONE);
    }

    /**
     * Allows the change of the fragment when push is received.
     *
     * @return true
     */
    @Override
    public boolean canChangeOnPushReceived() {
        return true;
    }
}
