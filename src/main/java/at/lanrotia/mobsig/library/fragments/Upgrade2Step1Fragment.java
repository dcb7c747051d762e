/*
 * Lets the user choose the second factors for the signing key, using two switches, as the first
 * step of a two-step key upgrade, and then moves on to Upgrade2Step2Fragment. The Next button is
 * enabled only while at least one switch is checked; switchChanged recomputes this after view
 * creation, on each resume and on each switch click. On Next, both switch states are stored in
 * PreferenceData and the confirmation requirement is turned off. If a cached phone number longer
 * than three characters exists, the flow goes straight to step two; otherwise a GetSignerInfoTask
 * fetches it, and signerInfoReceived either caches it or routes the failure to the activity's
 * handleError.
 */
package at.lanrotia.mobsig.library.fragments;

import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import at.lanrotia.mobsig.library.R;
import at.lanrotia.mobsig.library.ResultCode;
import at.lanrotia.mobsig.library.constants.Status;
import at.lanrotia.mobsig.library.dataClasses.SL2SignerInfoResponse;
import at.lanrotia.mobsig.library.extendedUI.ViewUtils;
import at.lanrotia.mobsig.library.preferences.PreferenceData;
import at.lanrotia.mobsig.library.preferences.UserPreferences;
import at.lanrotia.mobsig.library.task.GetSignerInfoTask;
import at.lanrotia.mobsig.library.task.GetSignerInfoTaskListener;
import at.lanrotia.mobsig.library.util.FragmentUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * First step of the two-step key upgrade: choose biometrics or device pin
 * as second factor for the signing key.
 */
public class Upgrade2Step1Fragment extends DefaultFragment implements GetSignerInfoTaskListener {

	private static final Logger LOGGER = LoggerFactory.getLogger(Upgrade2Step1Fragment.class);

	private Button buttonNext = null;
	/**
	 * Its checked state is stored as the biometric second-factor flag in onClickStart.
	 */
	private SwitchCompat switch1 = null;
	/**
	 * Its checked state is stored as the device pin second-factor flag in onClickStart.
	 */
	private SwitchCompat switch2 = null;
	/**
	 * The four box views are set up by FragmentHelper.initBoxView; boxViewButton is disabled
	 * together with buttonNext while the request runs.
	 */
	private View boxView = null;
	private TextView boxViewTxt = null;
	private View boxViewButton = null;
	private TextView boxViewButtonText = null;

	/**
	 * An indeterminate spinner that stays hidden until disableButtons shows it.
	 */
	private ProgressBar progressBar = null;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		LOGGER.info("onCreateView");
		title = fragmentActivity.getString(R.string.a_trust_signatur_app);
		final View rootView = inflater.inflate(R.layout.fragment_lanrotia_upgrade2_step1, container, false);
		// Returns null after reporting GENERAL_ERROR, so none of the listeners below are wired.
		if (rootView == null) {
			LOGGER.error("rootView is null????");
			fragmentActivity.handleError(ResultCode.GENERAL_ERROR);
			return null;
		}
		
		progressBar = (ProgressBar) rootView.findViewById(R.id.progressBar4);
		if (progressBar != null) {
			progressBar.setIndeterminate(true);
			progressBar.setVisibility(View.GONE);
		}
		fragmentActivity.disableBackIcon();
		
		final TextView lineText = (TextView) rootView.findViewById(R.id.line1);
		if (lineText != null) {
			// The string resource holds HTML markup, which Html.fromHtml renders as styled text.
			lineText.setText(Html.fromHtml(fragmentActivity.getString(R.string.fragment_lanrotia_upgrade2_step1_msg)));
		}
		switch1 = (SwitchCompat) rootView.findViewById(R.id.switch1);
		switch2 = (SwitchCompat) rootView.findViewById(R.id.switch2);
		
		boxView = rootView.findViewById(R.id.boxView);
		boxViewTxt = (TextView) rootView.findViewById(R.id.boxViewTxt);
		boxViewButton = rootView.findViewById(R.id.boxViewButton);
		boxViewButtonText = (TextView) rootView.findViewById(R.id.boxViewButtonText);
		
		// Initial switch states are applied before the listeners are attached and before
		// switchChanged runs, so Next starts out matching them.
		FragmentHelper.initSwitches(context, switch1, switch2);
		FragmentHelper.initBoxView(context, boxView, boxViewTxt, boxViewButton, boxViewButtonText);
		
		if (switch1 != null) {
			// Each click on either switch recomputes whether Next is enabled.
			switch1.setOnClickListener(view -> switchChanged());
		}
		if (switch2 != null) {
			switch2.setOnClickListener(view -> switchChanged());
		}
		
		buttonNext = (Button) rootView.findViewById(R.id.buttonNext);
		if (buttonNext != null) {
			buttonNext.setOnClickListener(this::onClickStart);
		}
		
