/*
 * Final screen after a second-factor change. It shows whether biometric and device-PIN protection
 * are active, read from the preference values ChangeSigAuth4Fragment saved on success, and its
 * button returns to settings.
 */
package at.lanrotia.mobsig.library.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import at.lanrotia.mobsig.library.R;
import at.lanrotia.mobsig.library.ResultCode;
import at.lanrotia.mobsig.library.preferences.PreferenceData;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ChangeSigAuthFinFragment extends DefaultFragment {
    private static final Logger LOGGER = LoggerFactory.getLogger(ChangeSigAuthFinFragment.class);


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LOGGER.info("onCreateView");
        // Sets the shared static title, which DefaultFragment.onResume then applies to the
        // activity.
        title = fragmentActivity.getString(R.string.a_trust_signatur_app);
        View rootView = inflater.inflate(R.layout.fragment_lanrotia_sig_auth_fin, container, false);

        if (rootView == null) {
            LOGGER.error("rootView is null????");
            fragmentActivity.handleError(ResultCode.GENERAL_ERROR);
            return null;
        } else {
            // The button stays a local variable, since nothing else in the fragment needs it after
            // wiring the listener.
            Button buttonNext = rootView.findViewById(R.id.buttonNext);
            if (buttonNext != null)
                buttonNext.setOnClickListener(this::onClickStart);

            TextView tvBiometricValue = rootView.findViewById(R.id.tvBiometricValue);
            if (tvBiometricValue != null) {
                // The values are read at view creation, so they show what was saved just before
                // this fragment replaced the previous one. True shows the "active" text in
                // OkColor; false shows "inactive" in NOkColor.
                if (PreferenceData.getSecondFactorSigningKeyBiometric(context)) {
                    tvBiometricValue.setText(R.string.lanrotia_active);
                    tvBiometricValue.setTextColor(ContextCompat.getColor(context, R.color.OkColor));
                } else {
                    tvBiometricValue.setText(R.string.lanrotia_inactive);
                    tvBiometricValue.setTextColor(ContextCompat.getColor(context, R.color.NOkColor));
                }
            }

            TextView tvDevicePinValue = rootView.findViewById(R.id.tvDevicePinValue);
            if (tvDevicePinValue != null) {
                // The same active/inactive rule applies to the device-PIN flag.
                if (PreferenceData.getSecondFactorSigningKeyDevicePin(context)) {
                    tvDevicePinValue.setText(R.string.lanrotia_active);
                    tvDevicePinValue.setTextColor(ContextCompat.getColor(context, R.color.OkColor));
                } else {
                    tvDevicePinValue.setText(R.string.lanrotia_inactive);
                    tvDevicePinValue.setTextColor(ContextCompat.getColor(context, R.color.NOkColor));
                }
            }
        }
        return rootView;
    }


    private void onClickStart(View view) {
        // Leaves the change flow for the activity's settings screen.
        fragmentActivity.goToSettings();
    }

}
