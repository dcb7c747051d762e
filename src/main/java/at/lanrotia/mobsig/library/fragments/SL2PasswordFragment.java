/*
 * Asks for the password of a phone-number-and-password step and submits it to obtain a polling id.
 * The layout, title and next-button label depend on ThemeUtil.isOegv and on the activity's
 * helpTextId. submitData sends the stored last phone number, the typed password and SessionId
 * through SL2PollingIdSubmitPasswordTask, whose answer comes back in pollingIdReceived. On success
 * the flow continues in SL2PollingFragment with the same SessionId. A server error message keeps
 * the user on this screen to try again, and it sets hadServerError, which later changes how cancel
 * reports to the activity.
 */
package at.lanrotia.mobsig.library.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import at.lanrotia.mobsig.library.R;
import at.lanrotia.mobsig.library.ResultCode;
import at.lanrotia.mobsig.library.constants.Status;
import at.lanrotia.mobsig.library.dataClasses.SL2IdResponse;
import at.lanrotia.mobsig.library.extendedUI.ViewUtils;
import at.lanrotia.mobsig.library.preferences.PreferenceData;
import at.lanrotia.mobsig.library.task.SL2PollingIdListener;
import at.lanrotia.mobsig.library.task.SL2PollingIdSubmitPasswordTask;
import at.lanrotia.mobsig.library.util.FragmentUtil;
import at.lanrotia.mobsig.library.util.NotifyUser;
import at.lanrotia.mobsig.library.util.ThemeUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SL2PasswordFragment extends DefaultFragment implements SL2PollingIdListener  {

	private static final Logger LOGGER = LoggerFactory.getLogger(SL2PasswordFragment.class);
	
	private View rootView = null;
	private ProgressBar progressBar = null;
	private Button buttonNext = null;
	private Button buttonBack = null;
	/**
	 * Set by whoever creates this fragment; it is sent with the password and forwarded to the
	 * polling screen.
	 */
	public String SessionId = null;
	public TextView pwdWrong = null;
	/**
	 * Set once a server error message has been shown; nothing in this class resets it, so every
	 * later cancel uses the three-argument error call.
	 */
	private boolean hadServerError = false;
	
	public SL2PasswordFragment() 
	{
	}

    @Override public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState ) {
        LOGGER.info( "onCreateView" );

		// This default is overwritten in both branches below.
		int res_id = R.layout.fragment_lanrotia_sl2_password;
		if ( ThemeUtil.isOegv( this.context ) ) {
			// A helpTextId of 1 selects the first_sig layout and title; any other value selects
			// the regular password layout.
			if (1 == fragmentActivity.helpTextId) {
				res_id = R.layout.fragment_oegv_sign_password_first_sig;
				this.title = getActivity().getString( R.string.oegv_eid_first_sig_title );
			}
			else {
				res_id = R.layout.fragment_oegv_sign_password;
				this.title = getActivity().getString( R.string.sign_password_oegv_title );
			}
		}
		else {
			res_id = R.layout.fragment_lanrotia_sl2_password;
			this.title = getActivity().getString( R.string.sign_password_lanrotia_title );
		}

		rootView =inflater.inflate( res_id, container, false );

		if( !ThemeUtil.isOegv( context ) ) {
			// In the non-Oegv layout the stored phone number is shown but made unfocusable, so it
			// cannot be edited here.
			EditText et = rootView.findViewById(R.id.sl2_tel);
			if (et != null) {
				et.setFocusableInTouchMode(false);
				et.setFocusable(false);
				et.setText(PreferenceData.getLastPhoneNumber(this.context));
			}
		}
		else {
			fragmentActivity.disableBackIcon();
		}

		EditText et = rootView.findViewById( R.id.sl2_pwd );
		// Focus goes to the password field so the forced keyboard below types into it.
		if( et != null ) { et.requestFocus(); }

		pwdWrong = rootView.findViewById( R.id.idPwdWrong );

		progressBar = rootView.findViewById(R.id.progressBar2);
		buttonNext = rootView.findViewById( R.id.buttonNext );
		buttonBack = rootView.findViewById( R.id.buttonBack );

		if( progressBar != null ) {
			progressBar.setVisibility( View.GONE );
		}


		// The same helpTextId check as above also relabels the next button.
		if (1 == fragmentActivity.helpTextId) {
			buttonNext.setText( getString(R.string.oegv_sl2_login ) );
		}

		if( buttonNext != null ) {
			buttonNext.setOnClickListener(this::submitData );
		}

		if( buttonBack != null ) {
			buttonBack.setOnClickListener( view -> cancel() );
		}

		if( pwdWrong != null ){
			// Tapping the wrong-password text toggles the soft keyboard off the window, then
			// reports PASSWORD_WRONG_BUTTON to the activity with 21 and false.
			pwdWrong.setOnClickListener(view ->
					{
						InputMethodManager imm = (InputMethodManager) fragmentActivity.getSystemService(Activity.INPUT_METHOD_SERVICE);
						imm.toggleSoftInputFromWindow( view.getRootView().getWindowToken(), 0, 0);
						fragmentActivity.handleError(ResultCode.PASSWORD_WRONG_BUTTON, 21, false);
					}
			);
		}


		// show keyboard
		Window window = fragmentActivity.getWindow();
		// ADJUST_RESIZE lets the window shrink around the keyboard, which SHOW_FORCED then opens.
		window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
		InputMethodManager imm = (InputMethodManager) fragmentActivity.getSystemService(Activity.INPUT_METHOD_SERVICE);
		imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);






		return rootView;
    }

    private void disableButtons() {
		ViewUtils.disable( buttonNext );
		ViewUtils.disable( buttonBack );
	}

	/**
	 * The phone number comes from PreferenceData, not from the sl2_tel field; the password is read
	 * straight from sl2_pwd. Both buttons stay disabled until switchToInputViewAndShowKeyboard or
	 * a screen change.
	 */
	public void submitData(View view) {
		disableButtons();

		if( progressBar != null ) {
			progressBar.setVisibility( View.VISIBLE );
		}

		// read phone number and password and start task
		String phoneNumber = PreferenceData.getLastPhoneNumber(this.context);
		String password = ((EditText) rootView.findViewById( R.id.sl2_pwd )).getText().toString();

		new SL2PollingIdSubmitPasswordTask( fragmentActivity.server, fragmentActivity.getApiKey(), context, this, phoneNumber, password, SessionId, true ).execute();

		// The keyboard is toggled only after the task has been started.
		InputMethodManager imm = (InputMethodManager) fragmentActivity.getSystemService(Activity.INPUT_METHOD_SERVICE);
		imm.toggleSoftInputFromWindow( view.getRootView().getWindowToken(), 0, 0);
    }
	


	/**
	 * Three outcomes: Oegv after a server error calls handleError with CANCELED, 14 and true; Oegv
	 * without one uses CANCELED alone; every other theme uses CANCELED with true.
	 */
	public void cancel() {
		LOGGER.debug( "cancel pressed"	);
		disableButtons();
		if ( ThemeUtil.isOegv( this.context ) ) {
			if ( hadServerError ) {
				fragmentActivity.handleError(ResultCode.CANCELED, 14, true);
			} else {
				fragmentActivity.handleError(ResultCode.CANCELED);
			}
		}
		else {
			fragmentActivity.handleError( ResultCode.CANCELED, true );
		}
	}


	@Override
	public void pollingIdReceived(SL2IdResponse response) {
		LOGGER.debug( "pollingIdReceived" );
		// On success the polling id from the response and this screen's SessionId are handed to
		// the polling fragment before the replace.
		if (response.wasSuccessful()) {
			SL2PollingFragment nextFragment = new SL2PollingFragment();
			nextFragment.PollingId = response.getPollingId();
			nextFragment.SessionId = SessionId;
			FragmentUtil.replaceFragment( fragmentActivity, nextFragment );
		} else {
			// A network error goes to NO_NETWORK; a non-empty server message is shown and the
			// input is restored for another try; anything else passes the response status to the
			// activity.
			if (response.getStatus() == Status.NETWORK_ERROR) {
				fragmentActivity.handleError( ResultCode.NO_NETWORK, true );
			} else if( response.getErrorMessage() != null && !response.getErrorMessage().isEmpty() ) {
				NotifyUser.notifyError( fragmentActivity, response.getErrorMessage() );
				switchToInputViewAndShowKeyboard();
				resetViewData();

				// the error is handled when the cancel button is pressed
				hadServerError = true;
			} else {
				LOGGER.error( "pollingIdReceived erroneous" );
				fragmentActivity.handleError( response.getStatus(), true );
			}
		}
	}

	/**
	 * Posted to the UI thread; the password field is cleared only when the progress bar exists,
	 * because both steps sit inside that null check.
	 */
	private void resetViewData() {
		fragmentActivity.runOnUiThread( new Runnable() {
			@Override
			public void run() {
				if( progressBar != null ) {
					EditText tmp = rootView.findViewById( R.id.sl2_pwd );
					if( tmp != null ) {
						tmp.setText( "" );
					}

					progressBar.setVisibility( View.GONE );
				}
			}
		} );
	}

	/**
	 * Reapplies the read-only phone number for non-Oegv layouts, refocuses the password field,
	 * forces the keyboard open and re-enables the two buttons that submitData disabled.
	 */
	private void switchToInputViewAndShowKeyboard() {

		if( !ThemeUtil.isOegv( this.context ) ) {
			EditText et = rootView.findViewById( R.id.sl2_tel );
			et.setFocusableInTouchMode( false );
			et.setFocusable( false );
			et.setText( PreferenceData.getLastPhoneNumber( this.context ) );
		}

		EditText tmp = rootView.findViewById( R.id.sl2_pwd );
		tmp.requestFocus();

		fragmentActivity.getWindow().setSoftInputMode( WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE );
		InputMethodManager imm = (InputMethodManager) fragmentActivity.getSystemService( Activity.INPUT_METHOD_SERVICE );
		imm.toggleSoftInput( InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY );

		ViewUtils.enable( buttonBack );
		ViewUtils.enable( buttonNext );
	}
}
