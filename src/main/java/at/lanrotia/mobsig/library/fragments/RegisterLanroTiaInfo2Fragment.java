/*
 * Second registration info page. It draws a translucent light-gray preview overlay with text over
 * the help image. Next opens page 3, and the shared navigation images come from
 * RegisterLanroTiaInfo1Fragment.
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

public class RegisterLanroTiaInfo2Fragment extends DefaultFragment {
	private static final Logger LOGGER = LoggerFactory.getLogger(RegisterLanroTiaInfo2Fragment.class);

	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
		LOGGER.info("onCreateView");
		title = fragmentActivity.getString(R.string.a_trust_signatur_app);
		final View rootView = inflater.inflate(R.layout.fragment_lanrotia_new_register_info_2, container, false);

		// A null root reports a general error and returns without wiring anything.
		if (rootView == null) {
			LOGGER.error("rootView is null????");
			fragmentActivity.handleError(ResultCode.GENERAL_ERROR);
			return null;
		}

		final View surfaceView = rootView.findViewById(R.id.imageViewHelp);
		if (surfaceView != null) {
			// The view overlay draws on top of the image without changing its layout. An alpha of
			// 128 out of 255 makes the drawable about half transparent.
			ViewOverlay overlay = surfaceView.getOverlay();
			final String overlayText = context.getString(R.string.text_preview_overlay);
			PreviewOverlayDrawable previewOverlayDrawable = new PreviewOverlayDrawable(context, overlayText);
			previewOverlayDrawable.setColor(Color.LTGRAY);
			previewOverlayDrawable.setAlpha(128);
			overlay.add(previewOverlayDrawable);
		}

		final Button buttonNext = rootView.findViewById(R.id.buttonNext);
		if (buttonNext != null) {
			buttonNext.setOnClickListener(
					v -> FragmentUtil.replaceFragment(fragmentActivity, RegisterLanroTiaInfo3Fragment.class));
		}

		// Shares page 1's navigation wiring, so images 1 to 4 jump between pages the same way
		// here.
		RegisterLanroTiaInfo1Fragment.setNavigationOnClick(rootView, fragmentActivity);
		return rootView;
	}
}
