/*
 * Shows a waiting screen and starts one pre-registration request for a scanned QR code each time
 * its view is created. Before the fragment is shown, the caller sets qrIdentifier and, if needed,
 * qrCodeData, preRegistration and tanRequired. These go into PreRegisterTask along with values
 * from the activity. preRegistrationFinished handles the result: success records the e-ID flag and
 * moves to the status screen. Failures go to handleError, except a server message, which is shown
 * first and turned into a general error by confirm.
 */
package at.lanrotia.mobsig.library.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import at.lanrotia.mobsig.library.R;
import at.lanrotia.mobsig.library.ResultCode;
import at.lanrotia.mobsig.library.constants.Status;
import at.lanrotia.mobsig.library.dataClasses.PreRegistrationResponse;
import at.lanrotia.mobsig.library.preferences.PreferenceData;
import at.lanrotia.mobsig.library.task.PreRegisterTask;
import at.lanrotia.mobsig.library.task.PreRegisterTaskCallback;
import at.lanrotia.mobsig.library.used.ConfirmCallbackInterface;
import at.lanrotia.mobsig.library.util.FragmentUtil;
import at.lanrotia.mobsig.library.util.NotifyUser;
import at.lanrotia.mobsig.library.util.ThemeUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EIDRegisterTaskFragment extends DefaultFragment implements PreRegisterTaskCallback, ConfirmCallbackInterface
{
    private static final Logger LOGGER = LoggerFactory.getLogger(EIDRegisterTaskFragment.class);
    private View rootView;

    /**
     * Links the server-message dialog to the confirm callback below.
     */
    private static final int NOTIFICATION_ID_SERVER_MESSAGE = 2;

    public String qrIdentifier;
    public String qrCodeData;
    public boolean preRegistration;
    public boolean tanRequired;

    /**
     * Defaults are preRegistration true and tanRequired false, so unless the caller changes them,
     * qrCodeData is not forwarded.
     */
    public EIDRegisterTaskFragment() {

        rootView = null;
        qrIdentifier = null;
        qrCodeData = null;
        preRegistration = true;
        tanRequired = false;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LOGGER.info("onCreateView");

        title = getActivity().getString(R.string.waiting_head);

        rootView = null;

        if (ThemeUtil.isOegv(context)) {
            rootView = inflater.inflate(R.layout.fragment_oegv_waiting, container, false);
            fragmentActivity.disableBackIcon();
        }
        else {
            rootView = inflater.inflate(R.layout.fragment_lanrotia_waiting, container, false);
            fragmentActivity.disableBackIcon();
        }

        TextView tWaitingText = (TextView) rootView.findViewById(R.id.waiting_text);
        if (tWaitingText != null)
            tWaitingText.setText(R.string.waiting_register_qr);

        // The task reports back to this fragment through preRegistrationFinished.
        PreRegisterTask pTask = new PreRegisterTask(fragmentActivity.server, fragmentActivity.getApiKey(), context, this, qrIdentifier, fragmentActivity.deviceFriendlyName, fragmentActivity.hostAppId, preRegistration);
        pTask.execute();

        return rootView;
    }

    @Override
    public void preRegistrationFinished(PreRegistrationResponse pResponse)
    {
        LOGGER.debug("preRegistrationFinished with status=" + pResponse.getStatus().toString());

        if (pResponse.getStatus() == Status.OK) {
            // Records that an e-ID registration exists. qrCodeData is forwarded only when
            // tanRequired is set, so with the default false the status fragment gets none.
            PreferenceData.setEidFlag(context, true);

            EIDGetStatusFragment eidFragment = new EIDGetStatusFragment();
            if (tanRequired)
                eidFragment.qrCodeData = qrCodeData;
            FragmentUtil.replaceFragment(fragmentActivity, eidFragment);

        } else if (pResponse.getStatus() == Status.NETWORK_ERROR) {
            fragmentActivity.handleError(ResultCode.NO_NETWORK);

        } else if (pResponse.getStatus() == Status.ERROR_WITH_USER_MESSAGE) {
            // No error is raised here; confirming the dialog does that in confirm.
            NotifyUser.notifyError(fragmentActivity, pResponse.getErrorMessage(), this, NOTIFICATION_ID_SERVER_MESSAGE);

        } else if (pResponse.getStatus() == Status.FAILURE) {
            // FAILURE and any unlisted status end the same way.
            fragmentActivity.handleError(ResultCode.GENERAL_ERROR);

        } else {
            fragmentActivity.handleError(ResultCode.GENERAL_ERROR);
        }
    }

    @Override
    public void confirm(int notificationId)
    {
        // Both branches end in a general error; only the log differs for an unexpected id.
        if (notificationId == NOTIFICATION_ID_SERVER_MESSAGE) {
            LOGGER.error("Handle NOTIFICATION_ID_SERVER_MESSAGE ok pressed");
            fragmentActivity.handleError(ResultCode.GENERAL_ERROR);

        } else {
            LOGGER.error("Unknown notificationId");
            fragmentActivity.handleError(ResultCode.GENERAL_ERROR);
        }
    }
}
