/*
 * Shows the screen where the user either enters a document number to upgrade now or defers, and
 * sends the choice to the server. Both paths run SubmitEidFullMigrationTask with SessionId: the OK
 * path sends true and the entered number, and the later path sends false and null. The result
 * comes back in pollingIdReceived. On success it cancels the abort timer and swaps in
 * SL2PollingFragment with the polling id and SessionId. On failure it marks the input, shows a
 * message or hands off to handleError. A Timer set when the view is built calls abortScreen, which
 * takes the later path on the UI thread, so the user cannot stay on this screen past the time
 * SessionTimer allows.
 */
package at.lanrotia.mobsig.library.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import at.lanrotia.mobsig.library.R;
import at.lanrotia.mobsig.library.ResultCode;
import at.lanrotia.mobsig.library.activity.ViewData;
import at.lanrotia.mobsig.library.constants.Status;
import at.lanrotia.mobsig.library.dataClasses.SL2IdResponse;
import at.lanrotia.mobsig.library.extendedUI.ViewUtils;
import at.lanrotia.mobsig.library.preferences.SessionTimer;
import at.lanrotia.mobsig.library.task.SL2PollingIdListener;
import at.lanrotia.mobsig.library.task.SubmitEidFullMigrationTask;
import at.lanrotia.mobsig.library.util.FragmentUtil;
import at.lanrotia.mobsig.library.util.IdChecks;
import at.lanrotia.mobsig.library.util.NotifyUser;
import at.lanrotia.mobsig.library.util.ThemeUtil;

