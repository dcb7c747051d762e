/*
 * Clears locally stored signer data and requests fresh signer information, using the server saved
 * in preferences. On OK the data is saved, the activation state is refreshed and the screen moves
 * to SignNoTanFragment. Any other status goes to the activity's error handler.
 */
package at.lanrotia.mobsig.library.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import at.lanrotia.mobsig.library.R;
import at.lanrotia.mobsig.library.constants.Status;
import at.lanrotia.mobsig.library.dataClasses.SL2SignerInfoResponse;
import at.lanrotia.mobsig.library.preferences.PreferenceData;
import at.lanrotia.mobsig.library.task.GetSignerInfoTask;
import at.lanrotia.mobsig.library.task.GetSignerInfoTaskListener;
import at.lanrotia.mobsig.library.util.FragmentUtil;
import at.lanrotia.mobsig.library.util.SignerData;
import at.lanrotia.mobsig.library.util.ThemeUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LoadSignerDataFragment extends DefaultFragment implements GetSignerInfoTaskListener {
	private static final Logger LOGGER = LoggerFactory.getLogger(LoadSignerDataFragment.class);
	private View rootView;

	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
		LOGGER.info("onCreateView");
		title = getActivity().getString(R.string.waiting_head);
		rootView = null;
		if (ThemeUtil.isOegv(context)) {
			rootView = inflater.inflate(R.layout.fragment_oegv_waiting, container, false);
		} else {
			rootView = inflater.inflate(R.layout.fragment_lanrotia_waiting, container, false);
		}
		final TextView waitText = rootView.findViewById(R.id.waiting_text);
		if (waitText != null) {
			waitText.setText(R.string.waiting_get_tan);
		}
		
		// Clearing before the request means a failed load leaves no earlier signer data behind.
		SignerData.clear(context);
		// The server comes from preferences here, while GetSignerInfoFragment uses the activity's
		// server field.
		final String server = PreferenceData.getServer(context);
		final String apiKey = fragmentActivity.getApiKey();
		new GetSignerInfoTask(server, apiKey, context, this).execute();

		return rootView;
	}

	@Override
	public void signerInfoReceived(final SL2SignerInfoResponse signerInfoResponse) {
		LOGGER.debug("Received signer info with status " + signerInfoResponse.getStatus());
		if (signerInfoResponse.getStatus() == Status.OK) {
			// Data is saved first, so updateActivationState and the fragment switch both run after
			// the new signer data is stored.
			SignerData.saveSignatorData(context, signerInfoResponse.getSignatorData());
			fragmentActivity.updateActivationState();
			FragmentUtil.replaceFragment(fragmentActivity, SignNoTanFragment.class);
		} else {
			LOGGER.error("load signer data failed");
			fragmentActivity.handleError(signerInfoResponse.getStatus());
		}
	}

}
