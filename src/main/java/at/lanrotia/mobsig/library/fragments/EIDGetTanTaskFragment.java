/*
 * Shows a waiting screen while GetEidTanTask fetches TAN data for techId, the stored app token and
 * the preRegistration flag, then picks the next step from the first TAN entry. An empty TAN list
 * goes to EIDGetStatusFragment.doVorregNoTan. Auth code types 0 and 5 open the TAN entry screen,
 * type 2 opens the fingerprint screen, and any other type or a non-OK response ends with
 * GENERAL_ERROR.
 */
package at.lanrotia.mobsig.library.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import at.lanrotia.mobsig.library.R;
import at.lanrotia.mobsig.library.ResultCode;
import at.lanrotia.mobsig.library.dataClasses.TANData;
import at.lanrotia.mobsig.library.dataClasses.TANResponse;
import at.lanrotia.mobsig.library.preferences.PreferenceData;
import at.lanrotia.mobsig.library.task.GetEidTanTask;
import at.lanrotia.mobsig.library.task.GetEidTanTaskCallback;
import at.lanrotia.mobsig.library.util.FragmentUtil;
import at.lanrotia.mobsig.library.util.ThemeUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EIDGetTanTaskFragment extends DefaultFragment implements GetEidTanTaskCallback {
	
	private static final Logger LOGGER = LoggerFactory.getLogger(EIDGetTanTaskFragment.class);		
	
	/**
	 * Both are set by EIDGetStatusFragment before this fragment replaces it, and are sent with the
	 * request when the view is created.
	 */
	public String techId  = null;
	public boolean preRegistration = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {                                 
    	LOGGER.info("onCreateView");
    	View rootView=null;

		title = getActivity().getString(R.string.waiting_head);

		if (ThemeUtil.isOegv(context)) {
    		rootView = inflater.inflate(R.layout.fragment_oegv_waiting, container, false);
            fragmentActivity.disableBackIcon();
    	}
    	else {
    		 rootView = inflater.inflate(R.layout.fragment_lanrotia_waiting, container, false);
    	}
        
        TextView txtWaitingText = (TextView) rootView.findViewById(R.id.waiting_text);
        if (txtWaitingText != null) {
        	txtWaitingText.setText(R.string.get_eid_status);
        }
        
        String token = PreferenceData.getAppToken(context);
        
        new GetEidTanTask(this.fragmentActivity.server, this.fragmentActivity.getApiKey(), context, this, this.techId, token, this.preRegistration).execute();      
        return rootView;
    }

	@Override
	public void eidTanReceived(TANResponse response) {
		
		LOGGER.debug("eidTanReceived with status " + response.getStatus() + "/" + response.getServerResponseCode());
		
		if (!response.isStatusOk()) {
			this.fragmentActivity.handleError(ResultCode.GENERAL_ERROR);
			return;
		}				
		else if (response.getTanData().isEmpty()) {
			LOGGER.debug("tanList empty, new TAN required");			
			EIDGetStatusFragment.doVorregNoTan(this.fragmentActivity, null);
		}		
		else {									
			// Only the first TAN entry is used, and any further entries are ignored.
			TANData tanData = response.getTanData().get(0);
			if (tanData.getAuthCodeType() == 0 || tanData.getAuthCodeType() == 5) {
				LOGGER.debug("start show tan view - 0/5");
				EIDRegTanFragment fragTAN = new EIDRegTanFragment();
				// The session id and TAN entry are passed through init, while the fingerprint
				// screen below receives them through public fields.
				fragTAN.init(response.sessionId, tanData);
				FragmentUtil.replaceFragment(fragmentActivity, fragTAN);
			}
			else if (tanData.getAuthCodeType() == 2) {
				LOGGER.debug("request fingerprint");
				EIDRegFingerprintFragment fragFingerprint = new EIDRegFingerprintFragment();
				fragFingerprint.sessionId = response.sessionId;
				fragFingerprint.tanData = tanData;
				FragmentUtil.replaceFragment(fragmentActivity, fragFingerprint);
			}
			else {
				this.fragmentActivity.handleError(ResultCode.GENERAL_ERROR);
			}
		}
	}
}
