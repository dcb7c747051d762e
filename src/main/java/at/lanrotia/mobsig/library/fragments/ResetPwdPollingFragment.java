/*
 * Waits for the password change to be confirmed and then closes the reset on the server.
 * onCreateView starts an SL2PollingTask for PollingId, and pollingFinished starts it again as long
 * as the result is waiting. A finished result starts a PwdResetFinishedTask with the activity's
 * session, and its answer arrives in finished. The pollingActive flag and the rootView reference
 * are shared between the lifecycle methods and the callbacks, so a new poll starts only when none
 * is pending.
 */
package at.lanrotia.mobsig.library.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import at.lanrotia.mobsig.library.PwdResetActivity;
import at.lanrotia.mobsig.library.R;
import at.lanrotia.mobsig.library.ResultCode;
import at.lanrotia.mobsig.library.dataClasses.PwdResetFinishedResponse;
import at.lanrotia.mobsig.library.dataClasses.SL2PollingResponse;
import at.lanrotia.mobsig.library.task.PwdResetFinishedCallback;
import at.lanrotia.mobsig.library.task.PwdResetFinishedTask;
import at.lanrotia.mobsig.library.task.SL2PollingTask;
import at.lanrotia.mobsig.library.task.SL2PollingTaskListener;
import at.lanrotia.mobsig.library.util.FragmentUtil;
import at.lanrotia.mobsig.library.util.ThemeUtil;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ResetPwdPollingFragment extends DefaultFragment implements SL2PollingTaskListener, PwdResetFinishedCallback {
    private final static Logger LOGGER = LoggerFactory.getLogger(ResetPwdPollingFragment.class);

    private View rootView = null;
    /**
     * True from the start of a poll until its pollingFinished call. This stops onCreateView from
     * starting a second poll when the view is rebuilt mid-poll.
     */
    private boolean pollingActive = false;

    /**
     * Must be set before the view is created, because every polling task, including the repeats,
     * is built with the value it holds at that moment.
     */
    public String PollingId = null;

    public ResetPwdPollingFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LOGGER.info("onCreateView");

        title = getString(R.string.oegv_pwd_reset_title);

        rootView = inflater.inflate(R.layout.fragment_oegv_waiting, container, false);

        fragmentActivity.disableBackIcon();

        TextView textView = (TextView) rootView.findViewById(R.id.waiting_text);
        if (textView != null) {
            textView.setText(R.string.pwd_reset_change_pwd_waiting);
        }

        // Polling starts on view creation unless a poll of this fragment is still in flight.
        if (!pollingActive) {
            pollingActive = true;
            new SL2PollingTask(
                    fragmentActivity.server,
                    context,
                    this,
                    PollingId).execute();
        }

        return rootView;

    }

    @Override
    public void onDestroyView() {
        // Cleared so that pollingFinished can tell a result arriving after the view is gone.
        rootView = null;
        super.onDestroyView();
    }

    @Override
    public void pollingFinished(SL2PollingResponse result) {
        LOGGER.debug("pollingFinished");
        // Reset before the view check, so that when the view is gone the next onCreateView starts
        // a fresh poll.
        pollingActive = false;
        if (rootView == null) {
            // view is gone; polling starts again when the view is created
            return;
        }

        if (!result.wasSuccessful()) {
            LOGGER.error("pollingFinished erroneous");
            fragmentActivity.handleError(result.getStatus(), false);
        } else if (result.isWaiting()) {
            // Set again before the new task, so a view rebuilt in the meantime does not start a
            // parallel poll.
            pollingActive = true;
            new SL2PollingTask(
                    fragmentActivity.server,
                    context,
                    this,
                    PollingId
            ).execute();
        } else if (result.isFinished()) {

            // pollingActive stays false during PwdResetFinishedTask, so a view rebuilt at this
            // point would start polling again.
            String _session = ((PwdResetActivity) this.fragmentActivity).getSession();
            new PwdResetFinishedTask(
                    fragmentActivity.server,
                    fragmentActivity.getApiKey(),
                    context,
                    this,
                    _session).execute();
        } else {
            LOGGER.error("pollingFinished erroneous");
            fragmentActivity.handleError(result.getStatus(), false);
        }
    }

    @Override
    public void finished(PwdResetFinishedResponse response) {
        if (!response.wasSuccessful()) {
            fragmentActivity.handleError(response.getStatus(), false);
            return;
        }

        int pwdResetStatus = response.getPwdResetStatus();
        boolean finished = response.getStateIssue();

        // Only status 100 together with a true state issue counts as done. For example, status 100
        // with false, or any other status, shows a dialog that cannot be dismissed and whose
        // button ends with GENERAL_ERROR.
        if (100 == pwdResetStatus && finished) {
            FragmentUtil.replaceFragment(fragmentActivity, ResetPwdFinished.class);

        } else {
            MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(context, ThemeUtil.getDialogResId(context));
            builder.setCancelable(false);
            builder.setTitle(getString(R.string.lanrotia_pwd_reset_dlg_title_11));
            builder.setMessage(getString(R.string.lanrotia_pwd_reset_dlg_msg_11));
            builder.setPositiveButton(R.string.lanrotia_pwd_reset_dlg_btn_11, (dialog, which) -> {
                fragmentActivity.handleError(ResultCode.GENERAL_ERROR);
            });

            try {
                builder.show();
            } catch (Exception ex) {
            }
        }
    }

}
