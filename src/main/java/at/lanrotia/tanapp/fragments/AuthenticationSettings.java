/*
 * Authenticates the user from the settings screen before the PIN is changed: success replaces this
 * screen with SetPin2, failures go to the activity's handleError, and back returns to Settings.
 */
package at.lanrotia.tanapp.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import at.lanrotia.tanapp.helper.FragmentUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AuthenticationSettings extends AbstractAuthentication {
	private static final Logger LOGGER = LoggerFactory.getLogger(AuthenticationSettings.class);

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        LOGGER.info("onCreateView");
        return view;
    }

	@Override
	void onSuccess() {
		// Only a successful authentication leads to SetPin2.
		FragmentUtil.replaceFragment(fragmentActivity, SetPin2.class);
	}

	@Override
	void onFailure(int errorCode) {
		parent.handleError(errorCode);
	}

	@Override
	public boolean onBackPressed() {
		// Back always goes to Settings and reports the press as handled by returning true.
		FragmentUtil.replaceFragment(fragmentActivity, Settings.class);
    	return true;
    }

}
