/*
 * Shows a waiting screen and polls the server with SL2PollingTask, using PollingId, until the
 * activation is finished or fails. Each poll reports to pollingFinished, which starts the next
 * poll while the server is still waiting. The pollingActive flag prevents a second chain from
 * starting, and a null rootView marks a destroyed view, which ends the chain until onCreateView
 * starts it again. A finished activation leads to EIDGetStatusFragment; any other result updates
 * the activation state and reports ResultCode.OK_CERTIFICATE_ISSUE_AT_WORK.
 */
package at.lanrotia.mobsig.library.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import at.lanrotia.mobsig.library.R;
import at.lanrotia.mobsig.library.ResultCode;
import at.lanrotia.mobsig.library.dataClasses.SL2PollingResponse;
import at.lanrotia.mobsig.library.task.SL2PollingTask;
import at.lanrotia.mobsig.library.task.SL2PollingTaskListener;
import at.lanrotia.mobsig.library.util.FragmentUtil;
import at.lanrotia.mobsig.library.util.ThemeUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FinishActivationFragment extends DefaultFragment implements SL2PollingTaskListener {
    private static final Logger LOGGER = LoggerFactory.getLogger(FinishActivationFragment.class);
    private View rootView;
    /**
     * True while a poll of this fragment is in flight, so a recreated view does not start a second
     * polling chain.
     */
    private boolean pollingActive = false;

    /**
     * Must be set before the view is created; the same id is sent on every poll.
     */
    public String PollingId = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        LOGGER.info("onCreateView");
        rootView = null;

        title = getActivity().getString(R.string.waiting_head);

        if (ThemeUtil.isOegv(context)) {
            rootView = inflater.inflate(R.layout.fragment_oegv_waiting, container, false);
        } else {
            rootView = inflater.inflate(R.layout.fragment_lanrotia_waiting, container, false);
        }

        TextView waitingText = (TextView) rootView.findViewById(R.id.waiting_text);
        if (waitingText != null) {
            waitingText.setText(R.string.activation_is_finishing);
        }

        // Polling starts on view creation unless a poll of this fragment is still in flight.
        if (!pollingActive) {
            pollingActive = true;
            SL2PollingTask task = new SL2PollingTask(fragmentActivity.server, context, this, PollingId);
            task.execute();
        }
        return rootView;
    }

    @Override
    public void onDestroyView() {
        // A null rootView tells pollingFinished that the view is gone, so it stops instead of
        // polling again.
        rootView = null;
        super.onDestroyView();
    }

    @Override
    public void pollingFinished(SL2PollingResponse response) {
        LOGGER.debug("pollingFinished");
        pollingActive = false;
        if (rootView == null) {
            // view is gone; polling starts again when the view is created
            return;
        }

        // While the server answers successfully but is still waiting, the next poll starts at
        // once; this code adds no delay between polls.
        if (response.wasSuccessful() && response.isWaiting()) {
            // keep polling
            pollingActive = true;
            SL2PollingTask task = new SL2PollingTask(fragmentActivity.server, context, this, PollingId);
            task.execute();
        } else if (response.isFinished()) {
            LOGGER.debug("response.isFinished() success");
            FragmentUtil.replaceFragment(fragmentActivity, EIDGetStatusFragment.class);
        } else {
            LOGGER.error("pollingFinished erroneous");
            // The activation state is refreshed before the error is reported.
            fragmentActivity.updateActivationState();
            fragmentActivity.handleError(ResultCode.OK_CERTIFICATE_ISSUE_AT_WORK);
        }
    }
}
