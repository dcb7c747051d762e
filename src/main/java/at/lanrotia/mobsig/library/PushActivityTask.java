/*
 * Background task that asks the server to enable or disable push for this device and hands a
 * ResultCode to a PushActivityTaskListener. doInBackground reads the activation state, the stored
 * AES key, the server and the API key from PreferenceData, then calls ComUtil.enablePushId.
 * onPostExecute runs on the UI thread and passes the stored resultCode on.
 */
package at.lanrotia.mobsig.library;

import android.content.Context;
import android.os.AsyncTask;

import at.lanrotia.mobsig.library.constants.Status;
import at.lanrotia.mobsig.library.preferences.PreferenceData;
import at.lanrotia.mobsig.library.util.ComUtil;
import at.lanrotia.mobsig.library.util.LoggingOegv;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Handles push enabling with the server.
 * 
 */
public final class PushActivityTask extends AsyncTask<Void, Void, Void> {
	private static final Logger LOGGER = LoggerFactory.getLogger(PushActivityTask.class);

	private final Context m_context;
	private final PushActivityTaskListener m_listener;
	private final boolean m_active;
	/**
	 * Written in doInBackground and read in onPostExecute; AsyncTask makes the background write
	 * visible to the UI thread callback.
	 */
	private int resultCode;

	/**
	 * Default Constructor.
	 *
	 * @param context
	 *            used context.
	 * @param listener
	 *            the listener.
	 * @param active the new push status
	 */
	public PushActivityTask(final Context context, final PushActivityTaskListener listener, final boolean active) {
		LoggingOegv.configureLogging(context);
		m_context = context;
		m_listener = listener;
		m_active = active;

    // We do not generate OK by default
    resultCode = ResultCode.GENERAL_ERROR;
	}

	@Override
	protected Void doInBackground(final Void... params) {
		// A null context cannot reach PreferenceData, so the task reports MISSING_PARAMETER
		// without contacting the server.
		if (m_context == null) {
			LOGGER.debug("GetCertificateStatusTask: m_context is null");
			resultCode = ResultCode.MISSING_PARAMETER;
			return null;
		}

		if (!PreferenceData.isActivated(m_context)) {
			resultCode = ResultCode.NOT_REGISTERED;
			return null;
		}

		final String aeskeySave = PreferenceData.getAeskeySave(m_context);
		final String server = PreferenceData.getServer(m_context);
		final String apiKey = PreferenceData.getApiKey(m_context);

		// With no stored AES key no request is sent at all, and the result is GENERAL_ERROR.
		if (aeskeySave != null) {
			LOGGER.debug("PushActivityTask");
			final at.lanrotia.mobsig.library.constants.Status result = ComUtil.enablePushId(server, apiKey, m_context, m_active);

			// Any Status other than OK, whatever its kind, collapses to GENERAL_ERROR.
			if (at.lanrotia.mobsig.library.constants.Status.OK == result) {
				resultCode = ResultCode.OK;
			} else {
				resultCode = ResultCode.GENERAL_ERROR;
			}

		} else {
			resultCode = ResultCode.GENERAL_ERROR;
		}

		return null;
	}

	@Override
	protected void onPostExecute(final Void param) {
		// With a null listener the result is dropped silently.
		if (m_listener != null) {
			m_listener.pushActivityFinished(resultCode);
		}
	}

}
