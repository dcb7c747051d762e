/*
 * Shows an incorrect-time screen whose only button returns to the start fragment. While it is
 * shown, it hides the parent activity's menu button and consumes back presses. The menu button is
 * restored when the fragment pauses.
 */
package at.lanrotia.mobsig.library.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import at.lanrotia.mobsig.library.R;
import at.lanrotia.mobsig.library.activity.BaseAppCompatActivity;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class IncorrectTimeFragment extends DefaultFragment {
    private static final Logger LOGGER = LoggerFactory.getLogger(IncorrectTimeFragment.class);

    // back reference to the parent activity
    private BaseAppCompatActivity parent = null;

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        LOGGER.info("onCreateView");
        title = getActivity().getString(R.string.lanrotia_incorrect_time_title);
        final View rootView = inflater.inflate(R.layout.fragment_lanrotia_incorrect_time, container, false);

        final Button buttonNext = rootView.findViewById(R.id.buttonNext);
        // parent is set only here. The null checks in onResume and onPause skip the menu change if
        // they run before the view exists.
        parent = fragmentActivity;
        parent.showMenuButton(false);
        if (buttonNext != null) {
            buttonNext.setOnClickListener(this::nextClick);
        }

        return rootView;
    }

    /**
     * Relies on parent set in onCreateView; the listener is only attached there.
     */
    public void nextClick(final View view) {
        this.parent.goToStartFragment();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (parent != null) {
            parent.showMenuButton(false);
        }
    }


    @Override
    public void onPause() {
        super.onPause();
        // The menu button comes back whenever this screen leaves the foreground, including when
        // nextClick navigates away.
        if (parent != null) {
            parent.showMenuButton(true);
        }
    }

    /**
     * Fixed name string, returned without needing an instance.
     */
    public static String getName() {
        return "IncorrectTimeFragment";
    }

    @Override
    public boolean onBackPressed() {
        return true;
    }
}