import java.util.Timer;
import java.util.TimerTask;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EIDFullMigrationFragmentStep2 extends DefaultFragment implements SL2PollingIdListener {

	private static final Logger LOGGER = LoggerFactory.getLogger(EIDFullMigrationFragmentStep2.class);

	/**
	 * Must be set by whoever creates this fragment before its view is built, because both
	 * submissions send it and a successful response forwards it to SL2PollingFragment.
	 */
	public String SessionId = null;
	private String command = null;
	private Button buttonNext = null;
	private Button buttonLater = null;
	private ProgressBar progressBar = null;
	/**
	 * Any of these can be null if the layout lacks the id, so every use checks for null first. On
	 * the skip path none of them are looked up.
	 */
	private TextView docnumber = null, errormsg = null, idtext = null;
	/**
	 * Created only on the normal path, and cancelled either in onDestroyView or when a polling id
	 * arrives successfully.
	 */
	private Timer abortTimer = null;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		LOGGER.info("onCreateView");

		View rootView = null;
		title = getActivity().getString(R.string.eid_ugpgrade_dialog_title);

		// On the skip path the screen submits the deferral at once behind the waiting layout. No
		// abort timer is scheduled, so onDestroyView finds abortTimer null.
		if (SessionTimer.Instance().shouldSkipIdPage()) {
			rootView = inflater.inflate(R.layout.fragment_oegv_waiting, container, false);
			fragmentActivity.disableBackIcon();
			SessionTimer.Instance().setIdScreenSkipped();
			// Runs inside onCreateView, before the buttons and progress bar have been looked up,
			// so they are still null here.
			laterButtonPressed();
			return rootView;
		} else {
			rootView = inflater.inflate(R.layout.fragment_oegv_eid_full_migration_step2, container, false);
			fragmentActivity.disableBackIcon();
			progressBar = (ProgressBar) rootView.findViewById(R.id.progressBar5);
			buttonNext = (Button) rootView.findViewById(R.id.upgrade_ok);

			buttonLater = (Button) rootView.findViewById(R.id.upgrade_later);

			docnumber = (TextView) rootView.findViewById(R.id.textView14);
			errormsg = (TextView) rootView.findViewById(R.id.textViewError);
			idtext = (TextView) rootView.findViewById(R.id.textView13);

			TextView text = (TextView) rootView.findViewById(R.id.upgrade_text);
			if (text != null) {
				text.setText(Html.fromHtml(getString(R.string.oegv_full_migration_text_step2)));
			}

			text = (TextView) rootView.findViewById(R.id.textView15);
			if (text != null) {
				text.setText(Html.fromHtml(getString(R.string.oegv_full_migration_text_step2_t2)));
			}

			text = (TextView) rootView.findViewById(R.id.textView16);
			if (text != null) {
				text.setText(Html.fromHtml(getString(R.string.oegv_full_migration_text_step2_t3)));
			}

                        // helpTextId 6 changes the title text here and also turns the later button
                        // into a cancel (see its listener).
                        if(6==fragmentActivity.helpTextId) {
				text = (TextView) rootView.findViewById(R.id.upgrade_title);
				if (text != null) {
					text.setText(Html.fromHtml(getString(
							R.string.oegv_full_migration_title_step2_htid6)));
				}
			}
			if (errormsg != null) {
				errormsg.setVisibility(View.GONE);
			}

			if (progressBar != null) {
				progressBar.setVisibility(View.GONE);
			}
			if (buttonNext != null) {
				buttonNext.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						okButtonPressed();
					}
				});
			}
			if (buttonLater != null) {
				buttonLater.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						// With helpTextId 6, the activity ends with CANCELED instead of sending a
						// deferral to the server.
						if(6==fragmentActivity.helpTextId) {
							fragmentActivity.handleError(ResultCode.CANCELED, true);
						}else{
							laterButtonPressed();
						}
					}
				});
			}

			LinearLayout llinfo = (LinearLayout) rootView.findViewById(R.id.llInfoNoAustriaId);
			if (llinfo != null) {
				llinfo.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						showContract("https://oe.gv.at/u/id-austria-ausland-vda",
								getString(R.string.oegv_upgrade_WhatIsPilot), true, true);
					}
				});
			}
			LinearLayout llinfo15 = (LinearLayout) rootView.findViewById(R.id.llInfoText15);
			if (llinfo15 != null) {
				llinfo15.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						showContract("https://oe.gv.at/u/id-austria-kein-smstan-vda", getString(R.string.oegv_sms_tan), true,
								true);
					}
				});
			}

			// seconds until the ID screen is left automatically
			long abortTimeout = SessionTimer.Instance().getRemainingTimeInSession() - SessionTimer.Instance().getRemainingTimeToAbortIdScreen();
			// The timer runs on its own thread. abortScreen therefore posts back to the UI thread,
			// and the timer is cancelled when a polling id arrives successfully or the view is destroyed.
			abortTimer = new Timer();
			TimerTask task = new TimerTask() {

				@Override
				public void run() {
					abortScreen();
				}
			};
			// abortTimeout is in seconds and schedule takes milliseconds. For example, with 300 s
			// left in the session and 60 s left before the ID screen must close, abortTimeout is
			// 240 and the task fires after 240000 ms.
			abortTimer.schedule(task, abortTimeout * 1000);
		}
		return rootView;
	}

	@Override
	public void onDestroyView() {
		// Stops a pending abortScreen from posting laterButtonPressed after this view has gone.
		if (abortTimer != null) {
			abortTimer.cancel();
		}
		super.onDestroyView();
	}

	/**
	 * Opens the ViewData activity for the given URL and title. ShowPreviewText is always false,
	 * and the extra design flag is added only when ThemeUtil.isOegv is true.
	 */
	public void showContract(String url, String title, boolean showExtern, boolean openLinksExternal) {
		LOGGER.debug("showContract " + url);
		Intent intent = new Intent(fragmentActivity, ViewData.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
		intent.putExtra("WebDataUrl", url);
		intent.putExtra("ShowPreviewText", false);
		intent.putExtra("ShowExternButton", showExtern);
		intent.putExtra("OpenLinksExternal", openLinksExternal);
		if (ThemeUtil.isOegv(context)) {
			intent.putExtra("EidContractDesign", true);
		}
		intent.putExtra("title", title);
		startActivity(intent);
	}

	/**
	 * Disables both buttons and shows the progress bar before it validates the input. If the field
	 * is empty, SetError re-enables the buttons and hides the progress bar again, so the user can
	 * correct the number.
	 */
	public void okButtonPressed() {
		ViewUtils.disable(buttonNext);
		ViewUtils.disable(buttonLater);
		hideSoftKeyBoard();
		if (progressBar != null) {
			progressBar.setVisibility(View.VISIBLE);
		}

		String enteredvalue;
		// A missing field gives an empty string, which leads to the same error as an empty entry.
		if (docnumber != null) {
			enteredvalue = docnumber.getText().toString();
		} else {
			enteredvalue = "";
		}

		if (enteredvalue == null || enteredvalue.isEmpty()) {
			LOGGER.error("missing document number");
			SetError(getString(R.string.oegv_full_migration_empty_document));
			return;
		}

		// Starts an asynchronous submission with the document number. Its result arrives later in
		// pollingIdReceived, and the controls stay disabled until then.
		new SubmitEidFullMigrationTask(fragmentActivity.server, fragmentActivity.getApiKey(), context, this, SessionId, true,
				enteredvalue).execute();
	}

	/**
	 * Called on the Timer thread. The SessionTimer flag is set there, and the submission, which
	 * touches views, is posted to the UI thread.
	 */
	public void abortScreen() {
		SessionTimer.Instance().setIdScreenAborted();
		fragmentActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				laterButtonPressed();
			}
		});
	}

	/**
	 * Shared by the later button, the skip path and the abort timer. It sends false with a null
	 * document number, so the server gets no number.
	 */
	public void laterButtonPressed() {
		ViewUtils.disable(buttonNext);
		ViewUtils.disable(buttonLater);
		hideSoftKeyBoard();
		if (progressBar != null) {
			progressBar.setVisibility(View.VISIBLE);
		}
		new SubmitEidFullMigrationTask(fragmentActivity.server, fragmentActivity.getApiKey(), context, this, SessionId, false,
				null).execute();
	}

	@Override
	public void pollingIdReceived(SL2IdResponse response) {
		LOGGER.debug("pollingIdReceived");
		if (response == null) {
			LOGGER.error("pollingIdReceived response is null");
			fragmentActivity.handleError(ResultCode.GENERAL_ERROR, false);
			return;
		}
		ViewUtils.enable(buttonNext);
		if (response.wasSuccessful()) {
			if (abortTimer != null) {
				// Exceptions from cancel or purge are swallowed, so moving on to polling is never
				// blocked by the timer.
				try {
					abortTimer.cancel();
					abortTimer.purge();
				} catch (Exception e) {
					//ignore
				}
			}
			SL2PollingFragment frg = new SL2PollingFragment();
			frg.PollingId = response.getPollingId();
			frg.SessionId = SessionId;
			FragmentUtil.replaceFragment(fragmentActivity, frg);
		} else if (response.getStatus() == Status.NETWORK_ERROR) {
			fragmentActivity.handleError(ResultCode.NO_NETWORK, true);
		} else if (111 == response.getErrorCode()) {
			// Reads the field again, which still holds the submitted number unless it has been
			// edited. The number picks the message: IsReis gets its own text, and every other
			// input gets the pers text.
			String enteredvalue;
			if (docnumber != null) {
				enteredvalue = docnumber.getText().toString();
			} else {
				enteredvalue = "";
			}

			if (IdChecks.IsReis(enteredvalue)) {

				SetError(getString(R.string.oegv_full_migration_invalid_document_reis));
			}
			else
			if (IdChecks.IsPers(enteredvalue)) {
				SetError(getString(R.string.oegv_full_migration_invalid_document_pers));
			}
			else
			{
				SetError(getString(R.string.oegv_full_migration_invalid_document_pers));
			}

		} else if (112 == response.getErrorCode()) {
			SetError(getString(R.string.oegv_full_migration_invalid_document_local_check));
		} else if (response.getErrorMessage() != null && !response.getErrorMessage().isEmpty()) {
			NotifyUser.notifyErrorNoTitle(fragmentActivity, response.getErrorMessage());
			ReEnableView();
		} else {
			LOGGER.error("pollingIdReceived erroneous");
			SetError(getString(R.string.oegv_full_migration_error));
			fragmentActivity.handleError(response.getStatus(), true);
		}
	}

	/**
	 * Colors the document field, its label and the message with the error color, renders the
	 * message as HTML, then re-enables the controls so the user can try again.
	 */
	private void SetError(String message) {
		hideSoftKeyBoard();
		if (docnumber != null) {
			docnumber.setBackground(getResources().getDrawable(R.drawable.input_field_shape_oegv_error));
			docnumber.setTextColor(getResources().getColor(R.color.ThemeOegvError));
		}
		if (idtext != null) {
			idtext.setTextColor(getResources().getColor(R.color.ThemeOegvError));
		}
		if (errormsg != null) {
			errormsg.setVisibility(View.VISIBLE);
			errormsg.setTextColor(getResources().getColor(R.color.ThemeOegvError));
			errormsg.setText(Html.fromHtml(message));
		}
		ReEnableView();
	}

	/**
	 * Posts to the UI thread, so it can be called from any thread, including task callbacks.
	 */
	private void ReEnableView() {
		fragmentActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				ViewUtils.enable(buttonNext);
				ViewUtils.enable(buttonLater);
				if (progressBar != null) {
					progressBar.setVisibility(View.GONE);
				}

			}
		});
	}

	public void setCommand(String command) {
		this.command = command;
	}

}
