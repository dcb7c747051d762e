/*
 * Submits a one-time code for a password-reset session to the server off the UI thread and reports
 * the result to a PwdResetEnterOtpTaskCallback. doInBackground reads the stored app token and AES
 * key. When a key exists it calls ComUtil.PwdResetEnterOtp; otherwise it builds a response from
 * false without contacting the server. onPostExecute then passes that response to the listener on
 * the main thread.
 */
package at.lanrotia.mobsig.library.task;

import android.content.Context;
import android.os.AsyncTask;

import at.lanrotia.mobsig.library.dataClasses.PwdResetEnterOtpResponse;
import at.lanrotia.mobsig.library.preferences.PreferenceData;
import at.lanrotia.mobsig.library.util.ComUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PwdResetEnterOtpTask extends AsyncTask<Void, Void, Void> {

    private static final Logger LOGGER = LoggerFactory.getLogger(PwdResetEnterOtpTask.class);

    private Context context;
    private String apiKey;
    private String server;
    private PwdResetEnterOtpResponse resp;
    private PwdResetEnterOtpTaskCallback listener;
    private String m_sid; // session id
    private String m_otp;

    public PwdResetEnterOtpTask(String server, String apiKey, Context context, PwdResetEnterOtpTaskCallback listener, String sid, String otp) {
        this.server = server;
        this.apiKey = apiKey;
        this.context = context;
        this.listener = listener;
        this.m_sid = sid;
        this.m_otp = otp;
        this.resp = null;
    }

    @Override
    protected Void doInBackground(Void... params) {
        String appToken = PreferenceData.getAppToken(context);
        String aeskey = PreferenceData.getAeskeySave(context);

        // Only the AES key is checked; the app token is passed on as read, even if null.
        if (aeskey != null) {
            LOGGER.debug("doInBackground: pwd reset get status");

            resp = ComUtil.PwdResetEnterOtp(context,apiKey,appToken,aeskey,server, m_sid, m_otp);

        } else {
            resp = new PwdResetEnterOtpResponse(false);
        }

        return null;
    }

    @Override
    protected void onPostExecute(Void result) {
        listener.pwdResetOtpEntered(resp);
    }
}
