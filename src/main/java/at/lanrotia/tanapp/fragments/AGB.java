/*
 * Shows the terms as a local HTML asset in a WebView with JavaScript off and waits for the user to
 * accept them. While the screen is resumed the host's menu button is hidden, and it is shown again
 * on pause and after acceptance. Accepting records the acceptance in preferences and sends the
 * host to its start fragment.
 */
package at.lanrotia.tanapp.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;

import at.lanrotia.mobsig.library.fragments.DefaultFragment;
import at.lanrotia.mobsig.library.preferences.PreferenceData;
import at.lanrotia.tanapp.MainActivity;
import at.lanrotia.tanapp.R;
import at.lanrotia.tanapp.helper.AssetsHelper;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * AGB fragment
 * <p>
 * show AGBs and prompt the user to accept
 */
public class AGB extends DefaultFragment {

    private static final Logger LOGGER = LoggerFactory.getLogger(AGB.class);
    private MainActivity parent = null;

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        LOGGER.info("onCreateView");
        title = getActivity().getString(R.string.agb_head);
        View rootView = inflater.inflate(R.layout.fragment_agb, container, false);

        WebView agb = (WebView) rootView.findViewById(R.id.agb_text);
        agb.getSettings().setJavaScriptEnabled(false);
        agb.getSettings().setBuiltInZoomControls(false);
        // enable DOM storage of WebView
        agb.getSettings().setDomStorageEnabled(true);
        String data = AssetsHelper.load(context, "license_lanrotia_agb.html");
        // The page comes from the asset string, not the network; the loopback base URL only gives
        // the document an origin for relative references and DOM storage.
        agb.loadDataWithBaseURL("https://127.0.0.1", data, "text/html", "UTF-8", "");
        // Assumes the host is MainActivity; any other host makes this cast throw.
        parent = (MainActivity) fragmentActivity;
        parent.showMenuButton(false);

        Button acceptAgbsButton = (Button) rootView.findViewById(R.id.button_accept_agb);
        acceptAgbsButton.setOnClickListener(this::onCLick);
        return rootView;
    }

    /**
     * Listener for ok button
     *
     * @param view view with click
     */
    public void onCLick(View view) {
        // Acceptance is stored before any navigation, so it is kept even if parent is null.
        PreferenceData.setAgbAccepted(context);
        if (parent != null) {
            parent.showMenuButton(true);
            parent.goToStartFragment();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (parent != null) {
            // Hidden again on every resume, because onPause restores it whenever the fragment
            // leaves the foreground.
            parent.showMenuButton(false);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (parent != null) {
            parent.showMenuButton(true);
        }
    }

    @Override
    public boolean onBackPressed() {
        // Returns true for every back press, so the accept button stays the only shown way forward
        // from this screen.
        return true;
    }
}
