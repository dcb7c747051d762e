/*
 * Polls the signature server once for the given poll ID. It builds the polling URL, opens an HTTPS
 * GET, lets SL2Communicator.poll read the reply, and reports an SL2PollingResponse to the listener
 * on the main thread. Any exception, and a missing AES key, both become SL2PollingResponse(false).
 * The connection is kept in a field so that cancel, called from another thread, can disconnect it
 * while doInBackground is blocked on it.
 */
package at.lanrotia.mobsig.library.task;

import android.content.Context;
import android.os.AsyncTask;

import at.lanrotia.mobsig.library.constants.SignatureServerConfig;
import at.lanrotia.mobsig.library.dataClasses.SL2PollingResponse;
import at.lanrotia.mobsig.library.preferences.PreferenceData;
import at.lanrotia.mobsig.library.util.LanroTiaClient;
import at.lanrotia.mobsig.library.util.SL2Communicator;

import javax.net.ssl.HttpsURLConnection;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SL2PollingTask extends AsyncTask<Void, Void, Void> {

    private static final Logger LOGGER = LoggerFactory.getLogger(SL2PollingTask.class);

    private SL2PollingResponse response;
    private String server;
    private Context context;
    private String pollId;
    /**
     * Non-null only while a request is in flight; the finally block clears it after disconnecting.
     */
    private HttpsURLConnection connection;
    private SL2PollingTaskListener listener;

    public SL2PollingTask(String server, Context context, SL2PollingTaskListener listener, String pollId) {
        this.server = server;
        this.context = context;
        this.listener = listener;
        this.pollId = pollId;
    }

    @Override
    protected Void doInBackground(Void... params) {
        String aeskey = PreferenceData.getAeskeySave(context);
        if (aeskey != null) {
            LOGGER.debug("doInBackground: sl2 do step 2");
            String url = SignatureServerConfig.getPollingURL(server, pollId);
            try {
                connection = LanroTiaClient.getHttpsURLConnection(url, "GET", "text/html; charset=utf-8");
                response = SL2Communicator.poll(context, connection);
            } catch (Exception e) {
                LOGGER.error("Exception", e);
                LanroTiaClient.onConnectionException(e);
                response = new SL2PollingResponse(false);
            } finally {
                if (connection != null) {
                    connection.disconnect();
                }
                connection = null;
            }
        } else {
            this.response = new SL2PollingResponse(false);
        }
        return null;
    }

    @Override
    protected void onPostExecute(final Void v) {
        listener.pollingFinished(this.response);
    }

    public void cancel(){
        super.onCancelled(); //does nothing...
        // cancel(true) interrupts the worker and makes AsyncTask call onCancelled instead of
        // onPostExecute, so the listener gets no result. The disconnect below then breaks any
        // network call still blocked on the connection.
        this.cancel(true);
        if(connection != null){
            connection.disconnect();
        }
    }
}
