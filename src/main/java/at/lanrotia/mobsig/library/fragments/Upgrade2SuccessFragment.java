/*
 * Shows the final screen of the upgrade: the key-upgrade-needed flag is cleared as soon as the
 * view is created, and Next returns to the activity's start fragment.
 */
package at.lanrotia.mobsig.library.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import at.lanrotia.mobsig.library.R;
import at.lanrotia.mobsig.library.ResultCode;
import at.lanrotia.mobsig.library.preferences.PreferenceData;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Upgrade2SuccessFragment extends DefaultFragment {

    private static final Logger LOGGER = LoggerFactory.getLogger(Upgrade2SuccessFragment.class);

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        LOGGER.info("onCreateView");
        title = fragmentActivity.getString(R.string.a_trust_signatur_app);
        final View rootView = inflater.inflate(R.layout.fragment_lanrotia_upgrade2_success, container, false);
        if (rootView == null) {
            LOGGER.error("rootView is null????");
            fragmentActivity.handleError(ResultCode.GENERAL_ERROR);
            // On an inflate failure the flag below is not cleared, because the method returns
            // first.
            return null;
        }

        fragmentActivity.disableBackIcon();

        Button buttonNext = (Button) rootView.findViewById(R.id.buttonNext);
        if (buttonNext != null) {
            buttonNext.setOnClickListener(this::clickNext);
        }

        // Cleared during view creation, so the flag is already false even if the user never taps
        // Next.
        PreferenceData.setNeedKeyUpgrade(this.context, false);
        return rootView;
    }


    public void clickNext(View view) {
        // Leaves the upgrade flow through the activity's start fragment instead of returning to
        // earlier steps.
        fragmentActivity.goToStartFragment();
    }
}
