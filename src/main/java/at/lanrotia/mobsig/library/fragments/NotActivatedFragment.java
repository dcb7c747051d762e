/*
 * Error screen for an app that is not activated or whose activation failed. errorInActivation
 * picks the title and message. The single button wipes preferences, signer data, keystore contents
 * and app data, refreshes the activation state and returns to the start fragment. Back presses are
 * consumed, and canChangeOnPushReceived returns false.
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
import at.lanrotia.mobsig.library.preferences.AppData;
import at.lanrotia.mobsig.library.preferences.PreferenceData;
import at.lanrotia.mobsig.library.util.KeystoreUtil;
import at.lanrotia.mobsig.library.util.SignerData;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NotActivatedFragment extends DefaultFragment {
	private static final Logger LOGGER = LoggerFactory.getLogger(NotActivatedFragment.class);
	private View rootView;
	/**
	 * Read only in onCreateView, so it must be set before the view is created. Changing it later
	 * does not update the shown text.
	 */
	public boolean errorInActivation = false;

	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
		LOGGER.info("onCreateView");
		title = getActivity().getString(R.string.error_headline);
		rootView = inflater.inflate(R.layout.fragment_lanrotia_error, container, false);

		final Button btnCancel = rootView.findViewById(R.id.btnCancel);
		if (btnCancel != null) {
			btnCancel.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(final View v) {
					LOGGER.debug("ErrorMsgFragment button pressed");
					// reset all stored data and return to the start fragment
					PreferenceData.clear(context);
					SignerData.clear(context);
					KeystoreUtil.clear();
					AppData.getInstance().clear();
					fragmentActivity.updateActivationState();
					fragmentActivity.goToStartFragment();
				}
			});
		}
		final Button buttonToSettings = rootView.findViewById(R.id.buttonToSettings);
		if (buttonToSettings != null) {
			// The settings button in this layout is always hidden on this screen.
			buttonToSettings.setVisibility(View.GONE);
		}

		final TextView errTitle = rootView.findViewById(R.id.error_title);
		final TextView errMessage = rootView.findViewById(R.id.error_message);

		// Both branches set the same button label; only the title and the HTML-parsed message
		// differ.
		if (errorInActivation) {
			// an error happened during the activation process
			if (errTitle != null) {
				errTitle.setText(R.string.lanrotia_err_in_activation_title);
			}
			if (errMessage != null) {
				errMessage.setText(Html.fromHtml(getString(R.string.lanrotia_err_in_activation_msg)));
			}
			if (btnCancel != null) {
				btnCancel.setText(R.string.lanrotia_not_activated_btn);
			}
		} else {
			// standard error without any special situation
			if (errTitle != null) {
				errTitle.setText(R.string.lanrotia_not_activated_title);
			}
			if (errMessage != null) {
				errMessage.setText(Html.fromHtml(getString(R.string.lanrotia_not_activated_msg)));
			}
			if (btnCancel != null) {
				btnCancel.setText(R.string.lanrotia_not_activated_btn);
			}
		}

		return rootView;
	}

	@Override
	public boolean onBackPressed() {
		// true -> cancels event, does nothing
		return true;
	}

	@Override
	public boolean canChangeOnPushReceived() {
		return false;
	}
}
