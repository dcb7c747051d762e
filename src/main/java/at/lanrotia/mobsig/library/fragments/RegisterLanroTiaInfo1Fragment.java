/*
 * First page of a four-page registration info sequence; its Next button opens page 2.
 * setNavigationOnClick wires the four navigation images to replace the current fragment with pages
 * 1 to 4. Pages 2 and 3 call it too, so the image row behaves the same on every page.
 */
package at.lanrotia.mobsig.library.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;

import at.lanrotia.mobsig.library.R;
import at.lanrotia.mobsig.library.ResultCode;
import at.lanrotia.mobsig.library.activity.BaseAppCompatActivity;
import at.lanrotia.mobsig.library.util.FragmentUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RegisterLanroTiaInfo1Fragment extends DefaultFragment {
	private static final Logger LOGGER = LoggerFactory.getLogger(RegisterLanroTiaInfo1Fragment.class);

	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
		LOGGER.info("onCreateView");
		title = fragmentActivity.getString(R.string.a_trust_signatur_app);
		final View rootView = inflater.inflate(R.layout.fragment_lanrotia_new_register_info_1, container, false);

		// A null root reports a general error and returns null, so no view is shown and no
		// listeners are wired.
		if (rootView == null) {
			LOGGER.error("rootView is null????");
			fragmentActivity.handleError(ResultCode.GENERAL_ERROR);
			return null;
		}

		final Button buttonNext = rootView.findViewById(R.id.buttonNext);
		if (buttonNext != null) {
			buttonNext.setOnClickListener(
					v -> FragmentUtil.replaceFragment(fragmentActivity, RegisterLanroTiaInfo2Fragment.class));
		}

		setNavigationOnClick(rootView, fragmentActivity);
		return rootView;
	}

	/**
	 * Each image is looked up by id, and a missing one is skipped. Image 1 also points at this
	 * page's own class, so tapping it on page 1 asks FragmentUtil to replace the page with the
	 * same class.
	 */
	public static void setNavigationOnClick(final View rootView, final BaseAppCompatActivity fragmentActivity) {
		final ImageView imageViewNav1 = rootView.findViewById(R.id.imageViewNav1);
		if (imageViewNav1 != null) {
			imageViewNav1.setOnClickListener(
					v -> FragmentUtil.replaceFragment(fragmentActivity, RegisterLanroTiaInfo1Fragment.class));
		}
		final ImageView imageViewNav2 = rootView.findViewById(R.id.imageViewNav2);
		if (imageViewNav2 != null) {
			imageViewNav2.setOnClickListener(
					v -> FragmentUtil.replaceFragment(fragmentActivity, RegisterLanroTiaInfo2Fragment.class));
		}
		final ImageView imageViewNav3 = rootView.findViewById(R.id.imageViewNav3);
		if (imageViewNav3 != null) {
			imageViewNav3.setOnClickListener(
					v -> FragmentUtil.replaceFragment(fragmentActivity, RegisterLanroTiaInfo3Fragment.class));
		}
		final ImageView imageViewNav4 = rootView.findViewById(R.id.imageViewNav4);
		if (imageViewNav4 != null) {
			imageViewNav4.setOnClickListener(
					v -> FragmentUtil.replaceFragment(fragmentActivity, RegisterLanroTiaInfo4Fragment.class));
		}
	}

}
