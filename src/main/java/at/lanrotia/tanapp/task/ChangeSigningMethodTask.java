/*
 * Sends a new signing method to the server through ComUtil.changeSigningMethod on a background
 * thread and keeps the returned status. Afterwards, on the main thread, the status and the
 * requested auth code type go to the listener.
 */
package at.lanrotia.tanapp.task;

import android.content.Context;
import android.os.AsyncTask;

import at.lanrotia.mobsig.library.constants.Status;
import at.lanrotia.mobsig.library.util.ComUtil;

/**
 * A task to change the signing method on the server.
 */
public class ChangeSigningMethodTask extends AsyncTask<Void, Void, Void> {
    private String server;
    private String apiKey;
    private Context context;
    private int authCodeType;
    /**
     * Written in doInBackground and read in onPostExecute, which AsyncTask runs after the
     * background work finishes.
     */
    private at.lanrotia.mobsig.library.constants.Status status;
    private ChangeSigningMethodTaskListener listener;

    public ChangeSigningMethodTask(String server, String apiKey, Context context, ChangeSigningMethodTaskListener listener,int authCodeType) {
        this.server = server;
        this.apiKey = apiKey;
        this.context = context;
        this.listener = listener;
        this.authCodeType = authCodeType;
    }

    @Override
    protected Void doInBackground(Void... voids) {
        status = ComUtil.changeSigningMethod(server,apiKey,context,authCodeType);
        return null;
    }

    @Override
    protected void onPostExecute(Void unused) {
        if (listener != null) {
            // The requested type is passed back so the listener knows which change this status
            // belongs to.
            listener.receivedChangeSigningMethodResponse(status,authCodeType);
        }
    }

}
