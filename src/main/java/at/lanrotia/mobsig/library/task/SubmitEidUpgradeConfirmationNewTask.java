/*
 * Sends the eID upgrade confirmation for a session through ComUtil.EidConfirmationNew, with the
 * stored app token and AES key, on a worker thread. It passes the SL2IdResponse to the listener on
 * the main thread. Unlike SubmitEidConfirmationTask, it takes no user choices. Without a stored
 * key nothing is sent, and the listener receives null.
 */
package at.lanrotia.mobsig.library.task;

import android.content.Context;
import android.os.AsyncTask;

import at.lanrotia.mobsig.library.dataClasses.SL2IdResponse;
import at.lanrotia.mobsig.library.preferences.PreferenceData;
import at.lanrotia.mobsig.library.util.ComUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * submits the eID upgrade confirmation to the server
 *
 */
public class SubmitEidUpgradeConfirmationNewTask extends AsyncTask<Void, Void, Void> {
    private static final Logger LOGGER = LoggerFactory.getLogger(SubmitEidUpgradeConfirmationNewTask.class);
    private SL2IdResponse response;
    private String server;
    private String apiKey;
    private String sid;
    private Context context;
    private final SL2PollingIdListener activity;

    public SubmitEidUpgradeConfirmationNewTask(String server, String apiKey, Context context, SL2PollingIdListener activity, String sid) {
        this.server = server;
        this.apiKey = apiKey;
        this.context = context;
        this.activity = activity;
        this.sid = sid;
    }

    @Override
    protected Void doInBackground(Void... params) {
        String appToken = PreferenceData.getAppToken(context);
        String aeskey = PreferenceData.getAeskeySave(context);
        // Unlike the SL2 tasks, the key value itself is forwarded to the server call, not just
        // checked for presence.
        if(aeskey != null){
            LOGGER.debug("doInBackground: SubmitEidUpgradeConfirmationNewTask");
            this.response = ComUtil.EidConfirmationNew(context, apiKey, appToken,aeskey, server, sid);
        }
        return null;
    }

    @Override
    protected void onPostExecute(final Void v) {
        this.activity.pollingIdReceived(this.response);
    }
}
