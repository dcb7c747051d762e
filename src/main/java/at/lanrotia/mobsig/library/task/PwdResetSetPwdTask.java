/*
 * Calls ComUtil.PwdResetChangePwd off the UI thread with a session id, a new password and a
 * one-time code, then reports the reply to a PwdResetSetPwdCallback. doInBackground reads the
 * stored app token and AES key. The request is made only when a key is stored; otherwise a
 * response built from false is used. onPostExecute delivers that response to the listener on the
 * main thread.
 */
package at.lanrotia.mobsig.library.task;

import android.content.Context;
import android.os.AsyncTask;

import at.lanrotia.mobsig.library.dataClasses.PwdResetSetPwdResponse;
import at.lanrotia.mobsig.library.preferences.PreferenceData;
import at.lanrotia.mobsig.library.util.ComUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PwdResetSetPwdTask extends AsyncTask<Void, Void, Void> {

    private static final Logger LOGGER = LoggerFactory.getLogger(PwdResetSetPwdTask.class);

    private Context context;
    private String apiKey;
    private String server;
    private PwdResetSetPwdResponse resp = null;
    private PwdResetSetPwdCallback listener;
    private String sessionId;
    /**
     * Password and code are kept as plain strings until the task runs and are forwarded unchanged.
     */
    private String pwd;
    private String otp;

    public PwdResetSetPwdTask(String server, String apiKey, Context context, PwdResetSetPwdCallback listener, String sessionId, String pwd, String otp) {
        this.server = server;
        this.apiKey = apiKey;
        this.context = context;
        this.listener = listener;
        this.sessionId = sessionId;
        this.pwd = pwd;
        this.otp = otp;
    }

    @Override
    protected Void doInBackground(Void... params) {
        String appToken = PreferenceData.getAppToken(context);
        String aeskey = PreferenceData.getAeskeySave(context);

        if (aeskey != null) {
            LOGGER.debug("doInBackground: pwd reset start");

            resp = ComUtil.PwdResetChangePwd(context,apiKey,appToken,aeskey,server, sessionId, pwd, otp);

        } else {
            resp = new PwdResetSetPwdResponse(false);
        }

        return null;
    }

    @Override
    protected void onPostExecute(Void result) {
        listener.pwdChanged(resp);
    }
}
