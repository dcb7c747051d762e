/*
 * Shows a waiting screen while GetEidStatusTask fetches the eID registration status for qrCodeData
 * and the stored app token, then routes on the returned eidStatus. eidStatusReceived maps each
 * known status to the next fragment, a message screen or a final result code. A null response, a
 * non-OK status or an unknown eidStatus ends with GENERAL_ERROR. The static doVorregNoTan is
 * shared with EIDGetTanTaskFragment, which calls it when no TAN is available.
 */
package at.lanrotia.mobsig.library.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import at.lanrotia.mobsig.library.R;
import at.lanrotia.mobsig.library.ResultCode;
import at.lanrotia.mobsig.library.activity.BaseAppCompatActivity;
import at.lanrotia.mobsig.library.constants.Status;
import at.lanrotia.mobsig.library.dataClasses.EidStatusData;
import at.lanrotia.mobsig.library.dataClasses.EidStatusResponse;
import at.lanrotia.mobsig.library.preferences.PreferenceData;
import at.lanrotia.mobsig.library.task.GetEidStatusTask;
import at.lanrotia.mobsig.library.task.GetEidStatusTaskCallback;
import at.lanrotia.mobsig.library.util.FragmentUtil;
import at.lanrotia.mobsig.library.util.ThemeUtil;

