/*
 * Shows a TAN during e-ID registration and lets the user refresh, which either re-queries pending
 * TANs or goes straight to the status check. init must run before the view is created, since
 * onCreateView reads the TAN from the stored data without a null check. buttonsDisabled guards
 * against repeated refreshes: eidRegRefresh sets it, and it is cleared again only when a TAN
 * response still carries TAN data.
 */
package at.lanrotia.mobsig.library.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import at.lanrotia.mobsig.library.R;
import at.lanrotia.mobsig.library.ResultCode;
import at.lanrotia.mobsig.library.constants.TANResponseStatus;
import at.lanrotia.mobsig.library.dataClasses.TANData;
import at.lanrotia.mobsig.library.dataClasses.TANResponse;
import at.lanrotia.mobsig.library.extendedUI.ViewUtils;
import at.lanrotia.mobsig.library.task.GetTanTask;
import at.lanrotia.mobsig.library.task.GetTanTaskListener;
import at.lanrotia.mobsig.library.util.AccessibilityUtil;
import at.lanrotia.mobsig.library.util.FragmentUtil;
import at.lanrotia.mobsig.library.util.ThemeUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EIDRegTanFragment extends DefaultFragment implements GetTanTaskListener
{
    private static final Logger LOGGER = LoggerFactory.getLogger(EIDRegTanFragment.class);

    private Button buttonNext = null;
    /**
     * Reset to false on every view creation; while true, both the click listener and eidRegRefresh
     * ignore refresh requests.
     */
    private boolean buttonsDisabled;

    private TANData data;

    /**
     * When true, a refresh asks the server for TANs through GetTanTask; when false, it moves
     * straight to the status check.
     */
    public boolean fromSL1 = false;

    public EIDRegTanFragment() { }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LOGGER.info("onCreateView");

        title = getActivity().getString(R.string.e_id_registrierung);
        View rootView;

        if (ThemeUtil.isOegv(context)) {
            rootView = inflater.inflate(R.layout.fragment_oegv_eid_reg_tan, container, false);
            fragmentActivity.disableBackIcon();
        }
        else {
            rootView = inflater.inflate(R.layout.fragment_lanrotia_eid_reg_tan, container, false);
        }

        TextView tv = (TextView) rootView.findViewById(R.id.tan);
        if (tv != null) {
            tv.setText(AccessibilityUtil.formatTan(data.getTan()));
        }

        buttonsDisabled = false;

        buttonNext = (Button) rootView.findViewById(R.id.buttonNext);
        if (buttonNext != null) {
            buttonNext.setOnClickListener(
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (buttonsDisabled) {
                                LOGGER.warn("E-ID refresh pressed - but buttons are disabled - silently ignore button");
                                return;
                            }

                            eidRegRefresh();
                        }
                    }
            );
        }

        return rootView;
    }

    public void eidRegRefresh()
    {
        // Checked here as well as in the listener because this method is public and can be called
        // directly.
        if (buttonsDisabled) {
            LOGGER.warn("E-ID refresh pressed - but buttons are disabled - silently ignore button");
            return;
        }

        LOGGER.debug("E-ID refresh pressed - set eidRegMode");
        buttonsDisabled = true;

        if (fromSL1) {
            ViewUtils.disable(buttonNext);
            // This fragment is the listener, so the answer arrives in receivedTanResponse.
            GetTanTask getTanTask = new GetTanTask(fragmentActivity.server, fragmentActivity.getApiKey(), context, this);
            getTanTask.execute();

        } else {
            // Set on the activity before the replacement, as on the empty-response path below.
            fragmentActivity.eidRegMode = true;
            FragmentUtil.replaceFragment(fragmentActivity, EIDGetStatusFragment.class);
        }
    }

    @Override
    public void receivedTanResponse(TANResponse tanResponse)
    {
        if (tanResponse.isStatusOk()) {
            // Pending TAN data keeps the user on this screen, but the update and key-deletion
            // checks run first and end the flow.
            if (tanResponse.getTanData().size() > 0) {
                if (tanResponse.isUpdateRequired()) {
                    LOGGER.warn("update required");
                    fragmentActivity.updateRequired();
                    return;
                }

                if (tanResponse.isKeyDeleted()) {
                    fragmentActivity.handleError(ResultCode.KEY_DELETED);
                    return;
                }

                LOGGER.info("has tandata - stay on current screen");
                ViewUtils.enable(buttonNext);
                buttonsDisabled = false;

            } else {
                // no pending TAN data left
                fragmentActivity.eidRegMode = true;
                FragmentUtil.replaceFragment(fragmentActivity, EIDGetStatusFragment.class);
            }

            return;

        } else if (TANResponseStatus.NETWORK_ERROR == tanResponse.getStatus()) {
            LOGGER.error("receivedTanResponse network error");
            fragmentActivity.handleError(ResultCode.NO_NETWORK);
            return;

        } else {
            LOGGER.error("receivedTanResponse error " + tanResponse.getStatus().toString() + "/" + tanResponse.getStatus().toString());
            fragmentActivity.handleError(ResultCode.GENERAL_ERROR);
        }
    }

    /**
     * Stores the TAN data that onCreateView formats for display.
     */
    public void init(String tanIdentifier, TANData tanData) {
        this.data = tanData;
    }
}
