/*
 * Shows the locked-out message of the password reset, with the lock end filled into the ##date##
 * placeholder, and a cancel button that ends the flow with CANCELED. The date arrives through
 * SetLocked, which can run before or after the view exists. For that reason the text is built from
 * m_locked in both onCreateView and SetLocked.
 */
package at.lanrotia.mobsig.library.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import at.lanrotia.mobsig.library.R;
import at.lanrotia.mobsig.library.ResultCode;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ResetPwdLocked extends DefaultFragment {
    private final static Logger LOGGER = LoggerFactory.getLogger(ResetPwdLocked.class);

    private View rootView;
    /**
     * Starts empty, so a view built before any SetLocked call shows the message with ##date##
     * replaced by nothing.
     */
    private String m_locked = "";

    public ResetPwdLocked() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LOGGER.info("onCreateView");


        rootView = inflater.inflate(R.layout.fragment_oegv_pwd_reset_locked, container, false);

        fragmentActivity.disableBackIcon();

        TextView message = (TextView) rootView.findViewById(R.id.error_message);
        if (message != null) {
            // Every ##date## occurrence in the string is replaced by the stored lock date.
            message.setText(fragmentActivity.getText(R.string.oegv_pwd_reset_locked).toString().replaceAll("##date##", m_locked));
        }

        Button button = (Button) rootView.findViewById(R.id.btnCancel);
        if (button != null) {
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    fragmentActivity.handleError(ResultCode.CANCELED, 5, true);
                }
            });
        }

        fragmentActivity.setTitle(R.string.oegv_pwd_reset_title);
        return rootView;
    }

    public void SetLocked(String locked) {
        m_locked = locked;

        // Before onCreateView there is no view, so only the field is stored, and onCreateView
        // picks it up later.
        if (rootView == null) {
            return;
        }

        TextView message = (TextView) rootView.findViewById(R.id.error_message);
        if (message != null) {
            message.setText(fragmentActivity.getText(R.string.oegv_pwd_reset_locked).toString().replaceAll("##date##", m_locked));
        }
    }

}
