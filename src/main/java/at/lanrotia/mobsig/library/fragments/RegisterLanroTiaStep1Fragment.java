/*
 * Entry screen of the registration flow. It hides the back icon, resets the server preference to
 * automatic and offers two paths: the QR path leads to RegisterLanroTiaStep2Fragment and the no-QR
 * path leads into the info screens. Both choices replace this fragment through FragmentUtil, so no
 * state is kept here between taps.
 */
package at.lanrotia.mobsig.library.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import at.lanrotia.mobsig.library.R;
import at.lanrotia.mobsig.library.ResultCode;
import at.lanrotia.mobsig.library.preferences.PreferenceData;
import at.lanrotia.mobsig.library.util.FragmentUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RegisterLanroTiaStep1Fragment extends DefaultFragment {

    private static final Logger LOGGER = LoggerFactory.getLogger(RegisterLanroTiaStep1Fragment.class);

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LOGGER.info("onCreateView");

        title = fragmentActivity.getString(R.string.a_trust_signatur_app);

        //inflate view
        View rootView = inflater.inflate(R.layout.fragment_lanrotia_new_register_1, container, false);
        if (rootView ==null) {
            LOGGER.error("rootView is null????");
            fragmentActivity.handleError(ResultCode.GENERAL_ERROR);
            return null;
        }

        // The back icon is disabled on this entry step; RegisterLanroTiaStep2Fragment does the
        // same.
        fragmentActivity.disableBackIcon();

        // The value is written each time the view is created, so any server choice made earlier is
        // replaced whenever this step is shown again.
        PreferenceData.setServer(fragmentActivity, "automatic");

        // A missing QR button or no-QR button in the layout just leaves that path unwired.
        LinearLayout buttonQR = rootView.findViewById(R.id.buttonQR);
        if (buttonQR != null) {
            buttonQR.setOnClickListener(v -> {
                FragmentUtil.replaceFragment(fragmentActivity, RegisterLanroTiaStep2Fragment.class);
            });
        }

        LinearLayout  noQR = rootView.findViewById(R.id.buttonNoQr);
        if (noQR !=null) {
            noQR.setOnClickListener(v -> {

                // Without a QR code the user is sent through the info screens, starting at
                // RegisterLanroTiaInfo1Fragment.
                FragmentUtil.replaceFragment(fragmentActivity, RegisterLanroTiaInfo1Fragment.class);
            });
        }

        return rootView;
    }

}
