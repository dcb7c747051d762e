/*
 * Sends an SL2 command token, with a return URL and the calling package's name and public key,
 * through SL2Communicator.submitToken on a worker thread. It then reports the SL2Response on the
 * main thread. Without a stored AES key it skips the request and reports SL2Response(false, -1).
 * The listener is optional: with a null listener the result is simply dropped.
 */
package at.lanrotia.mobsig.library.task;

import android.content.Context;
import android.os.AsyncTask;

import at.lanrotia.mobsig.library.dataClasses.SL2Response;
import at.lanrotia.mobsig.library.preferences.PreferenceData;
import at.lanrotia.mobsig.library.util.SL2Communicator;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * submits the SL2 command token in a background thread
 */
public class SL2Task1 extends AsyncTask<Void, Void, Void> {

    private static final Logger LOGGER = LoggerFactory.getLogger(SL2Task1.class);
    private SL2Response response;
    private final String server;
    private final String apiKey;
    private final Context context;
    private final SL2Task1Listener listener;
    private final String sl2command;
    private final String slIPCReturnUrl;
    private final String packageName;
    private final String packagePubKey;

    public SL2Task1(String server, String apiKey, Context context, SL2Task1Listener listener, String sl2command, String slIPCReturnUrl, String packageName, String packagePubKey) {
        this.server = server;
        this.apiKey = apiKey;
        this.context = context;
        this.listener = listener;
        this.sl2command = sl2command;
        this.packageName = packageName;
        this.packagePubKey = packagePubKey;
        this.slIPCReturnUrl = slIPCReturnUrl;
    }

    @Override
    protected Void doInBackground(Void... params) {
        String aeskey = PreferenceData.getAeskeySave(context);
        if (aeskey != null) {
            LOGGER.debug("doInBackground: sl2 submit token");
            this.response = SL2Communicator.submitToken(server, apiKey, context, sl2command, slIPCReturnUrl, packageName, packagePubKey);
        } else {
            // Local failure result with -1 as the second argument, returned without any network
            // call.
            this.response = new SL2Response(false, -1);
        }
        return null;
    }

    @Override
    protected void onPostExecute(final Void v) {
        // The null check lets callers start the task without waiting for a result.
        if(this.listener != null) {
            this.listener.task1finished(this.response);
        }
    }
}
