/*
 * PIN setup screen opened from DeviceProtection: it shows the activity's back icon while resumed
 * and hides it when paused. A set PIN leads to the start fragment, and a failure code goes to the
 * activity's handleError.
 */
package at.lanrotia.tanapp.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SetPinInitial extends AbstractPinSetFragment {
	private static final Logger LOGGER = LoggerFactory.getLogger(SetPinInitial.class);

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
	    View view = super.onCreateView(inflater, container, savedInstanceState);
        LOGGER.info("onCreateView");
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Paired with disableBackIcon in onPause, so the icon is shown only while this screen is
        // active.
        fragmentActivity.enableBackIcon();
    }

    @Override
    public void onPause() {
        super.onPause();
        fragmentActivity.disableBackIcon();
    }

	@Override
	void onSuccess() {
	    parent.goToStartFragment();
	}

	@Override
	void onFailure(int errorCode) {
	    parent.handleError(errorCode);
	}

}
