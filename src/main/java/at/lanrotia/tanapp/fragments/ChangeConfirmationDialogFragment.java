/*
 * Lets the user switch the confirmation requirement stored in `UserPreferences` on and off.
 * `onCreateView` wires the button to `onClickStart` and calls `updateStatus`. `updateStatus` reads
 * the flag and sets the status text, its colour and the button label. Each click inverts the
 * stored flag and reruns `updateStatus`, so the label always names the action the next click
 * performs.
 */
package at.lanrotia.tanapp.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import at.lanrotia.mobsig.library.fragments.DefaultFragment;
import at.lanrotia.mobsig.library.preferences.UserPreferences;
import at.lanrotia.tanapp.MainActivity;
import at.lanrotia.tanapp.R;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ChangeConfirmationDialogFragment extends DefaultFragment {

    private final static Logger LOGGER = LoggerFactory.getLogger(ChangeConfirmationDialogFragment.class);
    private TextView statusTextView;
    private Button button;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        title = getActivity().getString(R.string.confirmation_dlg_title);
        MainActivity parent = (MainActivity) fragmentActivity;

        LOGGER.debug("onCreateView");
        View view = inflater.inflate(R.layout.fragment_confirmation_dialog, container, false);
        super.onCreate(savedInstanceState);

        button = (Button) view.findViewById(R.id.buttonNext);
        // If the layout has no such button, no toggle is wired and the screen only shows the
        // status.
        if (button != null)
            button.setOnClickListener(this::onClickStart);

        statusTextView = (TextView) view.findViewById(R.id.textView24);
        updateStatus();

        return view;
    }

    /**
     * Active shows the "active" text in `OkColor` with a "turn off" label; inactive shows
     * `NOkColor` with "turn on". The null checks skip missing views.
     */
    private void updateStatus() {
        if(statusTextView != null) {
            if (UserPreferences.isConfirmationNeeded(context)) {
                statusTextView.setText(R.string.lanrotia_active);
                statusTextView.setTextColor(ContextCompat.getColor(context, R.color.OkColor));
                if (button != null)
                    button.setText(R.string.confirmation_dlg_turnoff);

            } else {
                statusTextView.setText(R.string.lanrotia_inactive);
                statusTextView.setTextColor(ContextCompat.getColor(context, R.color.NOkColor));
                if (button != null)
                    button.setText(R.string.confirmation_dlg_turnon);

            }
        }
    }

    private void onClickStart(View v) {
        // Reads the current value and stores its inverse, e.g. true becomes false, so repeated
        // clicks alternate.
        boolean onoff = UserPreferences.isConfirmationNeeded(context);
        UserPreferences.setConfirmationNeeded(context, !onoff);
        updateStatus();
    }

}
