/*
 * Shows the screen used when no TAN data is pending, in one of two layouts chosen by
 * ThemeUtil.isOegv. On resume it first checks for stored signer data. If none is found, it starts
 * a GetSignerInfoTask whose result returns in signerInfoReceived; otherwise it starts a GetTanTask
 * whose result returns in receivedTanResponse. A non-empty TAN list is handed to
 * RequestTanFragment.handleValidTanResponse, codes 101, 102 and 103 lead to NOT_REGISTERED or a
 * NotActivatedFragment, and other failures show an infobox that hides itself after two seconds.
 * While a task runs, the progress bar is shown and refresh is disabled, and the callback restores
 * both.
 */
package at.lanrotia.mobsig.library.fragments;

import android.content.Context;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import at.lanrotia.mobsig.library.R;
import at.lanrotia.mobsig.library.ResultCode;
import at.lanrotia.mobsig.library.constants.Status;
import at.lanrotia.mobsig.library.constants.TANResponseStatus;
import at.lanrotia.mobsig.library.dataClasses.SL2SignerInfoResponse;
import at.lanrotia.mobsig.library.dataClasses.TANData;
import at.lanrotia.mobsig.library.dataClasses.TANResponse;
import at.lanrotia.mobsig.library.extendedUI.ViewUtils;
import at.lanrotia.mobsig.library.preferences.PreferenceData;
import at.lanrotia.mobsig.library.task.GetSignerInfoTask;
import at.lanrotia.mobsig.library.task.GetSignerInfoTaskListener;
import at.lanrotia.mobsig.library.task.GetTanTask;
import at.lanrotia.mobsig.library.task.GetTanTaskListener;
import at.lanrotia.mobsig.library.util.FragmentUtil;
import at.lanrotia.mobsig.library.util.SignerData;
import at.lanrotia.mobsig.library.util.ThemeUtil;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Semaphore;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SignNoTanFragment extends DefaultFragment implements GetTanTaskListener, GetSignerInfoTaskListener
{
	private static final Logger LOGGER = LoggerFactory.getLogger(SignNoTanFragment.class);

	/**
	 * Assigned only in onCreateView_lanrotia after the PIN check; otherwise it keeps its default
	 * null.
	 */
	private Button buttonRefresh;

	private ProgressBar progressBar;
	private View infobox = null;
	/**
	 * Pending timer that hides the infobox; read and replaced only while mutex is held.
	 */
	private Timer msgTimer = null;
	private View rootView;
	/**
	 * Single-permit semaphore used as a lock around msgTimer in showInfobox and hideInfobox.
	 */
	private Semaphore mutex = new Semaphore(1);

	public SignNoTanFragment()
	{
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		LOGGER.info("onCreateView");
		// Reset before either layout helper assigns it; the method returns whatever that helper
		// inflated.
		rootView = null;
		if (ThemeUtil.isOegv(context))
		{
			onCreateView_oegv(inflater, container);
		}
		else
		{
			onCreateView_lanrotia(inflater, container);
			// Only the lanrotia layout disables the back icon; the oegv layout has its own back
			// button, which ends in handleError(ResultCode.CANCELED).
			fragmentActivity.disableBackIcon();
		}

		return rootView;
	}

	private void onCreateView_oegv(LayoutInflater inflater, ViewGroup container)
	{
		title = getActivity().getString(R.string.sign_no_tan_oegv_title);

		rootView = inflater.inflate(R.layout.fragment_oegv_sign_no_tan, container, false);

		// init buttons
		Button refresh = (Button) rootView.findViewById(R.id.buttonRefresh);
		// findViewById returns null when the layout lacks the id, so each listener is attached
		// only if the view exists.
		if (refresh != null)
		{
			// In this layout refresh does not run a GetTanTask here; it replaces the screen with
			// RequestTanFragment.
			refresh.setOnClickListener(v -> FragmentUtil.replaceFragment(fragmentActivity, RequestTanFragment.class));
		}

		Button back = (Button) rootView.findViewById(R.id.buttonBack);
		if (back != null)
		{
			back.setOnClickListener(v ->
			{
				LOGGER.debug("cancel pressed");
				fragmentActivity.handleError(ResultCode.CANCELED);
			});
		}
	}

	private void onCreateView_lanrotia(LayoutInflater inflater, ViewGroup container)
	{
		title = getActivity().getString(R.string.title_pending_signatures);
		rootView = inflater.inflate(R.layout.fragment_lanrotia_sign_no_tan, container, false);

		// With a PIN stored, removePin is requested and the method returns before any view is
		// bound, so progressBar, buttonRefresh and infobox stay null.
		if (PreferenceData.isPinSet(getContext()))
		{
			fragmentActivity.removePin();
			return;
		}

		progressBar = rootView.findViewById(R.id.no_tan_progress);
		buttonRefresh = rootView.findViewById(R.id.button_refresh);
		this.infobox = rootView.findViewById(R.id.infobox);

		if (progressBar != null)
		{
			// Hidden until disableView shows it while a task runs.
			progressBar.setIndeterminate(true);
			progressBar.setVisibility(View.GONE);
		}

		// Details are filled in now only when a non-empty CIN is stored; otherwise they appear
		// once signerInfoReceived gets an OK response.
		if (SignerData.getCin(getContext()) != null && !SignerData.getCin(getContext()).isEmpty())
		{
			setSignerInfo(context);
		}

		if (buttonRefresh != null)
		{
			buttonRefresh.setOnClickListener(v -> refresh());
		}

		if (infobox != null)
		{
			infobox.setOnClickListener(v -> hideInfobox());
			// Starts hidden; a tap hides it early, which also cancels its pending timer.
			hideInfobox();
		}
	}

	@Override
	public void onResume()
	{
		LOGGER.debug("onResume");
		// A false result means a signer info fetch was started, so no TAN request is sent on this
		// resume, and signerInfoReceived does not start one either.
		if (checkSignerData())
		{
			refresh();
		}
		super.onResume();
	}

	@Override
	public void onPause()
	{
		LOGGER.debug("onPause");
		super.onPause();
	}


	/**
	 * Hides the infobox and cancels any pending hide timer; reached from taps, from refresh and
	 * from the timer task on the UI thread.
	 */
	private void hideInfobox()
	{
		if (infobox != null)
		{
			infobox.setVisibility(View.GONE);
		}

		try
		{
			mutex.acquire();
			if (msgTimer != null)
			{
				msgTimer.cancel();
			}
		}
		catch (InterruptedException e)
		{
		}
		finally
		{
			mutex.release();
		}
	}

	/**
	 * Shows the infobox and schedules hideInfobox after 2000 ms. The TimerTask runs on the Timer's
	 * own thread, so it posts hideInfobox through runOnUiThread, because views may only be changed
	 * on the UI thread.
	 */
	private void showInfobox()
	{
		if (infobox != null)
		{
			infobox.setVisibility(View.VISIBLE);
		}

		try
		{
			mutex.acquire();
			msgTimer = new Timer();
			msgTimer.schedule(new TimerTask()
			{
				@Override
				public void run()
				{
					fragmentActivity.runOnUiThread(new Runnable()
					{
						@Override
						public void run()
						{
							hideInfobox();
						}
					});
				}
			}, 2000);
		}
		catch (InterruptedException e)
		{
		}
		finally
		{
			mutex.release();
		}
	}

	/**
	 * Returns true when a given name or a contract type is stored. Otherwise it shows the busy
	 * state, starts GetSignerInfoTask and returns false. Unlike refresh, server and API key come
	 * from PreferenceData rather than fragmentActivity.
	 */
	private boolean checkSignerData()
	{
		String name = SignerData.getGivenname(context);
		if (name != null && !name.isEmpty())
			return true;

		if (SignerData.hasContractType(context))
			return true;

		LOGGER.info("reload signer data");
		disableView();

		String server = PreferenceData.getServer(context);
		String apiKey = PreferenceData.getApiKey(context);

		GetSignerInfoTask task = new GetSignerInfoTask(server, apiKey, context, this);
		task.execute();
		return false;
	}

	/**
	 * Busy state while a task runs; enableView undoes it when a callback ends without leaving the
	 * screen.
	 */
	private void disableView()
	{
		if (progressBar != null)
			progressBar.setVisibility(View.VISIBLE);

		ViewUtils.disable(buttonRefresh);
	}

	private void enableView()
	{
		if (progressBar != null)
			progressBar.setVisibility(View.GONE);

		ViewUtils.enable(buttonRefresh);
	}

	/**
	 * Clears any shown infobox and enters the busy state, then asks for TAN data;
	 * receivedTanResponse later restores the view.
	 */
	private void refresh()
	{
		disableView();
		hideInfobox();

		GetTanTask task = new GetTanTask(fragmentActivity.server, fragmentActivity.getApiKey(), context, this);
		task.execute();
	}

	/**
	 * Fills five labelled rows and the name views from SignerData; returns at once if no view has
	 * been inflated.
	 */
	private void setSignerInfo(Context context)
	{
		if (rootView == null)
		{
			return;
		}

		{
			TextView tv = rootView.findViewById(R.id.no_tan_data1);
			if (tv != null)
			{
				// Each row is HTML with a bold label, e.g. label User and value abc give
				// <b>User:</b> abc, shown as bold User: followed by abc.
				StringBuilder sb = new StringBuilder();
				sb.append("<b>");
				sb.append(context.getString(R.string.signer_info_user));
				sb.append(":</b> ");
				sb.append(SignerData.getFirstFactorId(getContext()));
				tv.setText(Html.fromHtml(sb.toString()));
			}
		}

		{
			TextView tv = rootView.findViewById(R.id.no_tan_data2);
			if (tv != null)
			{
				StringBuilder sb = new StringBuilder();
				sb.append("<b>");
				sb.append(context.getString(R.string.signer_info_validity));
				sb.append(":</b> ");
				sb.append(SignerData.getValidity(getContext()));

				tv.setText(Html.fromHtml(sb.toString()));
			}
		}

		{
			TextView tv = rootView.findViewById(R.id.no_tan_data3);
			if (tv != null)
			{
				StringBuilder sb = new StringBuilder();
				sb.append("<b>");
				sb.append(context.getString(R.string.signer_info_cert_serial));
				sb.append(":</b> ");
				sb.append(SignerData.getCertSerial(getContext()));

				tv.setText(Html.fromHtml(sb.toString()));
			}
		}

		{
			TextView tv = rootView.findViewById(R.id.no_tan_data4);
			if (tv != null)
			{
				StringBuilder sb = new StringBuilder();
				sb.append("<b>");
				sb.append(context.getString(R.string.signer_info_cin));
				sb.append(":</b> ");
				sb.append(SignerData.getCin(getContext()));

				tv.setText(Html.fromHtml(sb.toString()));
			}
		}

		{
			TextView tv = rootView.findViewById(R.id.no_tan_data5);
			if (tv != null)
			{
				StringBuilder sb = new StringBuilder();
				sb.append("<b>");
				sb.append(context.getString(R.string.signer_info_product));
				sb.append(":</b> ");
				sb.append(SignerData.getContractTypeString(getContext()));

				tv.setText(Html.fromHtml(sb.toString()));
			}
		}

		String firstName = SignerData.getGivenname(context);
		String lastName = SignerData.getSurname(context);
		// When both given name and surname are empty, the full name goes into the surname view and
		// the given-name view is hidden, e.g. given "" and surname "" with name "A B" show only "A
		// B".
		if (lastName.isEmpty() && firstName.isEmpty())
		{
			lastName = SignerData.getName(context);
			firstName = "";
		}
		TextView firstNameView = rootView.findViewById(R.id.givenname);
		if (firstNameView != null)
		{
			// An empty given name hides its view instead of leaving a blank line; nothing here
			// makes it visible again.
			if (firstName.isEmpty())
			{
				firstNameView.setVisibility(View.GONE);
			}
			else
			{
				firstNameView.setText(firstName);
			}
		}

		TextView lastNameView = rootView.findViewById(R.id.surname);
		if (lastNameView != null)
		{
			lastNameView.setText(lastName);
		}
	}

	@Override
	public void receivedTanResponse(TANResponse tanResponse)
	{
		// A failed status is checked for update-required and key-deleted first, each ending the
		// flow; other failures fall through to the code checks below.
		if (tanResponse.isStatusOk() == false)
		{
			if (tanResponse.isUpdateRequired())
			{
				LOGGER.warn("update required");
				fragmentActivity.updateRequired();
				return;
			}

			if (tanResponse.isKeyDeleted())
			{
				// Key has been revoked
				fragmentActivity.handleError(ResultCode.KEY_DELETED);
				return;
			}
		}
		else
		{
			// status was OK
			List<TANData> tanList = tanResponse.getTanData();
			// An OK status counts as success only with a non-null, non-empty TAN list; an OK
			// response with an empty list falls through to error handling.
			boolean responseValid = false;
			if (tanList != null)
			{
				if (tanList.size() > 0)
				{
					responseValid = true;
				}
			}

			if (responseValid)
			{
				RequestTanFragment.handleValidTanResponse(fragmentActivity, tanResponse.sessionId, tanList);
				enableView();
				return;
			}
		}

		// else handle error codes.
		Integer serverResponseCode = tanResponse.getServerResponseCode();
		TANResponseStatus status = tanResponse.getStatus();

		// Both branches map the same three codes; only 101 sets errorInActivation false in the
		// NotActivatedFragment path.
		if (ThemeUtil.isOegv(context))
		{
			if (TANResponseStatus.OTHER == status && 101 == serverResponseCode)
			{
				LOGGER.error("BKU_ERROR_NOT_ACTIVATED");
				fragmentActivity.handleError(ResultCode.NOT_REGISTERED);
				return;
			}
			else if (TANResponseStatus.OTHER == status && 102 == serverResponseCode)
			{
				LOGGER.error("BKU_ERROR_ACTIVATION_IN_PROGRESS_BEFORE_CODE");
				fragmentActivity.handleError(ResultCode.NOT_REGISTERED);
				return;
			}
			else if (TANResponseStatus.OTHER == status && 103 == serverResponseCode)
			{
				LOGGER.error("BKU_ERROR_ACTIVATION_IN_PROGRESS_CODE_ENTERED");
				fragmentActivity.handleError(ResultCode.NOT_REGISTERED);
				return;
			}
		}
		else
		{
			if (TANResponseStatus.OTHER == status && 101 == serverResponseCode)
			{
				LOGGER.error("BKU_ERROR_NOT_ACTIVATED");
				NotActivatedFragment frag = new NotActivatedFragment();
				frag.errorInActivation = false;
				FragmentUtil.replaceFragment(fragmentActivity, frag);
				return;
			}
			else if (TANResponseStatus.OTHER == status && 102 == serverResponseCode)
			{
				LOGGER.error("BKU_ERROR_ACTIVATION_IN_PROGRESS_BEFORE_CODE");
				NotActivatedFragment frag = new NotActivatedFragment();
				frag.errorInActivation = true;
				FragmentUtil.replaceFragment(fragmentActivity, frag);
				return;
			}
			else if (TANResponseStatus.OTHER == status && 103 == serverResponseCode)
			{
				LOGGER.error("BKU_ERROR_ACTIVATION_IN_PROGRESS_CODE_ENTERED");
				NotActivatedFragment frag = new NotActivatedFragment();
				frag.errorInActivation = true;
				FragmentUtil.replaceFragment(fragmentActivity, frag);
				return;
			}
		}

		// Any remaining case, e.g. an OK status with an empty list, shows the infobox for two
		// seconds and re-enables refresh.
		showInfobox();

		enableView();
	}

	@Override
	public void signerInfoReceived(SL2SignerInfoResponse resp)
	{
		LOGGER.debug("Received signer info with status " + resp.getStatus() + " and errorCode=" + resp.getErrorCode());
		// Signator data is stored and shown only on Status.OK, but the error code checks below run
		// whatever the status.
		if (resp.getStatus() == Status.OK)
		{
			SignerData.saveSignatorData(context, resp.getSignatorData());
			setSignerInfo(context);
		}

		if (ThemeUtil.isOegv(context))
		{
			if (101 == resp.getErrorCode())
			{
				LOGGER.error("BKU_ERROR_NOT_ACTIVATED");
				fragmentActivity.handleError(ResultCode.NOT_REGISTERED);
				return;
			}
			else if (102 == resp.getErrorCode())
			{
				LOGGER.error("BKU_ERROR_ACTIVATION_IN_PROGRESS_BEFORE_CODE");
				fragmentActivity.handleError(ResultCode.NOT_REGISTERED);
				return;
			}
			else if (103 == resp.getErrorCode())
			{
				LOGGER.error("BKU_ERROR_ACTIVATION_IN_PROGRESS_CODE_ENTERED");
				fragmentActivity.handleError(ResultCode.NOT_REGISTERED);
				return;
			}
		}
		else
		{
			if (101 == resp.getErrorCode())
			{
				LOGGER.error("BKU_ERROR_NOT_ACTIVATED");
				NotActivatedFragment frag = new NotActivatedFragment();
				frag.errorInActivation = false;
				FragmentUtil.replaceFragment(fragmentActivity, frag);
				return;
			}
			else if (102 == resp.getErrorCode())
			{
				LOGGER.error("BKU_ERROR_ACTIVATION_IN_PROGRESS_BEFORE_CODE");
				NotActivatedFragment frag = new NotActivatedFragment();
				frag.errorInActivation = true;
				FragmentUtil.replaceFragment(fragmentActivity, frag);
				return;
			}
			else if (103 == resp.getErrorCode())
			{
				LOGGER.error("BKU_ERROR_ACTIVATION_IN_PROGRESS_CODE_ENTERED");
				NotActivatedFragment frag = new NotActivatedFragment();
				frag.errorInActivation = true;
				FragmentUtil.replaceFragment(fragmentActivity, frag);
				return;
			}
		}

		// Refresh becomes usable again, but no TAN request follows; one starts only on a refresh
		// press or the next resume.
		enableView();
	}

	@Override
	public boolean canChangeOnPushReceived()
	{
		return true;
	}
}
