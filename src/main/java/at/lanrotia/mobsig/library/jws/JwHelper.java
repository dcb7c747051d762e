package at.lanrotia.mobsig.library.jws;

import android.util.Base64;

import java.nio.charset.StandardCharsets;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *  @brief   small helper for JSON Web Token related task
 */
public class JwHelper {

    private static final Logger LOGGER = LoggerFactory.getLogger(JwHelper.class);

    public static String base64UrlEncode(String in) {
        return base64UrlEncode(in.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * @brief                              do the url base64 encoding as described in specs
     * @param in                           the data for conversion
     * @return                             null on error, otherwise the encoded data
     */
    public static String base64UrlEncode(byte[] in) {
        try {
            // Android's encoder adds padding and line breaks; stripping them gives the unpadded
            // single-line base64url form that JWS/JWE require.
            return Base64.encodeToString(in, Base64.URL_SAFE).replaceAll("(\r|\n|=)", "");
        } catch (Exception e) {
            LOGGER.error("exception base64url encode", e);
            return null;
        }
    }

    /**
     * @brief                              do the url base64 decoding as described in specs
     * @param in                           the base64 url encoded data
     * @return                             null on error, decoded data otherwise
     */
    public static byte[] base64UrlDecode(String in) {
        if (null == in)
            return null;
        try {
            // Padding and line breaks are removed before decoding, so both padded and unpadded
            // input are accepted; invalid input gives null, not an exception.
            return Base64.decode(in.replaceAll("(\r|\n|=)", ""), Base64.URL_SAFE);
        } catch (Exception e) {
            LOGGER.error("exception url base64 decode", e);
            return null;
        }
    }

    /**
     * Returns null when the input is null or not valid base64url.
     */
    public static String base64UrlDecodeToString(String in) {
        try {
            byte[] tmp = JwHelper.base64UrlDecode(in);
            return (null == tmp) ? null : new String(tmp, StandardCharsets.UTF_8);
        } catch (Exception ex) {
            LOGGER.error("exception base64url decode (to string)", ex);
            return null;
        }
    }
}
