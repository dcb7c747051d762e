/*
 * Fetches signer info in the background and hands the contract data to whichever listener version
 * the chosen constructor set. Each constructor fills one of the four listener fields and nulls the
 * rest, so at most one callback fires. doInBackground stores either a real response or a FAILURE
 * response with error code 101. onPostExecute derives a ResultCode state, copies the SignatorData
 * fields and decodes the certificate to obtain its serial number in decimal and hex. It passes
 * defaults where data is missing.
 */
package at.lanrotia.mobsig.library;

import android.content.Context;
import android.os.AsyncTask;

import at.lanrotia.mobsig.library.dataClasses.SL2SignerInfoResponse;
import at.lanrotia.mobsig.library.dataClasses.SignatorData;
import at.lanrotia.mobsig.library.preferences.PreferenceData;
import at.lanrotia.mobsig.library.util.LoggingOegv;
import at.lanrotia.mobsig.library.util.SL2Communicator;

import java.io.ByteArrayInputStream;
import java.math.BigInteger;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Date;

import org.bouncycastle.util.encoders.Base64;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class gets the contract data from the SL2 server.<br>
 */
public final class GetContractDataTask extends AsyncTask<Void, Void, Void> {

	private final Context m_context;

	/**
	 * At most one of these four is non-null, set by whichever constructor was used; hasListener
	 * checks all of them.
	 */
	private final GetContractDataTaskListener m_listener;
	private final GetContractDataTaskListenerV2 m_listener2;
	private final GetContractDataTaskListenerV3 m_listener3;
	private final GetContractDataTaskListenerV4 m_listener4;

	/**
	 * Filled by doInBackground and read by onPostExecute. A null value means there is nothing to
	 * report, and no callback is made.
	 */
	private SL2SignerInfoResponse response;

	private static final Logger LOGGER = LoggerFactory.getLogger(GetContractDataTask.class);

	public GetContractDataTask(Context context, GetContractDataTaskListener listener) {
		LoggingOegv.configureLogging(context);
		m_context = context;
		m_listener = listener;
		m_listener2 = null;
		m_listener3 = null;
		m_listener4 = null;
		this.response = null;
	}

	public GetContractDataTask(Context context, GetContractDataTaskListenerV2 listener) {
		LoggingOegv.configureLogging(context);
		m_context = context;
		m_listener = null;
		m_listener2 = listener;
		m_listener3 = null;
		m_listener4 = null;
		this.response = null;
	}

	public GetContractDataTask(Context context, GetContractDataTaskListenerV3 listener) {
		LoggingOegv.configureLogging(context);
		m_context = context;
		m_listener = null;
		m_listener2 = null;
		m_listener3 = listener;
		m_listener4 = null;
		this.response = null;
	}

	public GetContractDataTask(Context context, GetContractDataTaskListenerV4 listener) {
		LoggingOegv.configureLogging(context);
		m_context = context;
		m_listener = null;
		m_listener2 = null;
		m_listener3 = null;
		m_listener4 = listener;
		this.response = null;
	}

