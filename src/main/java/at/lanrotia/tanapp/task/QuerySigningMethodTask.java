/*
 * Asks the server for the current signing method through ComUtil.querySigningMethod on a
 * background thread and stores the response. On the main thread the status and auth code are then
 * handed to the listener, with a missing response reported as FAILURE.
 */
package at.lanrotia.tanapp.task;

import android.content.Context;
import android.os.AsyncTask;

import at.lanrotia.mobsig.library.constants.Status;
import at.lanrotia.mobsig.library.dataClasses.QuerySigningMethodResponse;
import at.lanrotia.mobsig.library.util.ComUtil;

/**
 * A small task for querying the signing method.
 */
public class QuerySigningMethodTask extends AsyncTask<Void, Void, Void> {
    private String server;
    private String apiKey;
    private Context context;
    /**
     * Stays null until doInBackground sets it; a null result from ComUtil is mapped to a failure
     * in onPostExecute.
     */
    private QuerySigningMethodResponse response;
    private QuerySigningMethodTaskListener listener;

    public QuerySigningMethodTask(String server, String apiKey, Context context, QuerySigningMethodTaskListener listener) {
        this.server = server;
        this.apiKey = apiKey;
        this.context = context;
        this.listener = listener;
    }

    @Override
    protected Void doInBackground(Void... voids) {
        response = ComUtil.querySigningMethod(server,apiKey,context);
        return null;
    }

    @Override
    protected void onPostExecute(Void unused) {
        // Without a listener the result is dropped.
        if (listener != null) {
            // no response: report a failure without an auth code
            if(response==null)
                listener.receivedQuerySigningMethodResponse(at.lanrotia.mobsig.library.constants.Status.FAILURE,null);
            else
                listener.receivedQuerySigningMethodResponse(response.status,response.authCode);
        }
    }
}
