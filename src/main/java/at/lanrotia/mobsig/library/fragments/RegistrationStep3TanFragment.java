/*
 * Displays the activation code from a successful registration, split into two parts, together with
 * a URL. The creator must set response before the view is created; without it the fragment reports
 * a general error and shows nothing. The next button and both back paths hand the same response to
 * RegisterStatusTaskFragment, differing only in the noErrorAndBackToQr flag. onResume can show a
 * one-time activation-not-finished notice when showError is set.
 */
package at.lanrotia.mobsig.library.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import at.lanrotia.mobsig.library.R;
import at.lanrotia.mobsig.library.ResultCode;
import at.lanrotia.mobsig.library.constants.SignatureServerConfig;
import at.lanrotia.mobsig.library.dataClasses.RegistrationResponse;
import at.lanrotia.mobsig.library.util.FragmentUtil;
import at.lanrotia.mobsig.library.util.NotifyUser;
import at.lanrotia.mobsig.library.util.ThemeUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/* 
 * Ausgabe der Registrierungs TAN   
 */
public class RegistrationStep3TanFragment extends DefaultFragment {

	private static final Logger LOGGER = LoggerFactory.getLogger(RegistrationStep3TanFragment.class);

	/**
	 * Set by RegisterTaskFragment after a successful registration; read here and passed on to
	 * RegisterStatusTaskFragment.
	 */
	public RegistrationResponse response = null;
	/**
	 * Checked on each resume and cleared after the notice is shown, so the notice appears once per
	 * setting.
	 */
	public boolean showError = false;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		LOGGER.info("onCreateView");
		
		if ( this.response == null ) {
			this.fragmentActivity.handleError(ResultCode.GENERAL_ERROR);
			return null;
		}
		LOGGER.debug("activationCodeRequested and received: " + this.response.getActivationCode() );

		View view = null;
		if ( ThemeUtil.isOegv(context)) {
			title = getActivity().getString(R.string.register_3_oegv_title);
			view = inflater.inflate(R.layout.fragment_oegv_register_3, container, false);
		} else {
			title = getActivity().getString(R.string.register_3_lanrotia_title);
			view = inflater.inflate(R.layout.fragment_lanrotia_register_3, container, false);
		}

		TextView textViewUrl = (TextView)view.findViewById(R.id.register_4_url);
		if ( textViewUrl != null) {
			if ( ThemeUtil.isOegv(context)) {
				textViewUrl.setText(getString(R.string.register_3_oegv_url));
			} else {
				// Lanrotia shows the browser URL for the configured server, while OEGV uses a
				// fixed string resource.
				textViewUrl.setText(SignatureServerConfig.getBrowserURL(fragmentActivity.server));
			}
		}
		
		String tan = response.getActivationCode();

		// Tan in zwei Teilen darstellen (erste 5 Zeichen  -  Rest)
		if (tan != null && !tan.equals("")) {
			// Example: a code "ABCDEFGHIJ" is displayed as "ABCDE  -  FGHIJ". A null or empty code
			// leaves the text view as inflated.
			String part1 = tan.substring(0, 5);
			String part2 = tan.substring(5);
			TextView textView = (TextView)view.findViewById(R.id.register_4_tan);
			
			if ( textView != null) {
				textView.setText(part1 + "  -  " + part2);
			}			
		}
		
		Button buttonNext = (Button)view.findViewById(R.id.buttonNext);
		if ( buttonNext != null) {
			buttonNext.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Next continues to the status check with error reporting enabled.
					startRegStatus(false);
				}
			});
		}
		
		Button buttonBack = (Button)view.findViewById(R.id.buttonBack);		
		if ( buttonBack != null) {
			buttonBack.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Back continues to the same status check but with noErrorAndBackToQr set, so
					// no error message is shown.
					startRegStatus(true);			
				}
			});
		}
		
		return view;
	}
	
	/*
	 * Es wird die Seite eingeblendet, welche den Status der Registrierung prueft auf 
	 * die Registrierung gedrueckt wurde bzw die Zurueckfunktion verwendet wurde.
	 * 	 
	 * TRUE: In diesem Fall wird keine Fehlermeldung ausgegeben
	 */
	private void startRegStatus(boolean noErrorAndBackToQr) {
		// The stored response and the flag are copied onto the new fragment before it replaces
		// this one.
		RegisterStatusTaskFragment fragment = new  RegisterStatusTaskFragment();
		fragment.lastResponse = this.response;		
		fragment.noErrorAndBackToQr = noErrorAndBackToQr;		
		FragmentUtil.replaceFragment(fragmentActivity, fragment);
	}
	
	@Override
	public void onResume() {
		super.onResume();

		if ( this.showError ) {
			String head = getString(R.string.message_activation_not_finished_head);
			String body = getString(R.string.message_activation_not_finished_body);
			NotifyUser.notify(fragmentActivity, head, body);
			
			this.showError = false;
		}
	}
	
	@Override
	public boolean onBackPressed() {

		// System back behaves like the back button and always reports the press as handled.
		startRegStatus(true);
		return true;
	}

}
