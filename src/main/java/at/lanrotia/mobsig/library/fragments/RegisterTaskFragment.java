/*
 * Shows a waiting screen, starts a RegisterTask as soon as the view is created, and reacts to the
 * task's result in registrationFinished. The creator must set qrIdentifier and
 * activationCodeRequested before the fragment is shown. onCreateView passes the identifier to the
 * task and uses the flag for the waiting text. registrationFinished uses the flag again to choose
 * between showing an activation TAN and finishing activation. Server error messages go through
 * NotifyUser, whose confirmation comes back to confirm and ends in a general error.
 */
package at.lanrotia.mobsig.library.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import at.lanrotia.mobsig.library.R;
import at.lanrotia.mobsig.library.ResultCode;
import at.lanrotia.mobsig.library.constants.Status;
import at.lanrotia.mobsig.library.dataClasses.RegistrationResponse;
import at.lanrotia.mobsig.library.preferences.PreferenceData;
import at.lanrotia.mobsig.library.task.RegisterTask;
import at.lanrotia.mobsig.library.task.RegisterTaskCallback;
import at.lanrotia.mobsig.library.used.ConfirmCallbackInterface;
import at.lanrotia.mobsig.library.util.FragmentUtil;
import at.lanrotia.mobsig.library.util.NotifyUser;
import at.lanrotia.mobsig.library.util.ThemeUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RegisterTaskFragment extends DefaultFragment implements RegisterTaskCallback, ConfirmCallbackInterface {

	private static final Logger LOGGER = LoggerFactory.getLogger(RegisterTaskFragment.class);

	private View rootView = null;
	/**
	 * Passed unchanged to RegisterTask; RegisterStep2Fragment leaves it null when the user chose
	 * the activation-code path.
	 */
	public String qrIdentifier;
	public boolean activationCodeRequested = false;

	/**
	 * Tag passed to NotifyUser.notifyError and matched in confirm to recognise the server-message
	 * dialog.
	 */
	private final static int NOTIFICATION_ID_SERVER_MESSAGE = 2;


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		LOGGER.info("onCreateView");

		// Fuer die Wartezeit wird die Ansicht gewechselt
		
		title = getActivity().getString(R.string.waiting_head);
		rootView = null;

		if ( ThemeUtil.isOegv(context)) {
			rootView = inflater.inflate(R.layout.fragment_oegv_waiting, container, false);
		} else {
			rootView = inflater.inflate(R.layout.fragment_lanrotia_waiting, container, false);
		}
		
		TextView waitingText = (TextView)rootView.findViewById(R.id.waiting_text);
		if ( waitingText != null) {
			if ( this.activationCodeRequested) {
				waitingText.setText(R.string.waiting_loading_data);
			} else {
				waitingText.setText(R.string.waiting_register_qr);
			}
		}

		// A new task starts each time the view is created, and it reports back to this fragment
		// through registrationFinished.
		new RegisterTask(fragmentActivity.server, fragmentActivity.getApiKey(), context, this, this.qrIdentifier, fragmentActivity.deviceFriendlyName, fragmentActivity.hostAppId).execute();

		return rootView;
	}
	

	@Override
	public void registrationFinished(RegistrationResponse response) {
		
		Status status = response.getStatus();
		if (status == Status.OK) {
			// Registrierung erfolgreich 
			if ( this.activationCodeRequested ) {
				// Registrierungs TAN einblenden
				RegistrationStep3TanFragment regStatusFragment = new  RegistrationStep3TanFragment();
				// With an activation code requested, the response is handed over so the next
				// screen can display the code it carries; the device is not marked activated on
				// this path.
				regStatusFragment.response = response;
				FragmentUtil.replaceFragment(fragmentActivity, regStatusFragment);
			} else {
				// On the QR path the device is marked activated right away, before the activity's
				// activation state is updated.
				PreferenceData.setActivated(context, true);
				// Acitvation state update
				fragmentActivity.updateActivationState();

				if (ThemeUtil.isOegv(context)) {
					// OEGV ends the flow through handleError with ResultCode.OK instead of showing
					// a further screen.
					this.fragmentActivity.handleError(ResultCode.OK);
				} else {
					// Dienstauswahl einblenden
					FragmentUtil.replaceFragment(fragmentActivity, UpdateSigningMethodFragment.class);
				}
			}

		} else if (status == Status.NETWORK_ERROR) {
			this.fragmentActivity.handleError(ResultCode.NO_NETWORK);
		} else if (status == Status.ERROR_WITH_USER_MESSAGE) {

			// Shows the server's text; confirming the dialog calls confirm with this tag.
			NotifyUser.notifyError(fragmentActivity, response.getErrorMessage(), this, NOTIFICATION_ID_SERVER_MESSAGE);
		} else if (status == Status.FAILURE) {
			// FAILURE and any other unlisted status map to the same general error.
			this.fragmentActivity.handleError(ResultCode.GENERAL_ERROR);
		} else {
			this.fragmentActivity.handleError(ResultCode.GENERAL_ERROR);
		}
	}


	@Override
	public void confirm(int notificationTag) {
		// Both branches report a general error; the tag only changes what is logged.
		if (notificationTag == NOTIFICATION_ID_SERVER_MESSAGE) {
			LOGGER.error("Handle NOTIFICATION_ID_SERVER_MESSAGE ok pressed");
			this.fragmentActivity.handleError(ResultCode.GENERAL_ERROR);
		} else {
			LOGGER.error("Unknown notificationId");
			this.fragmentActivity.handleError(ResultCode.GENERAL_ERROR);
		}
	}
}