		// Sets Next's initial enabled state from whatever initSwitches applied.
		switchChanged();
		
		return rootView;
	}
	
	
	
	
	@Override
	public void onResume() {
		super.onResume();
		// Each resume re-applies FragmentHelper's switch and box setup and then recomputes Next,
		// so the button follows the states that initSwitches sets.
		FragmentHelper.initSwitches(context, switch1, switch2);
		FragmentHelper.initBoxView(context, boxView, boxViewTxt, boxViewButton, boxViewButtonText);
		switchChanged();
	}




	/**
	 * Enables Next when either switch is checked and disables it when both are unchecked; if
	 * either switch is null, the button is left as it is.
	 */
	private void switchChanged() {
		if (switch1 != null && switch2 != null) {
			if (switch1.isChecked() || switch2.isChecked()) {
				if (buttonNext != null) {
					buttonNext.setEnabled(true);
				}
			} else {
				if (buttonNext != null) {
					buttonNext.setEnabled(false);
				}
			}
		}
	}
	
	private void disableButtons() {
		if (progressBar != null) {
			progressBar.setVisibility(View.VISIBLE);
		}
		ViewUtils.disable(buttonNext);
		ViewUtils.disable(boxViewButton);
	}

	/**
	 * Reverses disableButtons by hiding the spinner and re-enabling both buttons.
	 */
	private void enableButtons() {
		if (progressBar != null) {
			progressBar.setVisibility(View.GONE);
		}
		ViewUtils.enable(buttonNext);
		ViewUtils.enable(boxViewButton);
	}

	private void onClickStart(View view) {
		// The buttons are disabled before any preference is written or any request is started.
		disableButtons();
		// als 2 step upgrade ist der Bestätigungscode am Gerät nicht
		// notwendig
		UserPreferences.setConfirmationNeeded(context, false);
		
		if (switch1 != null) {
			
			// The two flags are independent, so both can be stored as true.
			PreferenceData.setSecondFactorSigningKeyBiometric(context, switch1.isChecked());
		}
		
		if (switch2 != null) {
			PreferenceData.setSecondFactorSigningKeyDevicePin(context, switch2.isChecked());
		}
		String lastPhoneNumber = PreferenceData.getLastPhoneNumber(context);
		// A value of three characters or fewer counts as not cached; for example, a
		// three-character value still triggers the signer-info request, while a four-character one
		// skips it.
		if (lastPhoneNumber == null || lastPhoneNumber.length() <= 3) {
			// no cached last phone number
			LOGGER.info("load signerInfo");
			GetSignerInfoTask task = new GetSignerInfoTask(this.fragmentActivity.server, this.fragmentActivity.getApiKey(), this.context, this);
			// Runs asynchronously; the result comes back through signerInfoReceived.
			task.execute(new Void[0]);
		} else {
			FragmentUtil.replaceFragment(fragmentActivity, Upgrade2Step2Fragment.class);
		}
    }
	
	@Override
	public void signerInfoReceived(SL2SignerInfoResponse signerInfoResponse) {

		if (signerInfoResponse == null) {
			LOGGER.error("signerInfoResponse == null");
			fragmentActivity.handleError(Status.FAILURE, false);
			return;
		} else if (signerInfoResponse.getStatus() == Status.ERROR_WITH_USER_MESSAGE) {
			ErrorMsgFragment.showUserMessage(this.fragmentActivity, signerInfoResponse.getErrorMessage());
			return;
		} else if (signerInfoResponse.getStatus() == Status.OK) {
			// The signer's firstfactorId is cached as the phone number that Upgrade2Step2Fragment
			// shows and submits; later clicks then skip this request.
			PreferenceData.setLastPhoneNumber(context, signerInfoResponse.getSignatorData().firstfactorId);
			FragmentUtil.replaceFragment(fragmentActivity, Upgrade2Step2Fragment.class);
			return;
		} else {
			// On this path errorCode may be null, and the log prints it as it is. The codes
			// 113 and 114 map to handler codes 19 and 20, and any other status falls through to
			// code 1.
			Integer errorCode = signerInfoResponse.getErrorCode();
			LOGGER.error("signerInfoResponse has wrong status " + signerInfoResponse.getStatus() + "/" + errorCode);
			// Calling equals on the constant means a null errorCode simply fails the match and is
			// never unboxed.
			if (Integer.valueOf(113).equals(errorCode)) {
				fragmentActivity.handleError(ResultCode.CERTIFICATE_EXPIRED, false);
				return;
			} else if (Integer.valueOf(114).equals(errorCode)) {
				fragmentActivity.handleError(ResultCode.CERTIFICATE_REVOKED, false);
				return;
			}
		}
		// Reached only from the last branch, when errorCode is null or is neither 113 nor 114.
		fragmentActivity.handleError(ResultCode.GENERAL_ERROR, false);
	}
	
}
