/*
 * Third registration info page, laid out like page 2. It has the same half-transparent preview
 * overlay on its help image, a Next button leading to page 4, and the navigation images shared
 * with RegisterLanroTiaInfo1Fragment.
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

public class RegisterLanroTiaInfo3Fragment extends DefaultFragment {
	private static final Logger LOGGER = LoggerFactory.getLogger(RegisterLanroTiaInfo3Fragment.class);

	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
		LOGGER.info("onCreateView");
		title = fragmentActivity.getString(R.string.a_trust_signatur_app);
		final View rootView = inflater.inflate(R.layout.fragment_lanrotia_new_register_info_3, container, false);

		// As on the other pages, a null root ends in a general error and a null view.
		if (rootView == null) {
			LOGGER.error("rootView is null????");
			fragmentActivity.handleError(ResultCode.GENERAL_ERROR);
			return null;
		}

		final View surfaceView = rootView.findViewById(R.id.imageViewHelp);
		if (surfaceView != null) {
			// The overlay drawable is built with the preview text, light gray at alpha 128, and
			// added on top of the help image without affecting its layout.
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
					v -> FragmentUtil.replaceFragment(fragmentActivity, RegisterLanroTiaInfo4Fragment.class));
		}

		// Reuses page 1's static helper for the four navigation images.
		RegisterLanroTiaInfo1Fragment.setNavigationOnClick(rootView, fragmentActivity);
		return rootView;
	}

}
