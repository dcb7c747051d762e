/*
 * Shows the closing message of the password reset and returns control to the activity.
 * onCreateView sets the shared title, inflates the finished layout, turns off the back icon,
 * connects the next button to next() and renders the message string as HTML. No server request is
 * made here; the screen only reports OK_PWD_RESET once the user leaves it.
 */
package at.lanrotia.mobsig.library.fragments;

import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import at.lanrotia.mobsig.library.R;
import at.lanrotia.mobsig.library.ResultCode;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Final screen of the password reset. Both the next button and cancel end the flow with the same
 * handleError(ResultCode.OK_PWD_RESET) call.
 */
public class ResetPwdFinished extends DefaultFragment {
    private final static Logger LOGGER = LoggerFactory.getLogger(ResetPwdFinished.class);

    private View rootView;

    public ResetPwdFinished() {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LOGGER.info("onCreateView");

        title = getString(R.string.oegv_pwd_reset_title);

        rootView = inflater.inflate(R.layout.fragment_oegv_pwd_reset_finished, container, false);

        // With the back icon off, the next button and cancel are the only exits left, and both
        // report the same result.
        fragmentActivity.disableBackIcon();

        Button button = rootView.findViewById(R.id.pwd_reset_next);
        if (button != null) {
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    next();
                }
            });
        }

        TextView textView = rootView.findViewById(R.id.pwd_reset_txt9);
        if (textView != null) {
            // Html.fromHtml turns any markup in the string into formatting instead of literal
            // tags. A missing view id leaves the text as laid out.
            textView.setText(Html.fromHtml(getString(R.string.oegv_pwd_reset_finished_txt)));
        }

        return rootView;
    }

    private void next() {
        fragmentActivity.handleError(ResultCode.OK_PWD_RESET);
    }

    @Override
    public boolean handleCancel() {
        fragmentActivity.handleError(ResultCode.OK_PWD_RESET);
        // Returning true marks the cancel as handled by this screen.
        return true;
    }

}
