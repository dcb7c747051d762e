/*
 * Calls ComUtil.PwdResetFinished for a password-reset session off the UI thread and reports the
 * reply to a PwdResetFinishedCallback. doInBackground loads the stored app token and AES key. With
 * a key it makes the call; without one it builds a response from false and makes no request.
 * onPostExecute delivers the response to the listener on the main thread.
 */
package at.lanrotia.mobsig.library.task;

import android.content.Context;
import android.os.AsyncTask;

import at.lanrotia.mobsig.library.dataClasses.PwdResetFinishedResponse;
import at.lanrotia.mobsig.library.preferences.PreferenceData;
import at.lanrotia.mobsig.library.util.ComUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class PwdResetFinishedTask extends AsyncTask<Void, Void, Void> {

    private static final Logger LOGGER = LoggerFactory.getLogger(PwdResetFinishedTask.class);

    private Context context;
    private PwdResetFinishedResponse resp = null;
    private String apiKey;
    private String server;
    private PwdResetFinishedCallback listener;
    private String sessionId;

    public PwdResetFinishedTask(String server, String apiKey, Context context, PwdResetFinishedCallback listener, String sessionId) {
        this.server = server;
        this.apiKey = apiKey;
        this.context = context;
        this.listener = listener;
        this.sessionId = sessionId;
    }

    @Override
    protected Void doInBackground(Void... params) {
        String appToken = PreferenceData.getAppToken(context);
        String aeskey = PreferenceData.getAeskeySave(context);

        // Without a stored AES key the server is not contacted, yet the listener still gets a
        // response object.
        if (aeskey != null) {
            LOGGER.debug("doInBackground: pwd reset start");

            resp = ComUtil.PwdResetFinished(context,apiKey,appToken,aeskey,server, sessionId);

        } else {
            resp = new PwdResetFinishedResponse(false);
        }

        return null;
    }

    @Override
    protected void onPostExecute(Void result) {
        listener.finished(resp);
    }
}
