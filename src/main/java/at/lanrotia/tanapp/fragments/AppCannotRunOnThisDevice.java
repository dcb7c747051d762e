/*
 * Dead-end screen telling the user the app cannot run on this device. It shows an HTML-formatted
 * string resource, hides the host's menu button while resumed and restores it on pause, and
 * returns true for every back press.
 */
package at.lanrotia.tanapp.fragments;

import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import at.lanrotia.mobsig.library.fragments.DefaultFragment;
import at.lanrotia.tanapp.MainActivity;
import at.lanrotia.tanapp.R;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * app cannot run on this device fragment
 */
public class AppCannotRunOnThisDevice extends DefaultFragment {

    private static final Logger LOGGER = LoggerFactory.getLogger(AppCannotRunOnThisDevice.class);
    private MainActivity parent = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LOGGER.info("onCreateView");
        title = getActivity().getString(R.string.app_cannot_run_on_this_device_title);
        View rootView = inflater.inflate(R.layout.fragment_app_cannot_run_on_this_device, container, false);
        TextView message = (TextView) rootView.findViewById(R.id.textView25);
        if (message != null) {
            // Html.fromHtml turns the markup in the string resource into styled text; the null
            // check covers a layout without this view.
            message.setText(Html.fromHtml(getString(R.string.app_cannot_run_on_this_device)));
        }

        this.parent = (MainActivity) fragmentActivity;
        parent.showMenuButton(false);
        LOGGER.info("show device incompatible");
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // parent is set in onCreateView, which runs before onResume, so no null check is made
        // here.
        parent.showMenuButton(false);
    }

    @Override
    public void onPause() {
        super.onPause();
        // The button is restored on pause, so the screen the user moves to has its menu back.
        parent.showMenuButton(true);
    }

    @Override
    public boolean onBackPressed() {
        return true;
    }
}
