/*
 * Shows a notice screen that hides the activity's menu button while it is in the foreground and
 * swallows the back key. The only way on is the next button. That button records acceptance in the
 * preferences, restores the menu button and hands over to the start fragment.
 */
package at.lanrotia.tanapp.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import at.lanrotia.mobsig.library.fragments.DefaultFragment;
import at.lanrotia.mobsig.library.preferences.PreferenceData;
import at.lanrotia.tanapp.MainActivity;
import at.lanrotia.tanapp.R;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RootKitDetected extends DefaultFragment {

    // logger
    private static final Logger LOGGER = LoggerFactory.getLogger(RootKitDetected.class);

    /**
     * Assigned in onCreateView. The click handler and lifecycle methods check for null, so they do
     * nothing if they run before the view was created.
     */
    private MainActivity parent = null;

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
                             final Bundle savedInstanceState) {
        LOGGER.info("onCreateView");

        title = getActivity().getString(R.string.root_kit_title);
        final View view = inflater.inflate(R.layout.fragment_rootkit, container, false);

        // hide back button
        parent = (MainActivity) fragmentActivity;
        parent.showMenuButton(false);

        Button nextButton = (Button) view.findViewById(R.id.buttonNext);
        nextButton.setOnClickListener(this::onCLick);

        return view;
    }

    public void onCLick(View v) {
        // set this dialog as accepted
        PreferenceData.setRootKitDetectionAccepted(context);

        // show main view
        if (parent != null) {
            // Restores the menu button hidden in onCreateView before leaving this screen.
            parent.showMenuButton(true);
            parent.goToStartFragment();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // onResume and onPause work as a pair, so the menu button stays hidden only while this
        // fragment is in the foreground.
        if (parent != null) {
            // hide back button
            parent.showMenuButton(false);
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        if (parent != null) {
            // show back button
            parent.showMenuButton(true);
        }
    }

    /**
     * Always returning true means a back press never leaves this screen, so the next button is the
     * only exit.
     */
    @Override
    public boolean onBackPressed() {
        // absorb backbutton click
        return true;
    }

}
