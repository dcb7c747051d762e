/*
 * Screen with a single button that builds and shows a new app rating dialog on each tap.
 */
package at.lanrotia.tanapp.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import at.lanrotia.mobsig.library.fragments.DefaultFragment;
import at.lanrotia.tanapp.R;
import at.lanrotia.tanapp.helper.AppRatingDialog;

public class TestFragment extends DefaultFragment {

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
                             final Bundle savedInstanceState) {
        final Activity activity = getActivity();
        // getActivity returns null when the fragment is detached; in that case the title keeps
        // whatever value it already had.
        if (activity != null) {
            title = activity.getString(R.string.a_trust_handy_signatur);
        }

        final View view = inflater.inflate(R.layout.fragment_test, container, false);

        Button b = view.findViewById(R.id.testbtn);
        // The listener is attached only if the inflated layout contains the test button.
        if (b != null) {
            b.setOnClickListener(v -> {
                AppRatingDialog m = new AppRatingDialog(context);
                m.show();
            });
        }

        return view;
    }

}
