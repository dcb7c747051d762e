/*
 * Asks the server for the eID registration status using the stored API key, app token and saved
 * AES key. On success it saves the new AES key that the response carries. doInBackground writes
 * registrationResponse, and onPostExecute reads it and calls the listener with the eID status and
 * an optional end of validity. If no AES key is saved, the result is a FAILURE response without
 * any server call.
 */
package at.lanrotia.mobsig.library;

import android.content.Context;
import android.os.AsyncTask;

import at.lanrotia.mobsig.library.dataClasses.EidStatusData;
import at.lanrotia.mobsig.library.dataClasses.EidStatusResponse;
import at.lanrotia.mobsig.library.preferences.PreferenceData;
import at.lanrotia.mobsig.library.util.ComUtil;
import at.lanrotia.mobsig.library.util.LoggingOegv;

import java.util.Date;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class queries the eID registration status from the server and stores the returned AES key.<br>
 */
public final class GetEidRegStatusTask extends AsyncTask<Void, Void, Void> {
	private Context m_context;

	private final GetEidRegStatusTaskListener m_listener;

	/**
	 * Shared between the background and UI-thread phases. It is null only when the context was
	 * null, and then no callback is made.
	 */
	private EidStatusResponse registrationResponse;

	private static final Logger LOGGER = LoggerFactory.getLogger(GetEidRegStatusTask.class);

	/**
	 * Constructor.
	 * 
	 * @param context the calling context
	 * @param listener receives the eID registration status
	 */
	public GetEidRegStatusTask(Context context, GetEidRegStatusTaskListener listener) {
		LoggingOegv.configureLogging(context);
		m_context = context;
		m_listener = listener;
		this.registrationResponse = null;
	}

	@Override
	protected Void doInBackground(Void... params) {
		if (m_context == null) {
			LOGGER.debug("GetCertificateStatusTask: m_context is null");
			return null;
		}

		String aesForSaving = PreferenceData.getAeskeySave(m_context);
		if (aesForSaving != null) {
			String server = PreferenceData.getServer(m_context);
			String apiKey = PreferenceData.getApiKey(m_context);

			String appToken = PreferenceData.getAppToken(m_context);

			this.registrationResponse = ComUtil.GetIdStatus(m_context, apiKey, appToken, aesForSaving, null, server);

			// The returned newAES replaces the saved key. If storing it fails, the response is
			// downgraded to FAILURE, so the listener gets -1 instead of a status whose key could
			// not be kept.
			if (this.registrationResponse.getStatus() == at.lanrotia.mobsig.library.constants.Status.OK) {
				if (!PreferenceData.setAeskeySave(m_context, this.registrationResponse.newAES, true)) {
					this.registrationResponse.status = at.lanrotia.mobsig.library.constants.Status.FAILURE;
				}
			}
		} else {
			LOGGER.error("doInBackground: AES is null");
			this.registrationResponse = new EidStatusResponse(at.lanrotia.mobsig.library.constants.Status.FAILURE);
		}

		return null;
	}

	@Override
	protected void onPostExecute(Void result) {
		if (m_listener == null || this.registrationResponse == null) {
			LOGGER.error("onPostExecute: listener is null");
			return;
		}

		// -1 is reported unless the response is OK; for example, a failed key save yields -1.
		Integer eidStatus = -1;
		Date validUntil = null;
		if (at.lanrotia.mobsig.library.constants.Status.OK == this.registrationResponse.getStatus()) {
			eidStatus = this.registrationResponse.eidStatus;
		}
		// The validity date is read whatever the status, so a FAILURE response that carries status
		// data still reports validUntil.
		EidStatusData eidStatusData = this.registrationResponse.getStatusData();
		if (eidStatusData != null) {
			validUntil = eidStatusData.getValidUntil();
		}

		m_listener.eidRegStatusReceived(eidStatus, validUntil);
	}
}
