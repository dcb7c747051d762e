/*
 * Shows a waiting screen and submits the Base64 signature, TAN and session id, which init must
 * supply before the view is created, through SL2PollingIdSubmitSignatureTask. The task reports
 * back through pollingIdReceived. A successful response moves on to SL2PollingFragment with the
 * polling id and the same session id. Failures are reported as NO_NETWORK for network errors, as
 * the server's message when it has one, and otherwise by the response status. A submitted flag,
 * kept in the saved instance state, stops the submit task from running a second time.
 */
package at.lanrotia.mobsig.library.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import at.lanrotia.mobsig.library.R;
import at.lanrotia.mobsig.library.ResultCode;
import at.lanrotia.mobsig.library.constants.Status;
import at.lanrotia.mobsig.library.dataClasses.SL2IdResponse;
import at.lanrotia.mobsig.library.task.SL2PollingIdListener;
import at.lanrotia.mobsig.library.task.SL2PollingIdSubmitSignatureTask;
import at.lanrotia.mobsig.library.util.FragmentUtil;
import at.lanrotia.mobsig.library.util.NotifyUser;
import at.lanrotia.mobsig.library.util.ThemeUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SL2SubmitSignatureFragment extends DefaultFragment implements SL2PollingIdListener
{
    private final static Logger LOGGER = LoggerFactory.getLogger(SL2SubmitSignatureFragment.class);
    private View rootView = null;
    private String sigB64 = null;
    private String tan = null;
    private String sessionId = null;
    /**
     * Becomes true just before the task starts and is restored from saved state, which keeps the
     * submission to one run.
     */
    private boolean submitted = false;
    private static final String KEY_SUBMITTED = "submitted";


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        LOGGER.info("onCreateView");
        title = getActivity().getString(R.string.waiting_head);
        rootView = null;

        if(ThemeUtil.isOegv(context)) {
            rootView = inflater.inflate(R.layout.fragment_oegv_waiting, container, false);
        } else {
            rootView = inflater.inflate(R.layout.fragment_lanrotia_waiting, container, false);
        }

        TextView tv = (TextView) rootView.findViewById(R.id.waiting_text);
        if(tv != null) {
            tv.setText(R.string.waiting_after_fingerprint);
        }

        // The task starts only once per fragment, so recreating the view does not submit the
        // signature again; init must have run before this.
        if (savedInstanceState != null) {
            // When the key is missing, the default keeps the current value of the flag.
            submitted = savedInstanceState.getBoolean(KEY_SUBMITTED, submitted);
        }
        if (!submitted) {
            // The flag is set before execute, so a view recreated while the task is running does
            // not submit again.
            submitted = true;
            final SL2PollingIdSubmitSignatureTask task = new SL2PollingIdSubmitSignatureTask(fragmentActivity.server, fragmentActivity.getApiKey(), context, this, sigB64, sessionId, tan);
            task.execute();
        }

        return rootView;
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        // Only the flag is saved; sigB64, tan and sessionId are held in fields and are not written
        // to the bundle.
        outState.putBoolean(KEY_SUBMITTED, submitted);
    }

    @Override
    public void pollingIdReceived(SL2IdResponse response)
    {
        LOGGER.debug("pollingIdReceived");
        // The polling fragment receives both the new polling id and the session id used for the
        // submission.
        if (response.wasSuccessful()) {
            SL2PollingFragment pf = new SL2PollingFragment();
            pf.PollingId = response.getPollingId();
            pf.SessionId = sessionId;
            FragmentUtil.replaceFragment(fragmentActivity, pf);
        } else if (response.getStatus() == Status.NETWORK_ERROR) {
            fragmentActivity.handleError(ResultCode.NO_NETWORK);
        } else if (null != response.getErrorMessage() && !response.getErrorMessage().isEmpty()) {
            NotifyUser.notifyError(fragmentActivity, response.getErrorMessage());
        } else {
            LOGGER.error("pollingIdReceived erroneous");
            // Any remaining failure is reported by its response status.
            fragmentActivity.handleError(response.getStatus());
        }
    }

    /**
     * Must be called before the fragment is shown, because onCreateView passes these values to the
     * submit task.
     */
    public void init(String sigB64, String tan, String sessionId)
    {
        this.sigB64 = sigB64;
        this.tan = tan;
        this.sessionId = sessionId;
    }

}
