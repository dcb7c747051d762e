/*
 * Submits a signature without blocking the UI thread. doInBackground passes the stored server, API
 * key, TAN, signature and session id to ComUtil.submitSignature and keeps the returned Status.
 * onPostExecute then hands that Status to the listener on the main thread.
 */
package at.lanrotia.mobsig.library.task;

import android.content.Context;
import android.os.AsyncTask;

import at.lanrotia.mobsig.library.constants.Status;
import at.lanrotia.mobsig.library.util.ComUtil;

public class SubmitSignatureTask extends AsyncTask<Void, Void, Void> {

    private String server;
    private String apiKey;
    private Context context;
    private SubmitSignatureListener listener;
    private String tan;
    private String signature;
    private String sessionId;
    /**
     * Written in doInBackground and read in onPostExecute, which AsyncTask runs only after the
     * background work has returned.
     */
    private at.lanrotia.mobsig.library.constants.Status status;

    public SubmitSignatureTask(String server, String apiKey, Context context, SubmitSignatureListener listener, String tan, String signature, String sessionId) {
        this.server = server;
        this.apiKey = apiKey;
        this.context = context;
        this.listener = listener;
        this.tan = tan;
        this.signature = signature;
        this.sessionId = sessionId;
    }

    @Override
    protected Void doInBackground(Void... params) {
        status = ComUtil.submitSignature(server, apiKey, context, tan, signature, sessionId);
        return null;
    }

    @Override
    protected void onPostExecute(Void result) {
        listener.submitSignatureFinished(status);
    }
}
