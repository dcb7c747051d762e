/*
 * Maps a JSON object to the two fields minversion and maintenance using Gson, and turns them back
 * into JSON in toString.
 */
package at.lanrotia.mobsig.library.dataClasses;

import com.google.gson.Gson;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ServerInfo {
    private static final Logger LOGGER =
            LoggerFactory.getLogger(ServerInfo.class);

    private int minversion;
    private boolean maintenance;

    /**
     * Any parse failure is logged and yields null, so callers must check for null; absent keys
     * leave the fields at 0 and false.
     */
    public static ServerInfo fromJson(String json) {
        ServerInfo si;
        try {
            Gson g = new Gson();
            si = g.fromJson(json, ServerInfo.class);
        } catch (Exception e) {
            LOGGER.error("Exception", e);
            si = null;
        }
        return si;
    }

    @Override
    public String toString() {
        Gson g = new Gson();
        return g.toJson(this);
    }

    public int getMinversion() {
        return minversion;
    }

    public boolean isMaintenance() {
        return maintenance;
    }
}
