/*
 * Fetches the registration status from the server in the background and passes it to a
 * RegStatusTaskCallback. With a stored AES key it calls ComUtil.getRegStatus using the stored app
 * token. An OK reply carries a new AES key that replaces the saved one, and a failed save turns
 * the status into FAILURE. Without a key, or when the call returns null, the callback receives a
 * FAILURE RegStatusData instead.
 */
package at.lanrotia.mobsig.library.task;

import android.content.Context;
import android.os.AsyncTask;

import at.lanrotia.mobsig.library.constants.Status;
import at.lanrotia.mobsig.library.dataClasses.RegStatusData;
import at.lanrotia.mobsig.library.preferences.PreferenceData;
import at.lanrotia.mobsig.library.util.ComUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RegStatusTask extends AsyncTask<Void, Void, Void> {

    private static final Logger LOGGER = LoggerFactory.getLogger(RegStatusTask.class);

    private Context context;
    private String apiKey;
    private String server;
    private RegStatusData resp;
    private RegStatusTaskCallback activity;

    public RegStatusTask(String server, String apiKey, Context context, RegStatusTaskCallback activity) {
        this.server = server;
        this.apiKey = apiKey;
        this.context = context;
        this.activity = activity;
        this.resp = null;

    }

    @Override
    protected Void doInBackground(Void... params) {
        String appToken = PreferenceData.getAppToken(context);
        String aeskey = PreferenceData.getAeskeySave(context);

        if (aeskey != null) {
            LOGGER.debug("doInBackground: RegStatusTask");

            resp = ComUtil.getRegStatus(context, apiKey, appToken, aeskey, server);
            // The new key is saved only for a non-null OK reply; other replies pass through
            // unchanged.
            if (resp != null && resp.isOK()) {
                if (! PreferenceData.setAeskeySave(context, resp.getNewAES(), true)) {
                    resp.status = at.lanrotia.mobsig.library.constants.Status.FAILURE;
                    LOGGER.error("Error save AES key");
                }
            }
        } else {
            LOGGER.error("Error loading AES key");
            resp = new RegStatusData(at.lanrotia.mobsig.library.constants.Status.FAILURE);
        }

        return null;
    }

    @Override
    protected void onPostExecute(Void result) {
        // Covers a null reply from getRegStatus, so the callback always receives an object.
        if (resp == null) {
            resp = new RegStatusData(at.lanrotia.mobsig.library.constants.Status.FAILURE);
        }
        activity.regStatusFinished(resp);
    }
}
