/*
 * Calls ComUtil.PwdResetSendPostTan for a password-reset session off the UI thread, forwarding the
 * electronicDelivery flag, and reports the reply to a PwdResetSendPostTanTaskCallback.
 * doInBackground reads the stored app token and AES key. With a key it makes the request; without
 * one it builds a response from false and contacts nothing. onPostExecute then hands the response
 * to the listener on the main thread.
 */
package at.lanrotia.mobsig.library.task;

import android.content.Context;
import android.os.AsyncTask;

import at.lanrotia.mobsig.library.dataClasses.PwdResetSendPostTanResponse;
import at.lanrotia.mobsig.library.preferences.PreferenceData;
import at.lanrotia.mobsig.library.util.ComUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PwdResetSendPostTanTask  extends AsyncTask<Void, Void, Void> {


    private static final Logger LOGGER = LoggerFactory.getLogger(PwdResetSendPostTanTask.class);

    private Context context;
    private String apiKey;
    private String server;
    private PwdResetSendPostTanResponse resp = null;
    private PwdResetSendPostTanTaskCallback listener;
    private String sessionId;
    /**
     * Forwarded as given to PwdResetSendPostTan; this class does not branch on it.
     */
    private boolean electronicDelivery;

    public PwdResetSendPostTanTask(String server, String apiKey, Context context,
                                   PwdResetSendPostTanTaskCallback listener,
                                   String sessionId, boolean electronicDelivery) {
        this.server = server;
        this.apiKey = apiKey;
        this.context = context;
        this.listener = listener;
        this.sessionId = sessionId;
        this.electronicDelivery = electronicDelivery;
    }

    @Override
    protected Void doInBackground(Void... params) {
        String appToken = PreferenceData.getAppToken(context);
        String aeskey = PreferenceData.getAeskeySave(context);

        // The app token is not checked here; only a missing AES key skips the request.
        if (aeskey != null) {
            LOGGER.debug("doInBackground: pwd reset start");

            resp = ComUtil.PwdResetSendPostTan(context,apiKey,appToken,aeskey,server, sessionId, electronicDelivery);

        } else {
            resp = new PwdResetSendPostTanResponse(false);
        }

        return null;
    }

    @Override
    protected void onPostExecute(Void result) {
        listener.postTanSent(resp);
    }
}
