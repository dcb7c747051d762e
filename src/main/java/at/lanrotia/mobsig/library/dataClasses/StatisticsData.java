/*
 * Keeps a static, process-wide map of integer month keys to integer values and mirrors it to a
 * private SharedPreferences file. load replaces the map with the stored entries, and updateData
 * merges new entries without overwriting. save writes each entry under its key as text. clear
 * empties only the stored file, not the map in memory.
 */
package at.lanrotia.mobsig.library.dataClasses;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class StatisticsData {
    private static final Logger LOGGER =
            LoggerFactory.getLogger(StatisticsData.class);

    private static final String STATISTIC_DATA_PREFERENCES = "StatisticData";

    private static Map<Integer, Integer> data = new HashMap<>();

    public static boolean hasKey(Integer month) {
        return data.containsKey(month);
    }

    public static Integer getValue(Integer month) {
        // Unknown months read as 0, so a missing month and a stored zero look the same.
        if (!data.containsKey(month)) {
            return 0;
        }

        return data.get(month);
    }

    public static void updateData(Map<Integer, Integer> newData) {
        for (Map.Entry<Integer, Integer> e : newData.entrySet()) {
            // Existing keys win: with {3:10} held and {3:12, 4:5} given, the result is {3:10,
            // 4:5}.
            if (!data.containsKey(e.getKey())) {
                data.put(e.getKey(), e.getValue());
            }
        }
    }

    public static void clear(Context oContext) {
        if (oContext == null) {
            return;
        }

        SharedPreferences sp =
                oContext.getSharedPreferences(STATISTIC_DATA_PREFERENCES, Context.MODE_PRIVATE);
        if (sp == null) {
            return;
        }

        SharedPreferences.Editor editor = sp.edit();
        if (editor == null) {
            return;
        }

        editor.clear();
        editor.apply();
    }

    public static boolean save(Context oContext) {
        if (oContext == null) {
            return false;
        }

        SharedPreferences sp =
                oContext.getSharedPreferences(STATISTIC_DATA_PREFERENCES, Context.MODE_PRIVATE);
        if (sp == null) {
            return false;
        }

        SharedPreferences.Editor editor = sp.edit();
        if (editor == null) {
            return false;
        }

        // Adds or replaces stored keys but never removes keys that are absent from the map. apply
        // writes asynchronously, so true means the write was queued, not that it finished.
        for (Map.Entry<Integer, Integer> e : data.entrySet()) {
            String key = String.valueOf(e.getKey());
            editor.putInt(key, e.getValue());
        }

        editor.apply();
        return true;
    }

    public static boolean load(Context oContext) {
        if (oContext == null) {
            return false;
        }

        SharedPreferences sp =
                oContext.getSharedPreferences(STATISTIC_DATA_PREFERENCES, Context.MODE_PRIVATE);
        if (sp == null) {
            return false;
        }

        // The map is emptied before reading, so entries merged in but not yet saved are lost.
        data.clear();

        Map<String, ?> sdata = sp.getAll();
        for (Map.Entry<String, ?> entry : sdata.entrySet()) {
            // Each stored key is read back as a number, so "5" becomes 5; values go through
            // toString before parsing.
            Integer monthKey = Integer.parseInt(entry.getKey());
            Integer monthVal = Integer.parseInt(entry.getValue().toString());
            data.put(monthKey, monthVal);
        }

        return true;
    }
}
