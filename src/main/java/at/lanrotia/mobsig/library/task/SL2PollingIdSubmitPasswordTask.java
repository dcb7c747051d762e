/*
 * Runs SL2Communicator.submitUserPass off the UI thread and hands the resulting SL2IdResponse to
 * an SL2PollingIdListener on the UI thread. doInBackground fills the response field, and AsyncTask
 * then calls onPostExecute on the main thread, which reads it. That field is the only state passed
 * between the two threads. Without a stored AES key no request is sent, and a failure response is
 * delivered instead.
 */
package at.lanrotia.mobsig.library.task;

import android.content.Context;
import android.os.AsyncTask;

import at.lanrotia.mobsig.library.dataClasses.SL2IdResponse;
import at.lanrotia.mobsig.library.preferences.PreferenceData;
import at.lanrotia.mobsig.library.util.SL2Communicator;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * submits the user's password in the background in order to receive a new polling ID
 */
public class SL2PollingIdSubmitPasswordTask extends AsyncTask<Void, Void, Void> {
    private static final Logger LOGGER = LoggerFactory.getLogger(SL2PollingIdSubmitPasswordTask.class);
    /**
     * Set on both branches of doInBackground before onPostExecute reads it, so the listener never
     * sees an unset field from this class.
     */
    private SL2IdResponse response;
    private final String server;
    private final String mobilePhoneNumber;
    private final String password;
    private final String apiKey;
    private final String sid;
    private final Context context;
    private SL2PollingIdListener listener;
    private final boolean sl2;

    public SL2PollingIdSubmitPasswordTask(String server, String apiKey, Context context, SL2PollingIdListener listener, String mobilePhoneNumber, String password, String sid, boolean sl2) {
        this.server = server;
        this.apiKey = apiKey;
        this.context = context;
        this.listener = listener;
        this.mobilePhoneNumber = mobilePhoneNumber;
        this.password = password;
        this.sid = sid;
        this.sl2 = sl2;
    }

    @Override
    protected Void doInBackground(Void... params) {
        String aeskey = PreferenceData.getAeskeySave(context);
        // A missing key short-circuits to SL2IdResponse(false) rather than contacting the server.
        if (aeskey != null) {
            LOGGER.debug("doInBackground: sl2 do step 2");
            this.response = SL2Communicator.submitUserPass(server, apiKey, context, mobilePhoneNumber, password, sid, sl2);
        } else {
            this.response = new SL2IdResponse(false);
        }
        return null;
    }

    @Override
    protected void onPostExecute(final Void v) {
        this.listener.pollingIdReceived(this.response);
    }
}
