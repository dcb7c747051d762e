/*
 * Runs the second upgrade step: the user enters a password for the cached phone number, and three
 * asynchronous requests follow in a chain. SL2PollingIdSubmitPasswordTask returns a session id,
 * UpgradeFromQRTask runs with that id, and StartMigrationTask returns TAN data. On success, the
 * single TAN entry and the session id are handed to a new Upgrade2NewKeyFragment. Each callback
 * treats failure the same way: a network status ends in NO_NETWORK, a non-empty server message is
 * shown and the input is restored for another try, and anything else goes to handleError.
 */
package at.lanrotia.mobsig.library.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;

import at.lanrotia.mobsig.library.R;
import at.lanrotia.mobsig.library.ResultCode;
import at.lanrotia.mobsig.library.constants.Status;
import at.lanrotia.mobsig.library.constants.TANResponseStatus;
import at.lanrotia.mobsig.library.dataClasses.BasicResponse;
import at.lanrotia.mobsig.library.dataClasses.SL2IdResponse;
import at.lanrotia.mobsig.library.dataClasses.TANData;
import at.lanrotia.mobsig.library.dataClasses.TANResponse;
import at.lanrotia.mobsig.library.extendedUI.ViewUtils;
import at.lanrotia.mobsig.library.preferences.PreferenceData;
import at.lanrotia.mobsig.library.task.SL2PollingIdListener;
import at.lanrotia.mobsig.library.task.SL2PollingIdSubmitPasswordTask;
import at.lanrotia.mobsig.library.task.StartMigrationTask;
import at.lanrotia.mobsig.library.task.StartMigrationTaskListener;
import at.lanrotia.mobsig.library.task.UpgradeFromQRTask;
import at.lanrotia.mobsig.library.task.UpgradeFromQRTaskListener;
import at.lanrotia.mobsig.library.util.FragmentUtil;
import at.lanrotia.mobsig.library.util.NotifyUser;
import at.lanrotia.mobsig.library.util.ThemeUtil;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Upgrade2Step2Fragment extends DefaultFragment implements SL2PollingIdListener, UpgradeFromQRTaskListener, StartMigrationTaskListener {

	private static final Logger LOGGER = LoggerFactory.getLogger(Upgrade2Step2Fragment.class);

	private View rootView;
	private ProgressBar progressBar = null;
	private Button buttonNext = null;
	/**
	 * The session shared across the chain: cleared on each submit, set by pollingIdReceived, then
	 * read by UpgradeFromQRTask, by StartMigrationTask and by the next fragment.
	 */
	private String SessionId = null;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		LOGGER.info("onCreateView");
		title = fragmentActivity.getString(R.string.a_trust_signatur_app);
		this.rootView = inflater.inflate(R.layout.fragment_lanrotia_upgrade2_step2, container, false);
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
		
		EditText tel = (EditText) rootView.findViewById(R.id.sl2_tel);
		if (tel != null) {
			// The phone field is read-only and only displays the cached number.
			tel.setFocusableInTouchMode(false);
			tel.setFocusable(false);
            String lastPhoneNumber = PreferenceData.getLastPhoneNumber(context);
            LOGGER.debug("last tel = '" + lastPhoneNumber + "'");
            tel.setText(lastPhoneNumber);
		}
		
		EditText pwd = (EditText) rootView.findViewById(R.id.sl2_pwd);
		if (pwd != null) {
			pwd.requestFocus();
		}
		
		this.buttonNext = (Button) rootView.findViewById(R.id.buttonNext);
		if (buttonNext != null) {
			buttonNext.setOnClickListener(this::submitData);
		}
		
		// Resize mode keeps the fields visible above the keyboard, and SHOW_FORCED opens the
		// keyboard for the focused password field.
		fragmentActivity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
		InputMethodManager imm = (InputMethodManager) fragmentActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
		
		return rootView;
	}

	private void disableButtons() {
		ViewUtils.disable(buttonNext);
	}
	
	public void submitData(View view) {

		// The phone number is read from preferences, not from the read-only field.
		String tel = PreferenceData.getLastPhoneNumber(context);
		EditText pwdText = (EditText) rootView.findViewById(R.id.sl2_pwd);
		String pwd = "";
		if (pwdText != null) {
			pwd = pwdText.getText().toString();
		}
		// Passwords shorter than six characters are rejected: a five-character entry only shows a
		// dialog, with no request sent and Next left enabled.
		if (pwd.length() < 6) {
			String msg = getString(R.string.sig_pwd_too_short_msg);
			String title = getString(R.string.sig_pwd_too_short_title);
			NotifyUser.notifyError(fragmentActivity, msg, title);
			return;
		}
		disableButtons();
        if (progressBar != null) {
            progressBar.setVisibility(View.VISIBLE);
        }
		// Cleared so that a session from an earlier attempt is not carried over; the password task
		// receives null here.
		SessionId = null;
        SL2PollingIdSubmitPasswordTask task = new SL2PollingIdSubmitPasswordTask(this.fragmentActivity.server, this.fragmentActivity.getApiKey(), this.context, this, tel, pwd, SessionId, false);
		task.execute(new Void[0]);
		InputMethodManager imm = (InputMethodManager) fragmentActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
		// Hides the keyboard after the request has started.
		imm.toggleSoftInputFromWindow(view.getRootView().getWindowToken(), 0, 0);
	}

	@Override
	public void pollingIdReceived(SL2IdResponse sessionResponse) {
		LOGGER.debug("pollingIdReceived");
		if (sessionResponse.wasSuccessful()) {
			this.SessionId = sessionResponse.getSessionId();
			// The session id must be stored before this task starts, because StartMigrationTask
			// and the next fragment read it again later.
			final UpgradeFromQRTask upgradeFromQRTask = new UpgradeFromQRTask(this.context, this.fragmentActivity.getApiKey(), this.fragmentActivity.server, this.SessionId, this);
			upgradeFromQRTask.execute(new Void[0]);
		} else {
			if (sessionResponse.getStatus() == Status.NETWORK_ERROR) {
				fragmentActivity.handleError(ResultCode.NO_NETWORK, false);
				return;
			}
			// A server message lets the user retry on the same screen, since
			// switchToInputViewAndShowKeyboard re-enables Next.
			if (sessionResponse.getErrorMessage() != null && !sessionResponse.getErrorMessage().isEmpty()) {
				NotifyUser.notifyError(fragmentActivity, sessionResponse.getErrorMessage());
				switchToInputViewAndShowKeyboard();
				resetViewData();
			} else {
				LOGGER.error("pollingIdReceived erroneous");
				// Without a message, the response status itself is passed to handleError.
				fragmentActivity.handleError(sessionResponse.getStatus(), false);
			}
		}
	}

	@Override
	public void upgradeFromQrFinished(BasicResponse response) {
		if (response.hasStatusOk()) {
			// Starts the migration with the same session id that UpgradeFromQRTask used.
			final StartMigrationTask startMigrationTask = new StartMigrationTask(this.context, this.fragmentActivity.getApiKey(), this.fragmentActivity.server, this.SessionId, this);
			startMigrationTask.execute(new Void[0]);
		} else {
			if (response.getStatus() == Status.NETWORK_ERROR) {
				fragmentActivity.handleError(ResultCode.NO_NETWORK, false);
				return;
			}
			if (response.getErrorMessage() != null && !response.getErrorMessage().isEmpty()) {
				NotifyUser.notifyError(fragmentActivity, response.getErrorMessage());
				switchToInputViewAndShowKeyboard();
				resetViewData();
			} else {
				LOGGER.error("upgradeFromQrFinished erroneous");
				fragmentActivity.handleError(response.getStatus(), false);
				return;
			}
		}
	}

	@Override
	public void startMigrationFinished(TANResponse response) {
		if (response.hasStatusOk()) {
			List<TANData> tanDataList = response.getTanData();
			// Exactly one TAN entry is required; an empty list or two entries both end in FAILURE.
			if (1 != tanDataList.size()) {
				LOGGER.error("there should only be one TAN Data");
				fragmentActivity.handleError(Status.FAILURE, false);
				return;
			}
			Upgrade2NewKeyFragment upgrade2NewKeyFragment = new Upgrade2NewKeyFragment();
			upgrade2NewKeyFragment.setTanData(tanDataList.get(0));
			upgrade2NewKeyFragment.setSessionId(this.SessionId);
			FragmentUtil.replaceFragment(fragmentActivity, upgrade2NewKeyFragment);
		} else {
			// This response's status is compared against TANResponseStatus rather than Status.
			if (response.getStatus() == TANResponseStatus.NETWORK_ERROR) {
				fragmentActivity.handleError(ResultCode.NO_NETWORK, false);
				return;
			}
			if (response.getErrorMessage() != null && !response.getErrorMessage().isEmpty()) {
				NotifyUser.notifyError(fragmentActivity, response.getErrorMessage());
				switchToInputViewAndShowKeyboard();
				resetViewData();
			} else {
				LOGGER.error("startMigrationFinished erroneous");
				fragmentActivity.handleError(Status.FAILURE, false);
				return;
			}
		}
	}

	/**
	 * Posted through runOnUiThread; it clears the password field and hides the spinner so the user
	 * can type again.
	 */
	private void resetViewData() {
		fragmentActivity.runOnUiThread(() -> {
            if (progressBar != null) {
                EditText pwdText = (EditText) rootView.findViewById(R.id.sl2_pwd);
                if (pwdText != null) {
                    pwdText.setText("");
                }
                progressBar.setVisibility(View.GONE);
            }
        });
	}

	/**
	 * Restores the input state after an error: when ThemeUtil.isOegv is false it refills the
	 * read-only phone field, then it focuses the password field, reopens the keyboard and
	 * re-enables Next.
	 */
	private void switchToInputViewAndShowKeyboard() {
		if (!ThemeUtil.isOegv(context)) {
			EditText tel = (EditText) rootView.findViewById(R.id.sl2_tel);
			tel.setFocusableInTouchMode(false);
			tel.setFocusable(false);
            String lastPhoneNumber = PreferenceData.getLastPhoneNumber(context);
            tel.setText(lastPhoneNumber);
		}

		EditText pwdText = (EditText) rootView.findViewById(R.id.sl2_pwd);
		pwdText.requestFocus();

		fragmentActivity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
		InputMethodManager imm = (InputMethodManager) fragmentActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);

        ViewUtils.enable(buttonNext);
    }

}
