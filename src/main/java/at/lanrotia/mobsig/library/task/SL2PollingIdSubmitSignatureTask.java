/*
 * Submits a signature and TAN through SL2Communicator.submitSignature on a background thread and
 * passes the SL2IdResponse to an SL2PollingIdListener on the main thread. The response field
 * carries the result from doInBackground to onPostExecute. It is set on both branches, so the
 * listener receives either the server's answer or SL2IdResponse(false) when no AES key is stored.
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
 * submits the signature in the background in order to receive a new polling ID
 *
 */
public class SL2PollingIdSubmitSignatureTask extends AsyncTask<Void, Void, Void> {
    private static final Logger LOGGER = LoggerFactory.getLogger(SL2PollingIdSubmitSignatureTask.class);
    private SL2IdResponse response;
    private String server;
    private String signature;
    private String tan;
    private String apiKey;
    private String sid;
    private Context context;
    private SL2PollingIdListener listener;

    public SL2PollingIdSubmitSignatureTask(String server, String apiKey, Context context,SL2PollingIdListener listener, String signature, String sid, String tan) {
        this.server = server;
        this.apiKey = apiKey;
        this.context = context;
        this.listener = listener;
        this.signature = signature;
        this.sid = sid;
        this.tan = tan;
    }

    @Override
    protected Void doInBackground(Void... params) {
        String aeskey = PreferenceData.getAeskeySave(context);
        // The stored AES key is only checked for presence here; its value is not passed on to
        // submitSignature.
        if(aeskey != null){
            LOGGER.debug("doInBackground: sl2 do step 2");
            this.response = SL2Communicator.submitSignature(server, apiKey, context, signature, tan, sid);
       } else {
            this.response = new SL2IdResponse(false);
        }
        return null;
    }

    @Override
    protected void onPostExecute(final Void v) {
        // The listener is called without a null check, so it must be non-null at construction.
        this.listener.pollingIdReceived(this.response);
    }
}
