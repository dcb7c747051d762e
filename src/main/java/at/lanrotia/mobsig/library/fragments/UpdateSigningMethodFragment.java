/*
 * Shows a waiting screen while asking the server to change the signing method, then moves on to
 * LoadSignerDataFragment whatever the result. The request starts in onCreateView, so each time the
 * view is created a new ChangeSigningMethodTask is launched, with this fragment as its listener.
 * receivedChangeSigningMethodResponse ends the wait by replacing the fragment.
 */
package at.lanrotia.mobsig.library.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import at.lanrotia.mobsig.library.R;
import at.lanrotia.mobsig.library.constants.Status;
import at.lanrotia.mobsig.library.preferences.PreferenceData;
import at.lanrotia.mobsig.library.task.ChangeSigningMethodTask;
import at.lanrotia.mobsig.library.task.ChangeSigningMethodTaskListener;
import at.lanrotia.mobsig.library.util.FragmentUtil;
import at.lanrotia.mobsig.library.util.SignerData;
import at.lanrotia.mobsig.library.util.ThemeUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UpdateSigningMethodFragment extends DefaultFragment implements ChangeSigningMethodTaskListener{
    private static final Logger LOGGER = LoggerFactory.getLogger(UpdateSigningMethodFragment.class);

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LOGGER.info("onCreateView");

        title = getActivity().getString(R.string.waiting_head);

        View rootView;
        // Only the layout depends on the theme. Both layouts are read through the same
        // waiting_text id.
        if (ThemeUtil.isOegv(context)) {
            rootView = inflater.inflate(R.layout.fragment_oegv_waiting, container, false);
        } else {
            rootView = inflater.inflate(R.layout.fragment_lanrotia_waiting, container, false);
        }

        TextView waitingText = rootView.findViewById(R.id.waiting_text);
        if(waitingText != null) {
            waitingText.setText(R.string.waiting_get_tan);
        }

        // Signer data is cleared before the request and loaded again once the server has answered.
        SignerData.clear(context);
        // The server comes from stored preferences and the API key from the hosting activity. The
        // task also gets the fixed value 2, the same value Upgrade1Fragment passes.
        String server = PreferenceData.getServer(context);
        String apiKey = fragmentActivity.getApiKey();
        new ChangeSigningMethodTask(server, apiKey, context, this, 2).execute();


        return rootView;
    }

    @Override
    public void receivedChangeSigningMethodResponse(Status status, int signingMethod) {
        // The signingMethod argument is not read. Both branches lead to the same fragment, and
        // status only decides whether an error is logged.
        LOGGER.debug("update signing method= " + status);
        if(Status.OK == status) {
            FragmentUtil.replaceFragment(fragmentActivity, LoadSignerDataFragment.class);
        } else {
            // On failure the error is logged and the signer data is loaded again, so the user
            // leaves the waiting screen.
            LOGGER.error("update signing method failed");
            FragmentUtil.replaceFragment(fragmentActivity, LoadSignerDataFragment.class);
        }
    }
}
