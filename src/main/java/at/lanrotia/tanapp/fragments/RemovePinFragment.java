/*
 * Removes the app PIN in the success hook. The hook first reads the saved AES key, because the
 * user secret is deleted next. It then marks the PIN as unset in both the stored data and the user
 * preferences. Finally it writes the key back with a false flag argument. Only if that write
 * succeeds does the hook return to the start fragment. Otherwise it shows the same error dialog as
 * the failure hook.
 */
package at.lanrotia.tanapp.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import at.lanrotia.mobsig.library.preferences.AppData;
import at.lanrotia.mobsig.library.preferences.PreferenceData;
import at.lanrotia.mobsig.library.preferences.UserPreferences;
import at.lanrotia.mobsig.library.util.NotifyUser;
import at.lanrotia.tanapp.R;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Remove PIN fragment
 */
public class RemovePinFragment extends AbstractAuthentication {

    // logger
    private static final Logger LOGGER = LoggerFactory.getLogger(RemovePinFragment.class);

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
                             final Bundle savedInstanceState) {
        final View view = super.onCreateView(inflater, container, savedInstanceState);
        LOGGER.info("onCreateView");

        return view;
    }

    /**
     * Order matters here: the encrypted key is read before deleteUserSecret runs so that it still
     * exists to be written back at the end.
     */
    @Override
    void onSuccess() {
        // save key for later restoring
        final String encryptedKey = PreferenceData.getAeskeySave(getContext());

        // delete user secret
        AppData.getInstance().deleteUserSecret();

        // set pin not set
        PreferenceData.setPinSet(getContext(), false);

        // and in preferences
        UserPreferences.setAppPinNeeded(getContext(), false);

        // reset AESKey
        if (PreferenceData.setAeskeySave(getContext(), encryptedKey, false)) {
            // go to main screen
            parent.goToStartFragment();
        } else {
            // At this point the PIN is already marked as unset, yet the user sees the generic PIN
            // error. The value 1 is never read by onFailure.
            onFailure(1);
        }
    }

    @Override
    void onFailure(final int counter) {
        // The counter argument is ignored, so every failure shows the same title and message.
        String title = getString(R.string.enter_pin_error_title);
        String message = getString(R.string.enter_pin_error_message);
        NotifyUser.notify(getActivity(), title, message);
    }
}