import java.text.SimpleDateFormat;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EIDGetStatusFragment extends DefaultFragment implements GetEidStatusTaskCallback {
	
	private static final Logger LOGGER = LoggerFactory.getLogger(EIDGetStatusFragment.class);		
	
	/**
	 * Set by the creator before the view is built, and passed unchanged to GetEidStatusTask.
	 */
	public String qrCodeData = null;
	
	
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {                                 
    	LOGGER.info("onCreateView");
    	View rootView=null;

	// getActivity can be null here, so the title is set only when it is not. The rest of the
	// method uses fragmentActivity.
	Activity activity = getActivity();
	if(activity != null){
	    this.title = activity.getString(R.string.waiting_head);
	}

        // Only the Oegv layout disables the back icon. The other layout leaves it as it is.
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
        
        // The request starts each time the view is created, so rebuilding the view sends another
        // status request.
        new GetEidStatusTask(this.fragmentActivity.server, this.fragmentActivity.getApiKey(), context, this, this.qrCodeData, token).execute();      
        return rootView;
    }

	@Override
	public void eidStatusReceived(EidStatusResponse eidStatusResponse) {
		
		if (eidStatusResponse == null) {
			LOGGER.error("eidStatusReceived eidStatusResponse is null");
			this.fragmentActivity.handleError(ResultCode.GENERAL_ERROR, false);	
			return;
		}		

		Status resultStatus = eidStatusResponse.getStatus();
				
		LOGGER.debug("eidStatusReceived with status=" + resultStatus);

		// Status OK
		if (resultStatus == Status.OK) {
			LOGGER.debug("eidStatusReceived " + eidStatusResponse.eidStatus);
			
			EidStatusData statusData = eidStatusResponse.getStatusData();
	        
	        // An eidStatus without a case here, such as 12 or 13, falls through to default and
	        // ends with GENERAL_ERROR.
	        switch (eidStatusResponse.eidStatus) {
								
			// Cases 1 and 2 both go to EIDGetTanTaskFragment with techId. Only case 1 sets
			// preRegistration, which is passed on to GetEidTanTask.
			case 1:
				LOGGER.debug("Registration with preregistration -> get TAN");
				EIDGetTanTaskFragment fragPreRegTanTask = new EIDGetTanTaskFragment();
				fragPreRegTanTask.preRegistration = true;
				fragPreRegTanTask.techId = eidStatusResponse.techId;
				FragmentUtil.replaceFragment(this.fragmentActivity, fragPreRegTanTask);
				break;
			
			case 2:
				LOGGER.debug("eEidRegType.Registrierung_mit_EID -> TAN Abfragen");				
				EIDGetTanTaskFragment fragEIDGetTanTask = new EIDGetTanTaskFragment();
				fragEIDGetTanTask.techId = eidStatusResponse.techId;
				FragmentUtil.replaceFragment(this.fragmentActivity, fragEIDGetTanTask);
				break;
				
			case 3:
				doRegEidStep1(statusData);
				break;
				
			case 4:
			    // Shows a fixed literal text, not a string resource.
			    EIDMessageFragment.showMessage(this.fragmentActivity, "eEidRegType.Registrierung_mit_SMS_TAN -> Bitte im Web beenden");
				break;
	
			case 5:
				// Marks the app activated and clears the eID flag and the registration mode before
				// updating the activation state. The result code then depends on isSL1Activity.
				PreferenceData.setActivated(context, true);
		    	PreferenceData.setEidFlag(context, false);
		    	this.fragmentActivity.eidRegMode = false;
				this.fragmentActivity.updateActivationState();
				if (this.fragmentActivity.isSL1Activity) {
					this.fragmentActivity.handleError(ResultCode.OK_UPGRADED_TO_EID);
				} else {
					this.fragmentActivity.handleError(ResultCode.OK);
				}
				break;
				
			// Statuses 6 and 7 show the same message.
			case 6:
				EIDMessageFragment.showMessage(this.fragmentActivity, this.fragmentActivity.getString(R.string.eid_reg_post));
				break;
				
			case 7:
				EIDMessageFragment.showMessage(this.fragmentActivity, this.fragmentActivity.getString(R.string.eid_reg_post));
				break;
				
			case 8:
				this.fragmentActivity.handleError(ResultCode.GENERAL_ERROR);
				break;
					
			case 9:
		        RequestTanFragment frgReq = new RequestTanFragment();
		        // Opens TAN request in fingerprint activation mode.
		        frgReq.eidFingerprint = true;
		        frgReq.activation = true;
		        FragmentUtil.replaceFragment(this.fragmentActivity, frgReq);
				break;
				
			case 10:
				doVorregNoTan(this.fragmentActivity, statusData);
				break;
				
			case 11:
				FinishActivationFragment finishFragment = new FinishActivationFragment();
				// Only the polling id is passed to FinishActivationFragment.
				finishFragment.PollingId = eidStatusResponse.pollingId;
				FragmentUtil.replaceFragment(this.fragmentActivity, finishFragment);
				break;
				
		    case 14:
		    	// Re-reads the status data, which is the same object fetched above. Without it the
		    	// contract screen cannot be shown, so the flow ends with GENERAL_ERROR.
		    	statusData = eidStatusResponse.getStatusData();
		    	if (statusData != null) {
			    	EIDContractFragment frgContract = new EIDContractFragment();
			    	frgContract.eidStatusData = statusData;
			    	FragmentUtil.replaceFragment(fragmentActivity, frgContract);
		    	}
		    	else { 
		    		LOGGER.error("handleEidStatus CONTRACT_REQUIRED but no statusdata, return GENERAL_ERROR");
		       	 	this.fragmentActivity.handleError(ResultCode.GENERAL_ERROR);
		    	}
				break;
				
			default:
		       	LOGGER.error("handleEidStatus received undefined status, return GENERAL_ERROR");
		       	 this.fragmentActivity.handleError(ResultCode.GENERAL_ERROR);
				break;		        
	        }
		}
		else {
			this.fragmentActivity.handleError(ResultCode.GENERAL_ERROR);
		}
	}
	
	/**
	 * Builds a "finished" message for the active theme. When a valid-until date exists, it is
	 * formatted as two-digit day, two-digit month and four-digit year, separated by dots, and
	 * passed through String.format into the resource text. Otherwise the no-date text is used.
	 */
	private void doRegEidStep1(EidStatusData eidData) {
		String message;
		String caption;
		String button;
		if (eidData != null && eidData.hasValidUntil()) {
			if (ThemeUtil.isOegv(context)) {
				message = fragmentActivity.getString(R.string.oegv_prozess_finished_body);
			}
			else {
				message = fragmentActivity.getString(R.string.lanrotia_prozess_finished_body);
			}
			SimpleDateFormat fmt = new SimpleDateFormat("dd.MM.yyyy");
			message = String.format(message, fmt.format(eidData.getValidUntil()));
		}
		else {
			if (ThemeUtil.isOegv(context)) {
				message = fragmentActivity.getString(R.string.oegv_prozess_finished_body_nodate);
			}
			else {
				message = fragmentActivity.getString(R.string.lanrotia_prozess_finished_body_nodate);
			}
		}
		
		
		if (ThemeUtil.isOegv(context)) {
			caption = fragmentActivity.getString(R.string.oegv_prozess_finished);
			button = fragmentActivity.getString(R.string.oegv_button_close);
		}
		else {
			caption = fragmentActivity.getString(R.string.lanrotia_prozess_finished);
			button = fragmentActivity.getString(R.string.lanrotia_button_close);
		}
		// Message id -2 and a null second button, so only the close button is shown.
		EIDMessageFragment.showMessage(fragmentActivity, 
				-2, caption, message, 
				null , button);
	}	


	
	/**
	 * Static so that EIDGetTanTaskFragment can call it with a null eidData. The theme is checked
	 * through the activity's application context. A non-Oegv theme shows a message with id -1. An
	 * Oegv theme with helpTextId 1 shows a message with id -3. Any other Oegv case opens
	 * EIDRegNoTanFragment, which is told to query the status again afterwards.
	 */
	public static void doVorregNoTan(BaseAppCompatActivity activity, EidStatusData eidData) {
		if (!ThemeUtil.isOegv(activity.getApplicationContext())) {
			String caption = activity.getString(R.string.lanrotia_eid_vorreg_finished);
			String message;
			String button = activity.getString(R.string.lanrotia_eid_contine_at_authority);
			// A null eidData or one without a date gives the no-date message text.
			if (eidData != null && eidData.hasValidUntil()) {
				SimpleDateFormat fmt = new SimpleDateFormat("dd.MM.yyyy");
				message = activity.getString(R.string.lanrotia_eid_vorreg_finished_body);
				message = String.format(message, fmt.format(eidData.getValidUntil()));
			}
			else {
				message = activity.getString(R.string.lanrotia_eid_vorreg_finished_body_nodate);
			}
			EIDMessageFragment.showMessage(activity, -1, caption, message, 
					null, button);
		}
                else if(1==activity.helpTextId)
                {
			String caption = activity.getString(R.string.oegv_eid_vorreg_finished);
			String message;
			String button = activity.getString(R.string.oegv_button_close);
			if (eidData != null && eidData.hasValidUntil()) {
				SimpleDateFormat fmt = new SimpleDateFormat("dd.MM.yyyy");
				message = activity.getString(R.string.oegv_eid_vorreg_finished_body);
				message = String.format(message, fmt.format(eidData.getValidUntil()));
			}
			else {
				message = activity.getString(R.string.oegv_eid_vorreg_finished_body_nodate);
			}
			EIDMessageFragment.showMessage(activity, -3, caption, message, 
					null, button);
		}
		else {
			EIDRegNoTanFragment f = new EIDRegNoTanFragment();
			f.nextGetEidStatus = true;
			FragmentUtil.replaceFragment(activity, f);
		}
	}	
}
