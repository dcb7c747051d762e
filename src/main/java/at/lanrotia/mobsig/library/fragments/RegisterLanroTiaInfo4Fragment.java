/*
 * Builds the help screen. It inflates the layout, lays a translucent preview label over the help
 * image, routes Next onward and borrows the navigation click handling from
 * RegisterLanroTiaInfo1Fragment. title is set before inflation, and if inflation fails it reports
 * GENERAL_ERROR to the activity and returns no view.
 */
package at.lanrotia.mobsig.library.fragments;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewOverlay;
import android.widget.Button;

import at.lanrotia.mobsig.library.R;
import at.lanrotia.mobsig.library.ResultCode;
import at.lanrotia.mobsig.library.activity.PreviewOverlayDrawable;
import at.lanrotia.mobsig.library.util.FragmentUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Info screen of the A-Trust registration flow; its Next button leads to
 * RegisterLanroTiaStep2Fragment.
 */
public class RegisterLanroTiaInfo4Fragment extends DefaultFragment {

    private static final Logger LOGGER = LoggerFactory.getLogger(RegisterLanroTiaInfo4Fragment.class);

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LOGGER.info("onCreateView");

        title = fragmentActivity.getString(R.string.a_trust_signatur_app);

        //inflate view
        View rootView = inflater.inflate(R.layout.fragment_lanrotia_new_register_info_4, container, false);
        // If inflation fails, the error goes to the activity and the caller gets null instead of a
        // half-built screen.
        if (rootView ==null) {
            LOGGER.error("rootView is null????");
            fragmentActivity.handleError(ResultCode.GENERAL_ERROR);
            return null;
        }

        // If the layout has no imageViewHelp, the screen is shown without the preview label.
        final View itemView = rootView.findViewById(R.id.imageViewHelp); //the view I want to put the overlay on
        if (itemView != null) {
            // The view overlay draws on top of the help image without changing its layout, so the
            // preview text sits over the picture.
            final ViewOverlay overlay = itemView.getOverlay();
            final String s = context.getString(R.string.text_preview_overlay);
            final PreviewOverlayDrawable previewOverlayDrawable = new PreviewOverlayDrawable(context, s);

            previewOverlayDrawable.setColor(Color.LTGRAY);
            // Alpha runs from 0 to 255, so 128 draws the light gray label at about half opacity
            // and the image stays visible beneath it.
            previewOverlayDrawable.setAlpha(128);

            overlay.add(previewOverlayDrawable);
        }

        Button buttonNext = rootView.findViewById(R.id.buttonNext);
        // If the layout has no buttonNext, this screen has no forward path of its own and only the
        // shared navigation handling is wired.
        if (buttonNext!=null) {
            buttonNext.setOnClickListener(v -> {

                FragmentUtil.replaceFragment(fragmentActivity, RegisterLanroTiaStep2Fragment.class);
            });
        }

        // Navigation click handling is shared with RegisterLanroTiaInfo1Fragment through its static
        // helper.
        RegisterLanroTiaInfo1Fragment.setNavigationOnClick(rootView, fragmentActivity);

        return rootView;
    }

}
