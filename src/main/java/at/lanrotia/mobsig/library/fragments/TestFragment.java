/*
 * Inflates a test layout, blanks its text view and wires a show button that raises an error
 * notification through NotifyUser. Each view lookup is null-checked, so the layout may leave out
 * any of these views.
 */
package at.lanrotia.mobsig.library.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import at.lanrotia.mobsig.library.R;
import at.lanrotia.mobsig.library.util.NotifyUser;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TestFragment extends DefaultFragment {
    private static final Logger LOGGER = LoggerFactory.getLogger(TestFragment.class);








	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LOGGER.info("onCreateView");
        View rootView = inflater.inflate(R.layout.fragment_test, container, false);

        TextView textView = rootView.findViewById(R.id.textView6);
        if(textView != null){
            textView.setText("");
        }

        Button buttonShow = rootView.findViewById(R.id.buttonShow);
        if(buttonShow != null){
            // Each click shows the same fixed error text through NotifyUser, using the hosting
            // activity.
            buttonShow.setOnClickListener(v -> {
                NotifyUser.notifyError(fragmentActivity, "error error error");
            });
        }

        Button buttonRefresh = rootView.findViewById(R.id.button_refresh);
        if(buttonRefresh != null){
            buttonRefresh.setOnClickListener(v ->{
            });
        }

        return rootView;
    }

    private void setMessageKeys() {
    }



}
