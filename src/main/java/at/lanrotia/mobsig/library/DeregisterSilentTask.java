/*
 * Removes the stored app token from the server in the background, then clears the stored
 * preferences on the UI thread and notifies the optional listener. doInBackground reads the token,
 * API key and server from PreferenceData and passes them to ComUtil.deleteAppToken. onPostExecute
 * runs afterwards and clears the preferences without looking at what the deletion returned.
 */
package at.lanrotia.mobsig.library;

import android.content.Context;
import android.os.AsyncTask;

import at.lanrotia.mobsig.library.preferences.PreferenceData;
import at.lanrotia.mobsig.library.util.ComUtil;
import at.lanrotia.mobsig.library.util.LoggingOegv;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class de-registers the local app token on the SL server and clears the stored preferences afterwards.
 */
public final class DeregisterSilentTask extends AsyncTask<Void, Void, Void> {
	private Context m_context;

	private final DeregisterSilentTaskListener m_listener;

	private static final Logger LOGGER = LoggerFactory.getLogger(DeregisterSilentTask.class);

	public DeregisterSilentTask(Context context, DeregisterSilentTaskListener listener) {
		LoggingOegv.configureLogging(context);
		m_context = context;
		m_listener = listener;
		LOGGER.debug("ctor");
	}

	@Override
	protected Void doInBackground(Void... params) {
		if (m_context == null) {
			LOGGER.debug("m_context is null");
			return null;
		}

		// The token and key must be read here, before onPostExecute clears the preferences that
		// hold them.
		String appToken = PreferenceData.getAppToken(m_context);
		String apiKey = PreferenceData.getApiKey(m_context);

		ComUtil.deleteAppToken(PreferenceData.getServer(m_context), apiKey, m_context, appToken);

		return null;
	}

	@Override
	protected void onPostExecute(Void result) {	
		// The clear happens whether or not the server call succeeded, because the result of
		// deleteAppToken is never checked.
		PreferenceData.clear(m_context);
		if (m_listener != null) {
			m_listener.deregisterSilentFinished();
		}
	}

}
