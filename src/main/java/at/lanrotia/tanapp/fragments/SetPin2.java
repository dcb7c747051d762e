package at.lanrotia.tanapp.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import at.lanrotia.tanapp.helper.FragmentUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Second step of changing the app PIN from the settings: after AuthenticationSettings has checked
 * the current PIN, the new one is chosen here; success and back return to Settings.
 */
public class SetPin2 extends AbstractPinSetFragment {
	private static final Logger LOGGER = LoggerFactory.getLogger(SetPin2.class);

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The base class builds the PIN view; this class only adds the log line.
        View view = super.onCreateView(inflater, container, savedInstanceState);
        LOGGER.info("onCreateView");
        return view;
    }

	@Override
	void onSuccess() {
		FragmentUtil.replaceFragment(fragmentActivity, Settings.class);
	}

	@Override
	void onFailure(int errorCode) {
		// Errors go to the parent's handler; this class does not handle them itself.
		parent.handleError(errorCode);
	}

	@Override
	public boolean onBackPressed() {
		// Like success, this ends on Settings. true marks back as handled here, so the activity
		// does nothing more with it.
		FragmentUtil.replaceFragment(fragmentActivity, Settings.class);
		return true;
	}

}
