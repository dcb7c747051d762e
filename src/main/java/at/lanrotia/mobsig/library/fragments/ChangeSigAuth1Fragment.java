/*
 * Drives the start of a second-factor change in one pass: onCreateView wires the switches, the box
 * view and Next, and switchChanged keeps Next usable only while a factor is chosen. A click on
 * Next disables the controls and runs StartChangeSecondFactorTask with the API key, the server and
 * the session id held in AppData, naming this fragment as listener. The reply comes back through
 * startChangeSecondFactorTaskFinished, which either opens the confirmation screen or routes the
 * failure. onResume runs the same setup as onCreateView again, so the switches and box view follow
 * any change made outside the app.
 */
package at.lanrotia.mobsig.library.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import at.lanrotia.mobsig.library.R;
import at.lanrotia.mobsig.library.ResultCode;
import at.lanrotia.mobsig.library.constants.Status;
import at.lanrotia.mobsig.library.constants.TANResponseStatus;
import at.lanrotia.mobsig.library.dataClasses.TANData;
import at.lanrotia.mobsig.library.dataClasses.TANResponse;
import at.lanrotia.mobsig.library.extendedUI.ViewUtils;
import at.lanrotia.mobsig.library.preferences.AppData;
import at.lanrotia.mobsig.library.task.StartChangeSecondFactorTask;
import at.lanrotia.mobsig.library.task.StartChangeSecondFactorTaskListener;
import at.lanrotia.mobsig.library.util.FragmentUtil;
import at.lanrotia.mobsig.library.util.NotifyUser;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * First step of changing the second-factor key (opened from Settings): the user chooses biometrics
 * and/or the device PIN for the new key, the server starts the change, and its TAN data and session
 * go to ChangeSigAuth3Fragment, which confirms the change with the current key.
 */
public class ChangeSigAuth1Fragment extends DefaultFragment implements StartChangeSecondFactorTaskListener {
    private static final Logger LOGGER = LoggerFactory.getLogger(ChangeSigAuth1Fragment.class);

    private Button buttonNext = null;
    private SwitchCompat switch1 = null;
    private SwitchCompat switch2 = null;
    private View boxView = null;
    private TextView boxViewTxt = null;
    private View boxViewButton = null;
    private TextView boxViewButtonText = null;
    private ProgressBar progressBar = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LOGGER.info("onCreateView");
        title = fragmentActivity.getString(R.string.a_trust_signatur_app);
        View rootView = inflater.inflate(R.layout.fragment_lanrotia_sig_auth_1, container, false);

        progressBar = rootView.findViewById(R.id.progressBar4);
        if (progressBar != null) {
            progressBar.setIndeterminate(true);
            progressBar.setVisibility(View.GONE);
        }

        switch1 = rootView.findViewById(R.id.switch1);
        switch2 = rootView.findViewById(R.id.switch2);
        boxView = rootView.findViewById(R.id.boxView);
        boxViewTxt = rootView.findViewById(R.id.boxViewTxt);
        boxViewButton = rootView.findViewById(R.id.boxViewButton);
        boxViewButtonText = rootView.findViewById(R.id.boxViewButtonText);

        // Both helpers run again in onResume, so whatever they set here is refreshed each time the
        // screen returns.
        FragmentHelper.initSwitches(context, switch1, switch2);
        FragmentHelper.initBoxView(context, boxView, boxViewTxt, boxViewButton, boxViewButtonText);

        if (switch1 != null) {
            switch1.setOnClickListener(view -> switchChanged());
        }
        if (switch2 != null) {
            switch2.setOnClickListener(view -> switchChanged());
        }

        buttonNext = rootView.findViewById(R.id.buttonNext);
        if (buttonNext != null) {
            buttonNext.setOnClickListener(this::onClickStart);
        }
        // Sets Next from the switches right away; with both switches unchecked, Next starts out
        // disabled.
        switchChanged();
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The device may have been secured in the system settings meanwhile.
        FragmentHelper.initSwitches(context, switch1, switch2);
        FragmentHelper.initBoxView(context, boxView, boxViewTxt, boxViewButton, boxViewButtonText);
        switchChanged();
    }

    /**
     * Next is enabled only while at least one second factor is chosen.
     */
    private void switchChanged() {
        // If any of the three views is missing from the layout, Next keeps whatever state it
        // already had.
        if (switch1 != null && switch2 != null && buttonNext != null) {
            buttonNext.setEnabled(switch1.isChecked() || switch2.isChecked());
        }
    }

    private void disableButtons() {
        if (progressBar != null) progressBar.setVisibility(View.VISIBLE);
        ViewUtils.disable(buttonNext);
        ViewUtils.disable(boxViewButton);
    }

    private void enableButtons() {
        if (progressBar != null) progressBar.setVisibility(View.GONE);
        ViewUtils.enable(buttonNext);
        ViewUtils.enable(boxViewButton);
        // Must come after ViewUtils.enable, which turns Next on unconditionally; with both
        // switches off, this call disables Next again.
        switchChanged();
    }

    private void onClickStart(View view) {
        disableButtons();
        // The reply is delivered to startChangeSecondFactorTaskFinished, because this fragment is
        // passed as the listener.
        StartChangeSecondFactorTask task = new StartChangeSecondFactorTask(context, fragmentActivity.getApiKey(),
                fragmentActivity.server, AppData.getInstance().getSessionId(), this);
        task.execute();
    }

    @Override
    public void startChangeSecondFactorTaskFinished(TANResponse response) {
        // On this path and on the other handleError paths the controls stay disabled, and the
        // error screen takes over.
        if (response == null) {
            LOGGER.error("startChangeSecondFactorTaskFinished response is null");
            fragmentActivity.handleError(Status.FAILURE, false);
            return;
        }
        if (response.hasStatusOk()) {
            List<TANData> tanDataList = response.getTanData();
            // The change is confirmed for exactly one TAN entry, as in the key migration.
            if (tanDataList == null || 1 != tanDataList.size()) {
                LOGGER.error("there should only be one TAN Data");
                fragmentActivity.handleError(Status.FAILURE, false);
                return;
            }
            ChangeSigAuth3Fragment confirmation = new ChangeSigAuth3Fragment();
            // The key configuration is read from the switches when the reply arrives, not when
            // Next was pressed; a missing switch counts as unchecked.
            confirmation.setKeyConfig(switch1 != null && switch1.isChecked(), switch2 != null && switch2.isChecked());
            confirmation.setSessionId(response.sessionId);
            confirmation.setTanData(tanDataList.get(0));
            FragmentUtil.replaceFragment(fragmentActivity, confirmation);
            return;
        }
        // Only a network error maps to ResultCode.NO_NETWORK; every other failure status goes
        // through the checks below.
        if (response.getStatus() == TANResponseStatus.NETWORK_ERROR) {
            fragmentActivity.handleError(ResultCode.NO_NETWORK, false);
            return;
        }
        // This is the only failure path that re-enables the controls, so the user can read the
        // server message and try again.
        if (response.getErrorMessage() != null && !response.getErrorMessage().isEmpty()) {
            NotifyUser.notifyError(fragmentActivity, response.getErrorMessage());
            enableButtons();
        } else {
            LOGGER.error("startChangeSecondFactorTaskFinished erroneous, status " + response.getStatus());
            fragmentActivity.handleError(Status.FAILURE, false);
        }
    }

    /**
     * Back leaves the change and returns to the settings it was started from.
     */
    @Override
    public boolean onBackPressed() {
        // Always returns true after sending the user to the settings.
        fragmentActivity.goToSettings();
        return true;
    }
}
