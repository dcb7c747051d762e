/*
 * Fetches the signer info through SL2Communicator in the background and reduces it to one
 * eCertificateStatus value, which is delivered to the listener on the UI thread. doInBackground
 * stores its outcome in the response field, and onPostExecute then reads it. If the app is not
 * activated or no AES key is saved, a FAILURE response is built without a network call.
 * onPostExecute maps either the signator status code or, on failure, the server error code to a
 * certificate status, defaulting to unknown.
 */
package at.lanrotia.mobsig.library;

import android.content.Context;
import android.os.AsyncTask;

import at.lanrotia.mobsig.library.dataClasses.SL2SignerInfoResponse;
import at.lanrotia.mobsig.library.dataClasses.SignatorData;
import at.lanrotia.mobsig.library.preferences.PreferenceData;
import at.lanrotia.mobsig.library.util.LoggingOegv;
import at.lanrotia.mobsig.library.util.SL2Communicator;

import java.util.Date;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class requests the signer info from the SL2 server and reports the certificate status.<br>
 */
public final class GetCertificateStatusTask extends AsyncTask<Void, Void, Void> {
	private Context m_context;

	private final GetCertificateStatusTaskListener m_listener;

	/**
	 * Written by doInBackground and read by onPostExecute. It stays null when the context is null,
	 * or when the app is not activated and there is no listener; in both cases no callback is
	 * made.
	 */
	private SL2SignerInfoResponse response;

	private static final Logger LOGGER = LoggerFactory.getLogger(GetCertificateStatusTask.class);

	/**
	 * Constructor.
	 *
	 * @param context the calling context
	 * @param listener receives the certificate status
	 */
	public GetCertificateStatusTask(Context context, GetCertificateStatusTaskListener listener) {
		LoggingOegv.configureLogging(context);
		m_context = context;
		m_listener = listener;
		this.response = null;
	}

	@Override
	protected Void doInBackground(Void... params) {
		if (m_context == null) {
			LOGGER.debug("GetCertificateStatusTask: m_context is null");
			return null;
		}

		// When the app is not activated, a FAILURE response is built only if someone will receive
		// it, so the listener still gets a callback.
		if (!PreferenceData.isActivated(m_context)) {
			if (m_listener != null) {
				this.response = new SL2SignerInfoResponse();
				this.response.setStatus(at.lanrotia.mobsig.library.constants.Status.FAILURE);
			}
			return null;
		}

		String aesForSaving = PreferenceData.getAeskeySave(m_context);
		if (aesForSaving != null) {
			this.response = SL2Communicator.getSignerInfo(PreferenceData.getServer(m_context), PreferenceData.getApiKey(m_context), m_context);
		} else {
			LOGGER.error("doInBackground: AES is null");
			this.response = new SL2SignerInfoResponse();
			this.response.setStatus(at.lanrotia.mobsig.library.constants.Status.FAILURE);
		}

		return null;
	}

	@Override
	protected void onPostExecute(Void result) {
		if (m_listener == null || this.response == null) {
			LOGGER.error("onPostExecute: listener is null");
			return;
		}

		int certStatus = eCertificateStatus.CERTSTATUS_UNKNOWN;
		if (at.lanrotia.mobsig.library.constants.Status.OK == this.response.getStatus()) {

			SignatorData signatorData = this.response.getSignatorData();

			if (signatorData == null) {
				LOGGER.debug("SignatorData is null, certificate status is unknown");
				certStatus = eCertificateStatus.CERTSTATUS_UNKNOWN;
			} else {

				// Maps the signator status code to a certificate status: 4, 5, 6 and 10 give
				// VALID, 7 and 9 give REVOKED, and 8 gives SUSPENDED. For example, 3 or any other
				// unlisted code gives UNKNOWN.
				switch (signatorData.status) {

					case 4:
					case 5:
					case 6:
					case 10: {
						certStatus = eCertificateStatus.CERTSTATUS_VALID;
						break;
					}

					case 7:
					case 9: {
						certStatus = eCertificateStatus.CERTSTATUS_REVOKED;
						break;
					}

					case 8: {
						certStatus = eCertificateStatus.CERTSTATUS_SUSPENDED;
						break;
					}

					default: {
						certStatus = eCertificateStatus.CERTSTATUS_UNKNOWN;
						break;
					}
				}

				// certificate expired
				if (eCertificateStatus.CERTSTATUS_VALID == certStatus && (new Date()).compareTo(signatorData.validto) > 0) {
					// Only a VALID result can be downgraded here. For example, status 5 with
					// validto in the past becomes NOTVALID, while REVOKED and SUSPENDED keep
					// precedence over expiry.
					certStatus = eCertificateStatus.CERTSTATUS_NOTVALID;
				}
			}
		} else {
			// On a non-OK response the server error code decides the status: 114 gives REVOKED,
			// 113 gives NOTVALID, and anything else leaves UNKNOWN.
			int errorCode = this.response.getErrorCode();
			if (errorCode == 0x72 /*114*/) {
				certStatus = eCertificateStatus.CERTSTATUS_REVOKED;
			} else if (errorCode == 0x71 /*113*/) {
				certStatus = eCertificateStatus.CERTSTATUS_NOTVALID;
			}
		}
		// Every path past the guard above reaches this call, so the listener always receives a
		// value, possibly CERTSTATUS_UNKNOWN.
		m_listener.certStatusReceived(certStatus);
	}
}
