/*
 * Fetches the next command for an SL2 session through SL2Communicator.getNextCommand off the UI
 * thread and passes it to an SL2GetCommandTaskListener. Unlike the reset tasks it reads only the
 * stored AES key, and uses it solely to decide whether to call the server; the key itself is not
 * passed on.
 */
package at.lanrotia.mobsig.library.task;

import android.content.Context;
import android.os.AsyncTask;

import at.lanrotia.mobsig.library.dataClasses.SL2CommandResponse;
import at.lanrotia.mobsig.library.preferences.PreferenceData;
import at.lanrotia.mobsig.library.util.SL2Communicator;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SL2GetCommandTask extends AsyncTask<Void, Void, Void> {

    private static final Logger LOGGER = LoggerFactory.getLogger(SL2GetCommandTask.class);

    private Context context;
    private String apiKey;
    private String server;
    private SL2CommandResponse response;
    private SL2GetCommandTaskListener listener;
    private String sid;

    public SL2GetCommandTask(String server, String apiKey, Context context, SL2GetCommandTaskListener listener, String sid) {
        this.server = server;
        this.apiKey = apiKey;
        this.context = context;
        this.listener = listener;
        this.sid = sid;
    }

    @Override
    protected Void doInBackground(Void... params) {
        String aeskey = PreferenceData.getAeskeySave(context);

        if (aeskey != null) {
            LOGGER.debug("doInBackground: sl2 do step 2");

            response = SL2Communicator.getNextCommand(server, apiKey, context, sid);

        } else {
            // Without a stored key no request is made and the listener receives a response built
            // from false.
            response = new SL2CommandResponse(false);
        }

        return null;
    }

    @Override
    protected void onPostExecute(Void result) {
        listener.commandReceived(response);
    }
}
