/*
 * Shows the FAQ layout under the FAQ title and always answers true to canChangeOnPushReceived.
 */
package at.lanrotia.tanapp.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import at.lanrotia.mobsig.library.fragments.DefaultFragment;
import at.lanrotia.tanapp.R;

public class HelpFaq extends DefaultFragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		title = getActivity().getString(R.string.title_faq);
		return inflater.inflate(R.layout.fragment_help_faq, container, false);
	}

	@Override
	public boolean canChangeOnPushReceived() {
		return true;
	}

}
