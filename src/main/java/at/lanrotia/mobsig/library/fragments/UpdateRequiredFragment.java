/*
 * Shows a screen telling the user that an update is required, and sends them to the app's store
 * listing. The hosting activity's menu button is hidden while this screen is visible and shown
 * again when it pauses. onBackPressed answers true on every call.
 */
package at.lanrotia.mobsig.library.fragments;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import at.lanrotia.mobsig.library.R;
import at.lanrotia.mobsig.library.activity.BaseAppCompatActivity;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UpdateRequiredFragment extends DefaultFragment {
    private static final Logger LOGGER = LoggerFactory.getLogger(UpdateRequiredFragment.class);
    /**
     * Captured in onCreateView. It is null before that, which is why onResume and onPause check
     * it.
     */
    private BaseAppCompatActivity parent = null;

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LOGGER.info("onCreateView");
        title = getActivity().getString(R.string.lanrotia_update_required_title);
        View rootView = inflater.inflate(R.layout.fragment_lanrotia_update_required, container, false);
        Button buttonNext = rootView.findViewById(R.id.buttonNext);

        parent = fragmentActivity;
        parent.showMenuButton(false);


        if (buttonNext != null) {
            buttonNext.setOnClickListener(this::openAppStore);
        }

        return rootView;
    }

    public void openAppStore(View v) {
        String appPackageName = fragmentActivity.getApplicationInfo().packageName;

        try {
            String url = "market://details?id=" + appPackageName;
            LOGGER.info("open " + url);
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } catch (ActivityNotFoundException anfe) {
            String url = "https://play.google.com/store/apps/details?id=" + appPackageName;
            LOGGER.info("open " + url);

            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            try {
                startActivity(intent);
            } catch (Exception e) {
                LOGGER.error("error start google play store");
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Hides the menu again on return, because onPause showed it.
        if(parent != null) {
            parent.showMenuButton(false);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if(parent != null) {
            parent.showMenuButton(true);
        }
    }

    /**
     * Returns a fixed literal rather than a name taken from the class.
     */
    public static String getName() {
        return "UpdateRequiredFragment";
    }

    @Override
    public boolean onBackPressed() {
        return true;
    }
}
