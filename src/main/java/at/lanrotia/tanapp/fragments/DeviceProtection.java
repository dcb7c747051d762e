/*
 * Lets the user choose how the app is protected: by a device screen lock set up in the system's
 * new-password screen, or by an app PIN set up in SetPinInitial. Each choice hands off to another
 * screen. firstRun makes the first onResume only record that the screen has been shown; any later
 * resume, such as coming back from either choice, sends the user to the start fragment.
 */
package at.lanrotia.tanapp.fragments;

import android.app.admin.DevicePolicyManager;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import at.lanrotia.mobsig.library.fragments.DefaultFragment;
import at.lanrotia.mobsig.library.preferences.UserPreferences;
import at.lanrotia.tanapp.R;
import at.lanrotia.tanapp.helper.FragmentUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DeviceProtection extends DefaultFragment {
    private static final Logger LOGGER = LoggerFactory.getLogger(DeviceProtection.class);

    /**
     * True only until the first onResume finishes; every later resume navigates away.
     */
    private boolean firstRun = true;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LOGGER.info("onCreateView");
        title = getActivity().getString(R.string.device_protection_title);

        View view = inflater.inflate(R.layout.fragment_device_protection, container, false);

        Button enableDeviceProtectionButton = (Button) view.findViewById(R.id.button_device_pin);
        enableDeviceProtectionButton.setOnClickListener(enableDeviceProtection());

        Button enableAppProtectionButton = (Button) view.findViewById(R.id.button_app_pin);
        enableAppProtectionButton.setOnClickListener(enableAppProtection());

        // Logs the stored app-PIN flag as the screen opens.
        LOGGER.debug("onCreateView - App PIN needed: " + UserPreferences.isAppPinNeeded(getContext()));

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        // The first resume only clears firstRun; from the second resume on, the start fragment is
        // shown.
        if (!firstRun)
            fragmentActivity.goToStartFragment();

        firstRun = false;
    }

    private View.OnClickListener enableDeviceProtection() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The flag is cleared before the system screen opens, so it is already false when
                // the user returns.
                UserPreferences.setAppPinNeeded(getContext(), false);

                Intent intent = new Intent(DevicePolicyManager.ACTION_SET_NEW_PASSWORD);
                // When the user returns from this system activity, onResume moves on to the start
                // fragment.
                startActivity(intent);
            }
        };
    }

    private View.OnClickListener enableAppProtection() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens PIN setup with a back stack entry; setting the PIN marks it as required.
                SetPinInitial fragment = new SetPinInitial();
                FragmentUtil.switchFragmentWithBack(getActivity(), fragment);
            }
        };
    }
}
