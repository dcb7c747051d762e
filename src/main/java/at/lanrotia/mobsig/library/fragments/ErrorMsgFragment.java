/*
 * Shows an error screen whose text comes from a string, a string resource or a default message,
 * with a main button and an optional settings button. The setters store their values, and
 * setMessage applies the text immediately only when the fragment is attached and has a view;
 * onCreateView applies it again, so a message set before the screen appears is not lost. The
 * button options are only read in onCreateView and therefore must be set before it runs. The
 * static helpers create the fragment, set its message and replace the current screen with it.
 */
package at.lanrotia.mobsig.library.fragments;

import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import at.lanrotia.mobsig.library.R;
import at.lanrotia.mobsig.library.ResultCode;
import at.lanrotia.mobsig.library.util.FragmentUtil;
import at.lanrotia.mobsig.library.util.ThemeUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ErrorMsgFragment extends DefaultFragment {
    private static final Logger LOGGER = LoggerFactory.getLogger(ErrorMsgFragment.class);

    /**
     * Kept so setMessage can update the text after onCreateView has returned.
     */
    private View rootView;
    /**
     * After either public setMessage call at most one of these two is non-null, and the string
     * wins when both are present.
     */
    private String errorMessage = null;
    private Integer errorMessageResId = null;
    /**
     * Shows the separate settings button, but only outside the ThemeUtil.isOegv theme.
     */
    private boolean showButtonToSettings = false;
    /**
     * Turns the main button into a settings button, again only outside the ThemeUtil.isOegv theme.
     */
    private boolean nextButtonGosToSettings = false;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        LOGGER.info("onCreateView");
        rootView = null;

        title = getActivity().getString(R.string.error_headline);

        // Unlike the confirmation screens, here the non-Oegv layout is the one that disables the
        // back icon.
        if (ThemeUtil.isOegv(context)) {
            rootView = inflater.inflate(R.layout.fragment_oegv_error, container, false);
        } else {
            rootView = inflater.inflate(R.layout.fragment_lanrotia_error, container, false);
            fragmentActivity.disableBackIcon();
        }

        final Button btnCancel = (Button) rootView.findViewById(R.id.btnCancel);
        if (btnCancel != null) {
            if (!ThemeUtil.isOegv(context) && nextButtonGosToSettings) {
                // show settings button

                btnCancel.setText(R.string.button_settings);

                btnCancel.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        LOGGER.debug("ErrorMsgFragment button pressed - goto settings");
                        fragmentActivity.goToSettings();
                    }
                });
            } else {
                btnCancel.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        LOGGER.debug("ErrorMsgFragment button pressed");
                        // Under the Oegv theme the button reports ResultCode.GENERAL_ERROR to the
                        // activity; otherwise it returns to the start fragment.
                        if (ThemeUtil.isOegv(context))
                            fragmentActivity.handleError(ResultCode.GENERAL_ERROR);
                        else
                            fragmentActivity.goToStartFragment();
                    }
                });
            }
        }

        Button btnToSettings = (Button) rootView.findViewById(R.id.buttonToSettings);
        if (btnToSettings != null) {
            if (ThemeUtil.isOegv(context)) {
                btnToSettings.setVisibility(View.GONE);
            } else {
                if (showButtonToSettings) {
                    btnToSettings.setVisibility(View.VISIBLE);
                    btnToSettings.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            fragmentActivity.goToSettings();
                        }
                    });
                } else {
                    btnToSettings.setVisibility(View.GONE);
                }
            }
        }

        TextView errorTitle = rootView.findViewById(R.id.error_title);
        if (errorTitle != null) {
            // The separate title view is always hidden; only the message text is shown.
            errorTitle.setVisibility(View.GONE);
        }

        // Applies a message stored before the view existed, such as one set by the static helpers.
        setMessage();
        return rootView;
    }

    public void setMessage(int resId) {
        errorMessageResId = resId;
        errorMessage = null;
        setMessage();
    }

    public void setMessage(String msg) {
        errorMessage = msg;
        errorMessageResId = null;
        setMessage();
    }

    /**
     * Called on a fresh fragment, as in the static helpers, it returns early because
     * fragmentActivity or rootView is still null, and nothing is drawn until onCreateView calls it
     * again.
     */
    private void setMessage() {
        if (fragmentActivity == null)
            return;

        if (rootView == null)
            return;

        // Any exception while setting the text is swallowed, so the screen shows without its
        // message instead of failing.
        try {
            TextView errorText = (TextView) rootView.findViewById(R.id.error_message);
            errorText.setMovementMethod(LinkMovementMethod.getInstance());

            if (errorText != null) {
                // The text is chosen in order: explicit string, then resource id, then the generic
                // error_to_report_message.
                if (errorMessage != null) {
                    errorText.setText(errorMessage);
                } else if (errorMessageResId != null) {
                    errorText.setText(errorMessageResId);
                } else {
                    errorText.setText(R.string.error_to_report_message);
                }
            }
        } catch (Exception e) {
            // ignore
        }
    }

    /**
     * The generic text differs by theme, and the fragment replaces the current screen.
     */
    public static void showGenericErrorMessage(FragmentActivity activity) {
        ErrorMsgFragment f = new ErrorMsgFragment();
        if (ThemeUtil.isOegv(activity)) {
            f.setMessage(R.string.error_to_report_message);
        } else {
            f.setMessage(R.string.error_to_report_message_lanrotia);
        }
        FragmentUtil.replaceFragment(activity, f);
    }

    public static void showUserMessage(FragmentActivity activity, int messageResId) {
        ErrorMsgFragment f = new ErrorMsgFragment();
        f.setMessage(messageResId);
        FragmentUtil.replaceFragment(activity, f);
    }

    public static void showUserMessage(FragmentActivity activity, String message) {
        ErrorMsgFragment f = new ErrorMsgFragment();
        f.setMessage(message);
        FragmentUtil.replaceFragment(activity, f);
    }

    @Override
    public boolean canChangeOnPushReceived() {
        return true;
    }

    public void setButtonToSettings(boolean show) {
        showButtonToSettings = show;
    }

    public void setNextToSettings(boolean goToSettings) {
        nextButtonGosToSettings = goToSettings;
    }
}
