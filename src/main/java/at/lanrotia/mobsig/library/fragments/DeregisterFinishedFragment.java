/*
 * Shows the result of a deregistration, with an error text when success is false, and a button
 * back to the start fragment. In isOegv contexts it creates no view and reports ResultCode.OK to
 * the activity.
 */
package at.lanrotia.mobsig.library.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import at.lanrotia.mobsig.library.R;
import at.lanrotia.mobsig.library.ResultCode;
import at.lanrotia.mobsig.library.util.ThemeUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DeregisterFinishedFragment extends DefaultFragment {
    private static final Logger LOGGER = LoggerFactory.getLogger(DeregisterFinishedFragment.class);
    /**
     * Public and read in onCreateView, so it must be set before the view is created; true keeps
     * the layout's own message.
     */
    public boolean success = true;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LOGGER.info("onCreateView");

        // The title is set even on the isOegv path, which returns before any view is created.
        title = getActivity().getString(R.string.lanrotia_reset_fin_view_title);

        // Returning null gives the fragment no view; the activity takes over through handleError.
        if (ThemeUtil.isOegv(context)) {
            fragmentActivity.handleError(ResultCode.OK);
            return null;
        }

        View rootView = inflater.inflate(R.layout.fragment_lanrotia_deregister_finished, container, false);

        TextView txt = (TextView) rootView.findViewById(R.id.deregisterFinishedMsg);
        if (txt != null && !success) {
            txt.setText(R.string.lanrotia_reset_fin_msg_err);
        }
        Button button = (Button) rootView.findViewById(R.id.deregisterButton);
        if (button != null) {
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    fragmentActivity.goToStartFragment();
                }
            });
            // The listener sends the user to the start fragment.
            button.setClickable(true);
        }

        return rootView;
    }
}
