/*
 * Calls ComUtil.PwdResetPostFinishSig for a password-reset session off the UI thread and reports
 * the reply to a PwdResetPostFinishSigTaskCallback. doInBackground loads the stored app token and
 * AES key and sends the request only when a key is present; otherwise it builds a response from
 * false. The response field starts as null and is set on both branches of doInBackground.
 * onPostExecute then passes either that built object or whatever ComUtil returned to the listener
 * on the main thread.
 */
package at.lanrotia.mobsig.library.task;

import android.content.Context;
import android.os.AsyncTask;

import at.lanrotia.mobsig.library.dataClasses.PwdResetPostFinishSigResponse;
import at.lanrotia.mobsig.library.preferences.PreferenceData;
import at.lanrotia.mobsig.library.util.ComUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PwdResetPostFinishSigTask extends AsyncTask<Void, Void, Void> {


    private static final Logger LOGGER = LoggerFactory.getLogger(PwdResetPostFinishSigTask.class);

    private Context context;
    private PwdResetPostFinishSigResponse resp = null;
    private String apiKey;
    private String server;
    private PwdResetPostFinishSigTaskCallback listener;
    private String sessionId;

    public PwdResetPostFinishSigTask(String server, String apiKey, Context context,
                                     PwdResetPostFinishSigTaskCallback listener,
                                     String sessionId) {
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

        if (aeskey != null) {
            LOGGER.debug("doInBackground: pwd reset start");

            resp = ComUtil.PwdResetPostFinishSig(context,apiKey,appToken,aeskey,server, sessionId);

        } else {
            resp = new PwdResetPostFinishSigResponse(false);
        }

        return null;
    }

    @Override
    protected void onPostExecute(Void result) {
        listener.finishSig(resp);
    }
}
