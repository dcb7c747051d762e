/*
 * Submits an eID full-migration request through ComUtil.EidFullMigration with the upgrade flag and
 * document number, using the stored app token and AES key. The SL2IdResponse reaches the
 * SL2PollingIdListener on the main thread. With no stored AES key, the request is skipped and the
 * listener receives null.
 */
package at.lanrotia.mobsig.library.task;

import android.content.Context;
import android.os.AsyncTask;

import at.lanrotia.mobsig.library.dataClasses.SL2IdResponse;
import at.lanrotia.mobsig.library.preferences.PreferenceData;
import at.lanrotia.mobsig.library.util.ComUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SubmitEidFullMigrationTask extends AsyncTask<Void, Void, Void> {

    private static final Logger LOGGER = LoggerFactory.getLogger(SubmitEidFullMigrationTask.class);

    private SL2IdResponse response;
    private String server;
    private String apiKey;
    private String sid;
    private Context context;
    private final SL2PollingIdListener activity;
    /**
     * Forwarded unchanged as the upgrade argument of EidFullMigration.
     */
    private boolean upgrade;
    private String docNumber;
    private String docType;

    public SubmitEidFullMigrationTask(String server, String apiKey, Context context, SL2PollingIdListener activity, String sid, boolean upgrade, String docNumber) {
        this.server = server;
        this.apiKey = apiKey;
        this.context = context;
        this.activity = activity;
        this.sid = sid;
        this.upgrade = upgrade;
        this.docNumber = docNumber;
    }

    @Override
    protected Void doInBackground(Void... params) {
        // Both values are read from PreferenceData on the worker thread, before the request is
        // made.
        String appToken = PreferenceData.getAppToken(context);
        String aeskey = PreferenceData.getAeskeySave(context);
        if(aeskey != null){
            LOGGER.debug("doInBackground: SubmitEidUpgradeConfirmationNewTask");
            this.response = ComUtil.EidFullMigration(context, apiKey, appToken,aeskey, server, sid, upgrade, docNumber);
        }
        return null;
    }

    @Override
    protected void onPostExecute(final Void v) {
        // There is no null check on the listener or the response, so the listener must accept
        // null.
        this.activity.pollingIdReceived(this.response);
    }
}
