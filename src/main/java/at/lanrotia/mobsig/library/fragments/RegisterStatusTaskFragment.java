/*
 * Waiting screen that asks the server for the registration status and then routes to the next
 * screen. onCreateView picks a themed layout, shows a loading text and starts a RegStatusTask with
 * the activity's server and API key, with this fragment as its callback. regStatusFinished then
 * maps the status to the EID status screen, a QR or TAN step, the TAN request screen, or an expiry
 * error.
 */
package at.lanrotia.mobsig.library.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import at.lanrotia.mobsig.library.R;
import at.lanrotia.mobsig.library.ResultCode;
import at.lanrotia.mobsig.library.dataClasses.RegStatusData;
import at.lanrotia.mobsig.library.dataClasses.RegistrationResponse;
import at.lanrotia.mobsig.library.task.RegStatusTask;
import at.lanrotia.mobsig.library.task.RegStatusTaskCallback;
import at.lanrotia.mobsig.library.util.FragmentUtil;
import at.lanrotia.mobsig.library.util.ThemeUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RegisterStatusTaskFragment extends DefaultFragment implements RegStatusTaskCallback {

    private static final Logger LOGGER = LoggerFactory.getLogger(RegisterStatusTaskFragment.class);

    private View rootView = null;
    /**
     * Handed to RegistrationStep3TanFragment together with showError when the status is still in
     * activation. Both public fields must be set before the status arrives to have any effect.
     */
    public RegistrationResponse lastResponse = null;
    public boolean noErrorAndBackToQr = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        LOGGER.info("onCreateView");

        title = getActivity().getString(R.string.waiting_head);
        // rootView is reset because each view creation inflates anew and starts a fresh status
        // request.
        rootView = null;
        if (ThemeUtil.isOegv(context)) {
            rootView = inflater.inflate(R.layout.fragment_oegv_waiting, container, false);
            // Only the Oegv layout hides the back icon.
            fragmentActivity.disableBackIcon();
        } else {
            rootView = inflater.inflate(R.layout.fragment_lanrotia_waiting, container, false);
        }

        TextView labelText = rootView.findViewById(R.id.waiting_text);
        if (labelText != null)
            labelText.setText(R.string.waiting_loading_data);

        // A new task starts every time the view is created, so recreating the view sends another
        // request.
        new RegStatusTask(fragmentActivity.server, fragmentActivity.getApiKey(), context, this).execute();

        return rootView;
    }

    @Override
    public void regStatusFinished(RegStatusData data) {
        // A failed status reports error 1 and stops here, so the branches below
        // only run on valid data.
        if (!data.isOK()) {
            fragmentActivity.handleError(ResultCode.GENERAL_ERROR);
            return;
        }

        if (data.isEidReg()) {
            FragmentUtil.replaceFragment(fragmentActivity, EIDGetStatusFragment.class);        //switch to EID ServerRegisterStatus
        } else if (data.isInActivation()) {
            // With noErrorAndBackToQr true the user goes back to the QR scan step without an
            // error. With it false, the TAN step opens with showError set and the last response
            // attached.
            if (noErrorAndBackToQr) {
                RegisterStep2Fragment fragment = new RegisterStep2Fragment();
                FragmentUtil.replaceFragment(fragmentActivity, fragment); //scan qr register
            } else {

                RegistrationStep3TanFragment fragment = new RegistrationStep3TanFragment();
                fragment.showError = true;
                fragment.response = lastResponse;
                FragmentUtil.replaceFragment(fragmentActivity, fragment);
            }
        } else if (data.isFinishedApp() || data.isInActivation()) {
            RequestTanFragment fragment = new RequestTanFragment();
            fragment.activation = true;
            FragmentUtil.replaceFragment(fragmentActivity, fragment);     //switch to RequestTanFragment
        } else { //means its expired
            fragmentActivity.handleError(ResultCode.ACTIVATION_CODE_EXPIRED);
            LOGGER.debug("Activation code expired");
        }
    }
}
