/*
 * Registers a push ID with the server through ComUtil.setPushId on a background thread, but only
 * when an AES key is stored. The callback is optional, and the short constructor leaves it null.
 * onPostExecute calls it only when a callback exists and a status was produced, so a missing key
 * or a null status means no notification at all.
 */
package at.lanrotia.mobsig.library.task;

import android.content.Context;
import android.os.AsyncTask;

import at.lanrotia.mobsig.library.fragments.GetSignerInfoFragment;
import at.lanrotia.mobsig.library.preferences.PreferenceData;
import at.lanrotia.mobsig.library.util.ComUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SetPushIdTask extends AsyncTask<Void, Void, Void> {
    private static final Logger LOGGER = LoggerFactory.getLogger(GetSignerInfoFragment.class);
    /**
     * Stays null when no AES key is stored, since no fallback status is assigned.
     */
    private at.lanrotia.mobsig.library.constants.Status status;
    private String server;
    private String apiKey;
    private String pushId;
    private Context context;
    private SetPushIdTaskCallback callback;

    /**
     * Fire-and-forget form: the result of the submission is discarded.
     */
    public SetPushIdTask(Context context, String server, String apiKey, String pushId){
        this.context = context;
        this.server = server;
        this.apiKey = apiKey;
        this.pushId = pushId;
        this.callback = null;
    }

    public SetPushIdTask(Context context, String server, String apiKey, String pushId, SetPushIdTaskCallback callback) {
        this.context = context;
        this.server = server;
        this.apiKey = apiKey;
        this.pushId = pushId;
        this.callback = callback;
    }

    @Override
    protected Void doInBackground(Void... params) {
        String aeskey = PreferenceData.getAeskeySave(context);
        if (aeskey != null) {
            LOGGER.debug("doInBackground: SetPushIdTask");
            status = ComUtil.setPushId(server, apiKey, context, pushId);
        }
        return null;
    }

    @Override
    protected void onPostExecute(Void v){
        if(callback != null && status != null) {
            callback.pushIdSubmitted(status);
        }
    }
}
