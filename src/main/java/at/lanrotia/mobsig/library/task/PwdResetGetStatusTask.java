/*
 * Queries ComUtil.PwdResetGetStatus off the UI thread with a bindingCert value and passes the
 * reply to a PwdResetGetStatusCallback. The stored app token and AES key are read first. When no
 * key is saved, a response built from false is used and no request is made. onPostExecute hands
 * the result to the listener on the main thread.
 */
package at.lanrotia.mobsig.library.task;

import android.content.Context;
import android.os.AsyncTask;

import at.lanrotia.mobsig.library.dataClasses.PwdResetStatusResponse;
import at.lanrotia.mobsig.library.preferences.PreferenceData;
import at.lanrotia.mobsig.library.util.ComUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PwdResetGetStatusTask extends AsyncTask<Void, Void, Void> {

    private static final Logger LOGGER = LoggerFactory.getLogger(PwdResetGetStatusTask.class);

    private Context context;
    private String apiKey;
    private String server;
    private PwdResetStatusResponse resp;
    /**
     * Passed unchanged to PwdResetGetStatus; this class does not interpret or check it.
     */
    private int bindingCert;
    private PwdResetGetStatusCallback listener;

    public PwdResetGetStatusTask(String server, String apiKey, Context context, PwdResetGetStatusCallback listener, int bindingCert) {
        this.server = server;
        this.apiKey = apiKey;
        this.context = context;
        this.listener = listener;
        this.bindingCert = bindingCert;
        this.resp = null;
    }

    @Override
    protected Void doInBackground(Void... params) {
        String appToken = PreferenceData.getAppToken(context);
        String aeskey = PreferenceData.getAeskeySave(context);

        // Only the presence of the AES key decides whether the request runs.
        if (aeskey != null) {
            LOGGER.debug("doInBackground: pwd reset get status");

            resp = ComUtil.PwdResetGetStatus(context,apiKey,appToken,aeskey,server, bindingCert);

        } else {
            resp = new PwdResetStatusResponse(false);
        }

        return null;
    }

    @Override
    protected void onPostExecute(Void result) {
        listener.pwdResetStatus(resp);
    }
}
