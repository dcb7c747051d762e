/*
 * Starts a migration for the given session ID through ComUtil.startMigration on a worker thread,
 * then passes the TANResponse to the listener on the main thread. A missing AES key yields a
 * default-constructed TANResponse without contacting the server.
 */
package at.lanrotia.mobsig.library.task;

import android.content.Context;
import android.os.AsyncTask;

import at.lanrotia.mobsig.library.dataClasses.TANResponse;
import at.lanrotia.mobsig.library.preferences.PreferenceData;
import at.lanrotia.mobsig.library.util.ComUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class StartMigrationTask extends AsyncTask<Void, Void, Void> {

    private static final Logger LOGGER = LoggerFactory.getLogger(StartMigrationTask.class);
    private TANResponse response;
    private final String server;
    private final Context context;
    private StartMigrationTaskListener listener;
    private final String apiKey;
    private final String sid;

    /**
     * Same argument order as StartChangeSecondFactorTask: context, apiKey, server, sid.
     */
    public StartMigrationTask(Context context, String apiKey, String server, String sid, StartMigrationTaskListener listener) {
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
            this.response = ComUtil.startMigration(context, apiKey, server, sid);
        } else {
            // The no-argument TANResponse is what the listener gets when no key is stored; its
            // fields are whatever that constructor sets.
            this.response = new TANResponse();
        }
        return null;
    }

    @Override
    protected void onPostExecute(Void v){
        // No null check here, so a listener is required.
        listener.startMigrationFinished(response);
    }
}
