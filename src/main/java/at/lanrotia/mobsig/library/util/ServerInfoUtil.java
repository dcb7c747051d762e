/*
 * Fetches server info on a background thread at most once per 12 hours. The clock difference, the
 * allowed offset and the advertised app version are kept in static fields shared by all callers.
 * loadServerInfo throttles and schedules the fetch; doServerCall updates the fields and tells the
 * activity whether the clock is off.
 */
package at.lanrotia.mobsig.library.util;

import android.os.AsyncTask;

import at.lanrotia.mobsig.library.activity.BaseLanroTiaActivity;
import at.lanrotia.mobsig.library.constants.SignatureServerConfig;
import at.lanrotia.mobsig.library.preferences.PreferenceData;

import java.util.Calendar;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class ServerInfoUtil {
    private static final Logger LOGGER = LoggerFactory.getLogger(ServerInfoUtil.class);
    private static Calendar lastStarted = null;
    private static long serverClientTimeDiff = 0;
    private static long maxTimeOffset = 90;
    private static String currentVersion = null;

    /**
     * lastStarted is set before the request runs, so even a failed request blocks new attempts for
     * 12 hours. An elapsed 11 h 59 min truncates to 11 hours and returns early; 12 h 0 min passes
     * and fetches again.
     */
    public static void loadServerInfo(final BaseLanroTiaActivity activity) {
        // check calendar for 12 hours
        final Calendar now = Calendar.getInstance();

        if (lastStarted != null) {
            final long diff = now.getTimeInMillis() - lastStarted.getTimeInMillis();
            final long diffHours = TimeUnit.MILLISECONDS.toHours(diff);
            if (diffHours < 12) {
                return;
            }
        }

        lastStarted = now;


        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                doServerCall(activity);
            }
        });
    }


    /**
     * Runs on the AsyncTask background thread, so activity.serverInfoReceived is called off the
     * main thread. currentTime is compared in seconds against the device clock, so maxTimeOffset
     * (default 90) is in seconds: server 1000 and device 1100 give a difference of 100 and report
     * a problem. Fields missing from the JSON keep their previous values; any exception is logged
     * and no callback is made.
     */
    private static void doServerCall(final BaseLanroTiaActivity activity) {
        try {
            final String server = PreferenceData.getServer(activity);
            if (server == null) {
                LOGGER.error("server is null");
                return;
            }
            final String url = SignatureServerConfig.getServerInfoURL(server);
            final String content = LanroTiaClient.getInstance().getData(activity, url);
            if (content == null) {
                LOGGER.error("server info is null");
                return;
            }

            // get values
            final JSONObject jsonObj = new JSONObject(content);
            if (jsonObj.has("currentTime")) {
                serverClientTimeDiff = Math.abs(jsonObj.getLong("currentTime") - (System.currentTimeMillis() / 1000));
            }

            if (jsonObj.has("maxTimeOffset")) {
                maxTimeOffset = jsonObj.getLong("maxTimeOffset");
            }

            if (jsonObj.has("currentAndroidVersion")) {
                currentVersion = jsonObj.getString("currentAndroidVersion");
            }

            activity.serverInfoReceived(serverClientTimeDiff > maxTimeOffset);
        } catch (Exception e) {
            LOGGER.error("exception get server info", e);
        }
    }

    public String GetCurrentVersion() {
        return currentVersion;
    }

    /**
     * Uses the values from the last successful fetch; before any fetch the difference is 0, so
     * this returns false.
     */
    public boolean hasDateTimeProblem() {
        if (serverClientTimeDiff > maxTimeOffset) {
            return true;
        } else {
            return false;
        }
    }
}
