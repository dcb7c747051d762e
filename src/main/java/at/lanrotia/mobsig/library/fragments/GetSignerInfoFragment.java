/*
 * Shows a waiting screen while signer information is fetched from the server, then routes by the
 * reply. onCreateView starts a GetSignerInfoTask with this fragment as listener, and the task
 * reports back through signerInfoReceived. A null reply is a failure, and a user-message status
 * shows that message. OK stores the phone number and moves on to SL2Step1Task. Any other status
 * maps error codes 113 and 114 to certificate results and everything else to a general error.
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
import at.lanrotia.mobsig.library.dataClasses.SL2SignerInfoResponse;
import at.lanrotia.mobsig.library.preferences.PreferenceData;
import at.lanrotia.mobsig.library.task.GetSignerInfoTask;
import at.lanrotia.mobsig.library.task.GetSignerInfoTaskListener;
import at.lanrotia.mobsig.library.util.FragmentUtil;
import at.lanrotia.mobsig.library.util.ThemeUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GetSignerInfoFragment extends DefaultFragment implements GetSignerInfoTaskListener {
	private static final Logger LOGGER = LoggerFactory.getLogger(GetSignerInfoFragment.class);
	
	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
		LOGGER.info("onCreateView");
		title = getActivity().getString(R.string.waiting_head);
		View rootView;
		if (ThemeUtil.isOegv(context)) {
			rootView = inflater.inflate(R.layout.fragment_oegv_waiting, container, false);
		} else {
			rootView = inflater.inflate(R.layout.fragment_lanrotia_waiting, container, false);
		}
		final TextView waitingText = rootView.findViewById(R.id.waiting_text);
		if(waitingText != null) {
			waitingText.setText(R.string.waiting_loading_data);
		}
		
		new GetSignerInfoTask(fragmentActivity.server, fragmentActivity.getApiKey(), context, this).execute();

		return rootView;
	}

	@Override
	public void signerInfoReceived(final SL2SignerInfoResponse signerInfoResponse) {
		LOGGER.info("signerInfoReceived");

		if (signerInfoResponse == null) {
			LOGGER.error("signerInfoResponse == null");
			fragmentActivity.handleError(Status.FAILURE, true);

		} else if (signerInfoResponse.getStatus() == Status.ERROR_WITH_USER_MESSAGE) {
			LOGGER.info("showUserMessage");
			ErrorMsgFragment.showUserMessage(fragmentActivity, signerInfoResponse.getErrorMessage());
		} else if (signerInfoResponse.getStatus() == Status.OK) {
			LOGGER.info("Status.OK");
			// The OK reply's signator data supplies the first-factor id, which is stored as the
			// last phone number before switching fragments.
			PreferenceData.setLastPhoneNumber(context, signerInfoResponse.getSignatorData().firstfactorId);
			FragmentUtil.replaceFragment(fragmentActivity, SL2Step1Task.class);

		} else {
			// The error code may be null, and the log prints it as it is.
			final Integer errorCode = signerInfoResponse.getErrorCode();
			LOGGER.error("signerInfoResponse has wrong status " + signerInfoResponse.getStatus() + "/" + errorCode);

			// Integer.valueOf(...).equals avoids unboxing, so a null errorCode simply matches
			// neither code and ends in GENERAL_ERROR.
			if (Integer.valueOf(113).equals(errorCode)) {
				fragmentActivity.handleError(ResultCode.CERTIFICATE_EXPIRED, true);
			} else if (Integer.valueOf(114).equals(errorCode)) {
				fragmentActivity.handleError(ResultCode.CERTIFICATE_REVOKED, true);
			} else {
				fragmentActivity.handleError(ResultCode.GENERAL_ERROR, true);
			}
		}
	}
}
