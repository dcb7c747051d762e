package at.lanrotia.tanapp.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import at.lanrotia.mobsig.library.fragments.DefaultFragment;
import at.lanrotia.tanapp.MainActivity;
import at.lanrotia.tanapp.R;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Shown after a failed authentication; its only button returns to the start fragment.
 */
public class AuthenticationError extends DefaultFragment {

    private static final Logger LOGGER = LoggerFactory.getLogger(AuthenticationError.class);
    private MainActivity parent;

    /**
     * This method is automatically called when a {@link AuthenticationError} is created.
     *
     * @param savedInstanceState Bundle containing data from a previous save state of this GUI, may be null
     * @return the corresponding GUI
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        title = getActivity().getString(R.string.error_pin_head);
        // The cast assumes this fragment is only hosted by MainActivity; any other host throws
        // ClassCastException here.
        parent = (MainActivity) fragmentActivity;

        LOGGER.debug("onCreateView");
        View view = inflater.inflate(R.layout.fragment_authenticate_error, container, false);
        super.onCreate(savedInstanceState);
        Button buttonNext = (Button) view.findViewById(R.id.buttonNext);
        buttonNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                parent.goToStartFragment();
            }
        });
        return view;
    }

}