	@Override
	protected Void doInBackground(Void... params) {
		LOGGER.info("GetContractDataTask doInBackground");

		if (m_context == null) {
			LOGGER.debug("GetContractDataTask: m_context is null");
			return null;
		}

		// Error code 101 is not one of the codes onPostExecute maps, so listeners that take a
		// state receive GENERAL_ERROR together with the default values.
		if (!PreferenceData.isActivated(m_context)) {
			if (hasListener()) {
				this.response = new SL2SignerInfoResponse();
				this.response.setErrorCode(101);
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
			this.response.setErrorCode(101);
			this.response.setStatus(at.lanrotia.mobsig.library.constants.Status.FAILURE);
		}

		return null;
	}

	@Override
	protected void onPostExecute(Void result) {
		if (!hasListener() || this.response == null) {
			LOGGER.error("onPostExecute: listener is null");
			return;
		}

		// The state starts from the error code so that a failed response still reports a reason:
		// 113 gives CERTIFICATE_EXPIRED, 114 gives CERTIFICATE_REVOKED, and other codes give
		// GENERAL_ERROR. An OK response with SignatorData overrides this below.
		int state = ResultCode.GENERAL_ERROR;
		int errorCode = this.response.getErrorCode();
		if (0x71 == errorCode) /*113*/ {
			state = ResultCode.CERTIFICATE_EXPIRED;
		} else if (0x72 == errorCode) /*114*/ {
			state = ResultCode.CERTIFICATE_REVOKED;
		}

		// These defaults reach the listener when the response is not OK or carries no
		// SignatorData: contract type -1, empty strings, false flags and a null date.
		int contractType = -1;
		String certificate = "";
		String givenname = "";
		String surname = "";
		boolean hasPhoneNumber = false;
		Date validto = null;
		boolean bol_canUpgradeToIDAustriaFull = false;
		boolean bolRenewable = false;
		String serialDec = "";
		String serialHex = "";
		String firstfactorId = "";

		if (at.lanrotia.mobsig.library.constants.Status.OK == this.response.getStatus()) {
			SignatorData signatorData = this.response.getSignatorData();

			if (signatorData == null) {
				LOGGER.debug("SignatorData is null, contract data is unknown");
				state = ResultCode.GENERAL_ERROR;
			} else {
				state = ResultCode.OK;

				contractType = signatorData.contractType;
				givenname = signatorData.givenname;
				surname = signatorData.surname;
				validto = signatorData.validto;
				hasPhoneNumber = signatorData.hasPhoneNumber;
				certificate = signatorData.certificate;
				bol_canUpgradeToIDAustriaFull = signatorData.canUpgradeToIDAustriaFull;
				firstfactorId = signatorData.firstfactorId;
				bolRenewable = signatorData.renewable;

				// Parses the Base64 certificate as X.509 only to read its serial number; for
				// example, serial 255 yields serialDec "255" and serialHex "ff". Any exception is
				// swallowed, which leaves both serials empty while state stays OK.
				try {
					byte[] decodedCert = Base64.decode(signatorData.certificate);
					ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(decodedCert);
					Certificate cert = CertificateFactory.getInstance("X.509").generateCertificate(byteArrayInputStream);
					BigInteger serialN = ((X509Certificate) cert).getSerialNumber();
					serialDec = serialN.toString(10);
					serialHex = serialN.toString(16);
                } catch (Exception e ) {}
			}
		}

		// Each listener is checked on its own. Since each constructor sets only one field, a
		// single callback runs, and the versions differ only in how many of the collected values
		// they receive.
		if (hasListener4()) {
			m_listener4.contractDataReceived(state, contractType, certificate, givenname, surname, hasPhoneNumber, validto, bol_canUpgradeToIDAustriaFull, firstfactorId, serialDec, serialHex, bolRenewable);
		}

		if (hasListener3()) {
			m_listener3.contractDataReceived(state, contractType, certificate, givenname, surname, hasPhoneNumber, validto, bol_canUpgradeToIDAustriaFull, firstfactorId, serialDec, serialHex);
		}

		if (hasListener2()) {
			// V2 and V1 receive no state, so on failure they can only see the default values, such
			// as contractType -1.
			m_listener2.contractDataReceived(contractType, certificate, givenname, surname, hasPhoneNumber, validto, bol_canUpgradeToIDAustriaFull);
		}

		if (hasListener1()) {
			m_listener.contractDataReceived(contractType, certificate, givenname, surname, hasPhoneNumber, validto);
		}
	}

	/**
	 * True when any listener is set. doInBackground uses it to skip building a failure response
	 * that nobody would receive.
	 */
	private boolean hasListener() {
		return hasListener4() || hasListener3() || hasListener2() || hasListener1();
	}


	private boolean hasListener4() {
		return m_listener4 != null;

	}

	private boolean hasListener3() {
		return m_listener3 != null;
	}

	private boolean hasListener2() {
		return m_listener2 != null;
	}

	private boolean hasListener1() {
		return m_listener != null;
	}

}
