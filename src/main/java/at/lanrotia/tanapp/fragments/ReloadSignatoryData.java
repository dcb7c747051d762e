/*
 * Waiting screen that refreshes the stored signer data from the server. `onCreateView` clears the
 * statistics and starts a `GetSignerInfoTask` with the server and API key from preferences,
 * passing itself as listener. `signerInfoReceived` replaces the stored signer data only when the
 * status is OK and notifies the user either way. It then refreshes the activation state and
 * replaces this screen with Settings.
 */
package at.lanrotia.tanapp.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import at.lanrotia.mobsig.library.constants.Status;
import at.lanrotia.mobsig.library.dataClasses.SL2SignerInfoResponse;
import at.lanrotia.mobsig.library.dataClasses.StatisticsData;
import at.lanrotia.mobsig.library.fragments.DefaultFragment;
import at.lanrotia.mobsig.library.preferences.PreferenceData;
import at.lanrotia.mobsig.library.task.GetSignerInfoTask;
import at.lanrotia.mobsig.library.task.GetSignerInfoTaskListener;
import at.lanrotia.mobsig.library.util.FragmentUtil;
import at.lanrotia.mobsig.library.util.NotifyUser;
import at.lanrotia.mobsig.library.util.SignerData;
import at.lanrotia.tanapp.R;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ReloadSignatoryData extends DefaultFragment implements GetSignerInfoTaskListener {

    private final static Logger LOGGER = LoggerFactory.getLogger(ReloadSignatoryData.class);


    private View rootView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LOGGER.info("onCreateView");
        title = getActivity().getString(R.string.waiting_head);

        rootView =
                inflater.inflate(R.layout.fragment_lanrotia_waiting, container, false);

        TextView tv = (TextView) rootView.findViewById(R.id.waiting_text);
        if (tv != null)
            tv.setText(R.string.reloadSignatoryData_msg);


        // Statistics are cleared before the request, so they are gone whatever the outcome.
        StatisticsData.clear(context);

        String server = PreferenceData.getServer(context);
        String apikey = PreferenceData.getApiKey(context);
        // The task runs asynchronously; its answer arrives in `signerInfoReceived`.
        new GetSignerInfoTask(server,
                apikey,
                context,
                this).execute();

        return rootView;
    }

    @Override
    public void signerInfoReceived(SL2SignerInfoResponse response) {
        LOGGER.debug("Received signer info with status " + response.getStatus());
        try {
            String title;
            String message;
            if (response.getStatus() == Status.OK) {
                // Clearing happens only on OK, so a failed request leaves the previous signer data
                // in place; clearing before saving keeps no old entries beside the new ones.
                SignerData.clear(context);
                SignerData.saveSignatorData(context, response.getSignatorData());

                title = getString(R.string.reload_signatorydata_title);
                message = getString(R.string.reload_signatorydata_message_success);
            } else {
                title = getString(R.string.reload_signatorydata_title);
                message = getString(R.string.reload_signatorydata_message_error);
            }

            // The fragment may be detached by the time the server answers; then no notification is
            // shown.
            FragmentActivity activity = getActivity();
            if(activity != null)
                NotifyUser.notify(activity, title, message);

            // The activation state is refreshed from the newly saved data before Settings replaces
            // this screen.
            fragmentActivity.updateActivationState();

            FragmentUtil.replaceFragment(fragmentActivity, Settings.class);

        } catch (Exception e) {
            // Any exception, such as `getString` failing on a detached fragment, is logged and
            // dropped, so no notification or navigation happens.
            LOGGER.error("signerInfoReceived exception", e);
        }
    }



    @Override
    public boolean onBackPressed() {
        // Returns true on every back press while waiting for the answer.
        return true;
    }

}
