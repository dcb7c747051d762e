/*
 * Runs a QR-based upgrade request off the UI thread, but only when a saved AES key exists in
 * preferences. Without that key it builds a FAILURE response and never contacts the server. Either
 * way the BasicResponse is kept in a field and delivered to the listener from onPostExecute on the
 * main thread, so the listener always gets a response object.
 */
package at.lanrotia.mobsig.library.task;

import android.content.Context;
import android.os.AsyncTask;

import at.lanrotia.mobsig.library.constants.Status;
import at.lanrotia.mobsig.library.dataClasses.BasicResponse;
import at.lanrotia.mobsig.library.preferences.PreferenceData;
import at.lanrotia.mobsig.library.util.ComUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UpgradeFromQRTask extends AsyncTask<Void, Void, Void> {

    private final static Logger LOGGER = LoggerFactory.getLogger(UpgradeFromQRTask.class);
    private BasicResponse response;

    private final String server;
    private final String apiKey;
    private final Context context;
    private final String sid;
    private UpgradeFromQRTaskListener listener;

    public UpgradeFromQRTask(Context context, String apiKey, String server, String sid, UpgradeFromQRTaskListener listener) {
        this.server = server;
        this.apiKey = apiKey;
        this.context = context;
        this.listener = listener;
        this.sid = sid;
    }

    @Override
    protected Void doInBackground(Void... params) {
        // The saved AES key is the only gate for the network call; the else branch still fills
        // response, so onPostExecute never passes a null from a skipped request.
        if (PreferenceData.getAeskeySave(context) != null) {
            LOGGER.debug("doInBackground: upgradeFromQR");
            response = ComUtil.upgradeFromQR(context, apiKey, server, sid);
        } else {
            response = new BasicResponse(at.lanrotia.mobsig.library.constants.Status.FAILURE);
        }
        return null;
    }

    @Override
    protected void onPostExecute(Void result) {
        listener.upgradeFromQrFinished(response);
    }
}
