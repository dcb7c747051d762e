/*
 * Shows the current session's TAN and lets the user request a new one. onCreateView rejects the
 * oegv theme with GENERAL_ERROR. For the other theme it inflates the TAN layout, runs the shared
 * setup from the base class and fills in the TAN from data. The send button here does not sign
 * anything. It replaces this fragment with RequestTanFragment.
 */
package at.lanrotia.mobsig.library.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import at.lanrotia.mobsig.library.R;
import at.lanrotia.mobsig.library.ResultCode;
import at.lanrotia.mobsig.library.util.AccessibilityUtil;
import at.lanrotia.mobsig.library.util.FragmentUtil;
import at.lanrotia.mobsig.library.util.ThemeUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SignTanFragment extends BaseSignFragment {
    private final static Logger LOGGER = LoggerFactory.getLogger(SignTanFragment.class);

    public SignTanFragment() {

    }


    /**
     * @param inflater inflater
     * @param container container
     * @param savedInstanceState saved instance state
     * @return view
     */
    @Override
    public @Nullable View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        LOGGER.info("onCreateView");

        rootView = null;
        if (ThemeUtil.isOegv(context)) {
            LOGGER.error("oegv with sign tan not allowed");
            fragmentActivity.handleError(ResultCode.GENERAL_ERROR);
        } else {
            title = getActivity().getString(R.string.sign_fingerprint_lanrotia_title);
            rootView = inflater.inflate(R.layout.fragment_lanrotia_sign_tan, container, false);
            fragmentActivity.disableBackIcon();
        }

        // onCommonCreateView runs even in the oegv case, before the null return below.
        onCommonCreateView();

        // no view was created in the oegv case
        if (rootView == null) {
            return null;
        }

        TextView tanEditText = (TextView) rootView.findViewById(R.id.tan);

        // new tan
        if (sendButton != null) {
            sendButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // getActivity() is used here, whereas other fragments pass fragmentActivity to
                    // FragmentUtil.replaceFragment.
                    FragmentUtil.replaceFragment(getActivity(), RequestTanFragment.class);
                }
            });
        }
        if (tanEditText != null) {
            // The raw TAN from data goes through AccessibilityUtil.formatTan before it is
            // displayed.
            tanEditText.setText(AccessibilityUtil.formatTan(data.getTan()));
        }
        return rootView;
    }
}
