/*
 * Authenticates the user when the app starts: on success it goes to the start screen, and on
 * failure it shows a PIN-entry error notification. onCreateView adds only a log line to the
 * inherited view setup.
 */
package at.lanrotia.tanapp.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import at.lanrotia.mobsig.library.util.NotificationUtil;
import at.lanrotia.tanapp.R;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AuthenticationInitial extends AbstractAuthentication {
	private static final Logger LOGGER = LoggerFactory.getLogger(AuthenticationInitial.class);

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
	    View view = super.onCreateView(inflater, container, savedInstanceState);
        LOGGER.info("onCreateView");
        return view;
    }

	@Override
	void onSuccess() {
		parent.goToStartFragment();
	}

	@Override
	void onFailure(int errorCode) {
		// error
		String error1 = getString(R.string.enter_pin_error_title);
		String error2 = getString(R.string.enter_pin_error_message);
		NotificationUtil.notify(getActivity(), error1, error2);
	}

}
