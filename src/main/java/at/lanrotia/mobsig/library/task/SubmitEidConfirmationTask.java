/*
 * Sends the user's eID confirmation answer, the yes/no choice plus the checkbox states, to the
 * server through ComUtil.EidConfirmation. The stored app token and AES key are passed along with
 * it. The resulting SL2IdResponse goes to the SL2PollingIdListener on the main thread. If no AES
 * key is stored, no request is made and the listener receives null, so implementations must handle
 * a null response.
 */
package at.lanrotia.mobsig.library.task;

import android.content.Context;
import android.os.AsyncTask;

import at.lanrotia.mobsig.library.dataClasses.SL2IdResponse;
import at.lanrotia.mobsig.library.preferences.PreferenceData;
import at.lanrotia.mobsig.library.util.ComUtil;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * submits the eID confirmation to the server
 */
public class SubmitEidConfirmationTask extends AsyncTask<Void, Void, Void> {

    private static final Logger LOGGER = LoggerFactory.getLogger(SubmitEidConfirmationTask.class);
    private SL2IdResponse response;
    private String server;
    private String apiKey;
    private String sid;
    private Context context;
    private final SL2PollingIdListener activity;
    private boolean yesPressed;
    /**
     * Passed through as is; its order and length are up to the caller and EidConfirmation.
     */
    private List<Boolean> checkboxValues;

    public SubmitEidConfirmationTask(String server, String apiKey, Context context, SL2PollingIdListener activity, String sid, boolean yesPressed, List<Boolean> checkboxValues) {
        this.server = server;
        this.apiKey = apiKey;
        this.context = context;
        this.activity = activity;
        this.sid = sid;
        this.yesPressed = yesPressed;
        this.checkboxValues = checkboxValues;
    }

    @Override
    protected Void doInBackground(Void... params) {
        // The app token is read even when the key check below fails; only the key decides whether
        // the request is sent.
        String appToken = PreferenceData.getAppToken(context);
        String aeskey = PreferenceData.getAeskeySave(context);
        if(aeskey != null){
            LOGGER.debug("doInBackground: SubmitEidConfirmationTask");
            this.response = ComUtil.EidConfirmation(context, apiKey, appToken,aeskey, server, sid, yesPressed, checkboxValues);
        }
        return null;
    }

    @Override
    protected void onPostExecute(final Void v) {
        this.activity.pollingIdReceived(this.response);
    }
}
