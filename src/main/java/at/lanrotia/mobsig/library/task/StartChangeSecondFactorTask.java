/*
 * Asks the server, through ComUtil.startChangeSecondFactor, to start a second-factor change for
 * the given session ID. The TANResponse goes to an optional listener on the main thread. When no
 * AES key is stored, it reports a default-constructed TANResponse instead of calling the server.
 */
package at.lanrotia.mobsig.library.task;

import android.content.Context;
import android.os.AsyncTask;

import at.lanrotia.mobsig.library.dataClasses.TANResponse;
import at.lanrotia.mobsig.library.preferences.PreferenceData;
import at.lanrotia.mobsig.library.util.ComUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class StartChangeSecondFactorTask extends AsyncTask<Void, Void, Void> {

    private static final Logger LOGGER = LoggerFactory.getLogger(StartChangeSecondFactorTask.class);
    private TANResponse response;
    private final String server;
    private final Context context;
    private StartChangeSecondFactorTaskListener listener;
    private final String apiKey;
    private final String sid;

    /**
     * The parameter order is context, apiKey, server, sid, unlike the SL2 tasks, which take server
     * first.
     */
    public StartChangeSecondFactorTask(Context context, String apiKey, String server, String sid, StartChangeSecondFactorTaskListener listener) {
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
            LOGGER.debug("doInBackground: upgradeFromQR");
            this.response = ComUtil.startChangeSecondFactor(context, apiKey, server, sid);
        } else {
            this.response = new TANResponse();
        }
        return null;
    }

    @Override
    protected void onPostExecute(Void v){
        // A null listener is allowed; the response is then dropped.
        if(listener != null){
            listener.startChangeSecondFactorTaskFinished(response);
        }
    }
}
