/*
 * Tells the user that no TAN is available for e-ID registration and offers one button whose target
 * depends on two public flags set before the fragment is shown. In either theme, EidHome switches
 * the message to its home variant. Together with nextGetEidStatus, it also decides where the
 * button leads.
 */
package at.lanrotia.mobsig.library.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import at.lanrotia.mobsig.library.R;
import at.lanrotia.mobsig.library.util.FragmentUtil;
import at.lanrotia.mobsig.library.util.ThemeUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EIDRegNoTanFragment extends DefaultFragment
{
    private static final Logger LOGGER = LoggerFactory.getLogger(EIDRegNoTanFragment.class);

    private View rootView;

    /**
     * Set by the caller before display. When true, the button goes to the status check and EidHome
     * no longer affects navigation, though it still changes the message.
     */
    public boolean nextGetEidStatus = false;
    public boolean EidHome = false;

    public EIDRegNoTanFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LOGGER.info("onCreateView");

        rootView = null;

        if (ThemeUtil.isOegv(context)) {
            title = getActivity().getString(R.string.e_id_registrierung);
            rootView = inflater.inflate(R.layout.fragment_oegv_eidreg_no_tan, container, false);
            fragmentActivity.disableBackIcon();

            if (true == EidHome) {
                // Layouts without message_no_tan keep their default text.
                TextView tvMessage = (TextView) rootView.findViewById(R.id.message_no_tan);
                if (tvMessage != null) {
                    tvMessage.setText(R.string.oegv_no_tan_home);
                }
            }

        } else {
            title = getActivity().getString(R.string.e_id_registrierung);
            rootView = inflater.inflate(R.layout.fragment_lanrotia_eidreg_no_tan, container, false);

            if (true == EidHome) {
                TextView tvMessage = (TextView) rootView.findViewById(R.id.message_no_tan);
                if (tvMessage != null) {
                    tvMessage.setText(R.string.lanrotia_eidreg_no_tan_home);
                }
            }
        }

        Button buttonNext = (Button) rootView.findViewById(R.id.buttonBack);
        if (buttonNext != null) {
            buttonNext.setOnClickListener(
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Checked in order: nextGetEidStatus first, then EidHome, else a plain
                            // TAN request. With both flags true, for example, the user lands on
                            // EIDGetStatusFragment.
                            if (true == nextGetEidStatus) {
                                FragmentUtil.replaceFragment(fragmentActivity, EIDGetStatusFragment.class);

                            } else if (EidHome) {
                                // Built as an instance rather than by class so that eidFingerprint
                                // can be set before it is shown.
                                RequestTanFragment rTanFragment = new RequestTanFragment();
                                rTanFragment.eidFingerprint = true;
                                FragmentUtil.replaceFragment(fragmentActivity, rTanFragment);

                            } else
                                FragmentUtil.replaceFragment(fragmentActivity, RequestTanFragment.class);
                        }
                    }
            );
        }

        return rootView;
    }
}
