/*
 * Reads one string value out of a JSON object text, logging any failure and returning null.
 */
package at.lanrotia.mobsig.library.util;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JsonUtil
{
    private static final Logger LOGGER = LoggerFactory.getLogger(JsonUtil.class);

    /**
     * Parses data as a JSON object and returns the value under key; malformed JSON or a missing
     * key throws inside the try, is logged, and yields null.
     */
    public static String parse(String key, String data)
    {
        try
        {
            JSONObject obj = new JSONObject(data);
            return obj.getString(key);
        }
        catch(Exception ex)
        {
            LOGGER.error("Exception: ",  ex);
        }

        return null;
    }
}
