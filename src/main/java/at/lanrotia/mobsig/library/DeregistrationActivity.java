package at.lanrotia.mobsig.library;

import android.os.Bundle;

import at.lanrotia.mobsig.library.activity.BaseOegvActivity;
import at.lanrotia.mobsig.library.fragments.DeregisterFragment;
import at.lanrotia.mobsig.library.preferences.PreferenceData;
import at.lanrotia.mobsig.library.util.FragmentUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Shows the de-registration screen. If the app is not activated, the stored data is cleared and an error is reported.
 */
public final class DeregistrationActivity extends BaseOegvActivity {

	private static final org.slf4j.Logger LOGGER = LoggerFactory.getLogger(DeregistrationActivity.class);
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		LOGGER.debug("onCreate");
		super.onCreate(savedInstanceState);
		// Leftover data from an incomplete activation is wiped before error code 6 is reported.
		if (!PreferenceData.isActivated(this)) {
			PreferenceData.clear(this);
			// not activated
			handleError(ResultCode.NOT_REGISTERED);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The fragment is replaced on every resume, not only on first creation, so it is rebuilt
		// when the screen returns.
		FragmentUtil.replaceFragment(this, DeregisterFragment.class);
	}
}
