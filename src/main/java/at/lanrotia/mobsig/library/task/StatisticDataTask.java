/*
 * Loads statistic data through ComUtil.loadStatisticData on a background thread and hands the
 * StatisticResponse to the listener on the main thread. When no AES key is stored, the listener
 * instead gets a response built with Status.FAILURE, and no request is made.
 */
package at.lanrotia.mobsig.library.task;

import android.content.Context;
import android.os.AsyncTask;

import at.lanrotia.mobsig.library.dataClasses.StatisticResponse;
import at.lanrotia.mobsig.library.preferences.PreferenceData;
import at.lanrotia.mobsig.library.util.ComUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class StatisticDataTask extends AsyncTask<Void, Void, Void> {

    private static final Logger LOGGER = LoggerFactory.getLogger(StatisticDataTask.class);
    private StatisticResponse response;
    private final String server;
    private final Context context;
    private StatisticDataTaskListener listener;
    private final String apiKey;

    public StatisticDataTask(Context context, String apiKey, String server, StatisticDataTaskListener listener) {
        this.server = server;
        this.apiKey = apiKey;
        this.context = context;
        this.listener = listener;
    }

    @Override
    protected Void doInBackground(Void... params) {
        String aeskey = PreferenceData.getAeskeySave(context);
        if (aeskey != null) {
            LOGGER.debug("doInBackground: upgradeFromQR");
            this.response = ComUtil.loadStatisticData(context, apiKey, server);
        } else {
            // FAILURE lets callers handle a missing key the same way as a failed request.
            this.response = new StatisticResponse(at.lanrotia.mobsig.library.constants.Status.FAILURE);
        }
        return null;
    }

    @Override
    protected void onPostExecute(Void v) {
        // The listener must be non-null, because it is called unconditionally.
        listener.statisticDataLoaded(response);
    }
}
