/*
 * Shows a waiting screen while GetTanTask fetches TANs from the server, then routes the result to
 * the next screen. Two flags set by the creator select the success handling: eidFingerprint hands
 * the first TAN to the eID flow, and activation marks the device activated. With neither flag, the
 * TAN list goes through handleValidTanResponse for SL1 signing. Failures are sorted first by the
 * update-required and key-deleted markers, then by status, and for status OTHER by the numeric
 * server response code; anything unmatched ends in a general error. handleValidTanResponse is
 * static and takes the activity explicitly, so it works without an instance of this fragment.
 */
package at.lanrotia.mobsig.library.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import at.lanrotia.mobsig.library.R;
import at.lanrotia.mobsig.library.ResultCode;
import at.lanrotia.mobsig.library.activity.BaseAppCompatActivity;
import at.lanrotia.mobsig.library.constants.TANResponseStatus;
import at.lanrotia.mobsig.library.dataClasses.TANData;
import at.lanrotia.mobsig.library.dataClasses.TANResponse;
import at.lanrotia.mobsig.library.preferences.PreferenceData;
import at.lanrotia.mobsig.library.task.GetTanTask;
import at.lanrotia.mobsig.library.task.GetTanTaskListener;
import at.lanrotia.mobsig.library.util.FragmentUtil;
import at.lanrotia.mobsig.library.util.SLCommand;
import at.lanrotia.mobsig.library.util.ThemeUtil;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RequestTanFragment extends DefaultFragment implements GetTanTaskListener {
	
	private static final Logger LOGGER = LoggerFactory.getLogger(RequestTanFragment.class);
	
	/**
	 * Checked before activation in receivedTanOk, so when both are true the eID path wins.
	 */
	public boolean eidFingerprint = false;
	public boolean activation = false;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		LOGGER.info("onCreateView");

		title = getActivity().getString(R.string.waiting_head);
		View view = null;
		
		if ( ThemeUtil.isOegv(context)) {
			view = inflater.inflate(R.layout.fragment_oegv_waiting, container, false);
			// The back icon is disabled in both themes while the request runs.
			this.fragmentActivity.disableBackIcon();
		} else {
			view = inflater.inflate(R.layout.fragment_lanrotia_waiting, container, false);
			this.fragmentActivity.disableBackIcon();
		}

		TextView text = (TextView)view.findViewById(R.id.waiting_text);
		if ( text != null) {
			text.setText(R.string.waiting_get_tan);
		}

		// The request starts on each view creation, and its answer arrives in receivedTanResponse.
		new GetTanTask(fragmentActivity.server, fragmentActivity.getApiKey(), context, this).execute();
		return view;
	}
	
	/*
	 * Die Anfrage ist valide.
	 * Darstellung nach
	 * - Fingerprint
	 * - Aktivierung
	 * - Tan-Liste
	 * - SL1 Signatur
	 */
	private void receivedTanOk(TANResponse response) {
		if ( this.eidFingerprint ) {
			// The fingerprint path uses only the first TAN. An empty or missing list shows
			// EIDRegNoTanFragment with EidHome set instead.
			if ( response.getTanData() != null && response.getTanData().size() != 0) {		
				LOGGER.debug("start show tan view - eidFingerprint");
				
				String sessionId = response.sessionId;				
				TANData tanData = response.getTanData().get(0);
				SLCommand.handleEidTan(this.fragmentActivity, sessionId, tanData);
			} else {
				LOGGER.error("No TAN data received");
				EIDRegNoTanFragment noTanFragment = new EIDRegNoTanFragment();
				noTanFragment.EidHome = true;
				FragmentUtil.replaceFragment(fragmentActivity, noTanFragment);
			}
			
			return;
		}

		// Anfrage fuer TAN bei der Aktivierung
		if ( this.activation) {
			// Activation only needs a successful answer; the TAN content is not read on this path.
			PreferenceData.setActivated(context, true);
			// Acitvation state update
			this.fragmentActivity.updateActivationState();

			if (ThemeUtil.isOegv(context)) {
				this.fragmentActivity.handleError(ResultCode.OK);
			} else {
				// Dienstauswahl einblenden
				FragmentUtil.replaceFragment(fragmentActivity, UpdateSigningMethodFragment.class);
			}
			return;
		}

		// SL1 handling
		List<TANData> tanData = response.getTanData();
		String sessionId = response.sessionId;
		LOGGER.debug("Received " + tanData.size() + " TANs for SessionId " + sessionId);		
		handleValidTanResponse(this.fragmentActivity, sessionId, tanData);
	}
	
	@Override
	public void receivedTanResponse(TANResponse response) {
		TANResponseStatus status = response.getStatus();		
		
		if (response.isStatusOk()) {
			receivedTanOk(response);			
		} else { // Error happened loading the stored AES key
			// The update-required and key-deleted markers are checked before the status, so they
			// take precedence over any status value.
			if (response.isUpdateRequired()) {
				LOGGER.warn("update required");
				this.fragmentActivity.updateRequired();
				return;
			}
			
			if (response.isKeyDeleted()) {
				this.fragmentActivity.handleError(ResultCode.KEY_DELETED);
				return;
			}

			if (TANResponseStatus.USER_MESSAGE == status) {
				ErrorMsgFragment.showUserMessage(this.fragmentActivity, response.errorMessage);
				return;
			}

			if (TANResponseStatus.NETWORK_ERROR == status) {
				this.fragmentActivity.handleError(ResultCode.NO_NETWORK);
				return;
			}

			if (TANResponseStatus.FATAL == status) {
				LOGGER.error("Error loading AES key");
				this.fragmentActivity.handleError(ResultCode.GENERAL_ERROR);
				return;
			}
			
			if (TANResponseStatus.OTHER == status) {

				// For OTHER the outcome depends on the server's numeric code; codes not matched
				// below fall through to the general error at the end.
				Integer responseCode = response.getServerResponseCode();
					
				// Server Status 101
				if ( 101 ==  responseCode.intValue() ) {
					LOGGER.debug("BKU_ERROR_NOT_ACTIVATED - Activation code expired?");
					
					// Code 101: OEGV reports an expired activation code during activation and
					// not-registered otherwise. Lanrotia shows NotActivatedFragment with
					// errorInActivation false outside activation, and returns to the start screen
					// during it.
					if ( ThemeUtil.isOegv(context)) {
						
						if ( this.activation ) {
							// Aktivierungscode abgelaufen	
							this.fragmentActivity.handleError(ResultCode.ACTIVATION_CODE_EXPIRED);
						} else {
							this.fragmentActivity.handleError(ResultCode.NOT_REGISTERED);
						}
						
					} else {
					
						if ( false == this.activation) {
							// Es wird die Seite "nicht aktiviert" eingeblendet

							NotActivatedFragment notActivatedFragment = new NotActivatedFragment();
							notActivatedFragment.errorInActivation = false;							
							FragmentUtil.replaceFragment(this.fragmentActivity, notActivatedFragment);
						} else {
							// gehe zur Startseite
							this.fragmentActivity.goToStartFragment();	
						}
					}
					return;
				}

				// Server Status 102 und 103
				if ( 102 ==  responseCode.intValue() || 103 == responseCode.intValue() ) {
					LOGGER.debug("Registration not finished");
					
					// Codes 102 and 103: OEGV always reports not-registered. Lanrotia goes to the
					// start screen during activation and otherwise shows NotActivatedFragment with
					// errorInActivation true.
					if ( ThemeUtil.isOegv(context)) {
						this.fragmentActivity.handleError(ResultCode.NOT_REGISTERED);						
					} else {
						if ( this.activation ) {
							this.fragmentActivity.goToStartFragment();	
						} else {
							// Zeige "Nicht aktiviert", bei Aktivierung nicht fertig gestellt
							NotActivatedFragment notActivatedFragment = new NotActivatedFragment();
							notActivatedFragment.errorInActivation = true;
							FragmentUtil.replaceFragment(this.fragmentActivity, notActivatedFragment);							
						}
					}
					
					return;
				}

				// Server Status 104

				if ( 104 ==  responseCode.intValue()) {
					// 104 and 105 lead to the same general error as an unknown code, but return
					// early without the trailing log line.
					this.fragmentActivity.handleError(ResultCode.GENERAL_ERROR);
					return;
				}

				// Server Status 105

				if ( 105 ==  responseCode.intValue()) {
					this.fragmentActivity.handleError(ResultCode.GENERAL_ERROR);						
					return;
				}

				// Server Status 113

				if ( 113 ==  responseCode.intValue()) {
					// 113 and 114 map to the certificate-expired and certificate-revoked results.
					this.fragmentActivity.handleError(ResultCode.CERTIFICATE_EXPIRED);
					return;
				}

				// Server Status 114

				if ( 114 ==  responseCode.intValue()) {
					this.fragmentActivity.handleError(ResultCode.CERTIFICATE_REVOKED);
					return;
				}
				
			}				
			
			// Reached for OTHER with an unlisted code and for any status not handled above.
			LOGGER.error("Error loading AES key");
			this.fragmentActivity.handleError(ResultCode.GENERAL_ERROR);
			return;
		}
	}

	/**
	 * Routes a TAN list by size: null is a general error, and one TAN goes straight to
	 * SLCommand.handleSL1Tan. An empty list goes to EIDGetStatusFragment in eID registration mode;
	 * otherwise it goes to EIDRegNoTanFragment when helpTextId is 1, or to SignNoTanFragment. Two
	 * or more TANs open TanListViewFragment. Example: three TANs with eidRegMode set pass the eID
	 * check, because the list is not empty, and open the list view.
	 */
	public static void handleValidTanResponse(BaseAppCompatActivity activity, String localSessionId, List<TANData> tanDatas) {

		if (tanDatas == null) {
			activity.handleError(ResultCode.GENERAL_ERROR);
			return;
		}

		// eID Registrierung ohne TAN: Status abfragen
		if (activity.eidRegMode && tanDatas.size() == 0) {
			FragmentUtil.replaceFragment(activity, EIDGetStatusFragment.class);
			return;
		}

		if (tanDatas.size() == 0) {
			// Keine TAN vorhanden: bei Helptext 1 die eID Ansicht, sonst die Signatur Ansicht
			if ( 1 == activity.helpTextId) {
				FragmentUtil.replaceFragment(activity, EIDRegNoTanFragment.class);
			} else {
				FragmentUtil.replaceFragment(activity, SignNoTanFragment.class);
			}
		} else if (tanDatas.size() == 1) {
			TANData tanData = tanDatas.get(0);
			SLCommand.handleSL1Tan(activity, localSessionId, tanData);
		} else {
			TanListViewFragment fragment = new TanListViewFragment();
			// init receives the session id and list before the fragment is shown.
			fragment.init(localSessionId, tanDatas);
			FragmentUtil.replaceFragment(activity, fragment);
		}
	}
}
