package at.lanrotia.mobsig.library.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Date helpers. SimpleDateFormat is not thread-safe, so a fresh formatter is made per call.
 */
public final class DateUtil {

    private static final Logger LOGGER = LoggerFactory.getLogger(DateUtil.class);

    /** as EidStatusData writes it, e.g. 2024-01-31T12:00:00.000+0100 */
    private static final String FORMAT_WITH_ZONE = "yyyy-MM-dd'T'HH:mm:ss.SSSZ";
    /** as the server sends it, without zone, meant as GMT */
    private static final String FORMAT_SERVER = "yyyy-MM-dd'T'HH:mm:ss";

    /** validity of the self-signed certificates of Keystore keys */
    private static final int CERTIFICATE_VALIDITY_YEARS = 30;

    private DateUtil() {
    }

    /**
     * Parses the format EidStatusData writes, or else the server format (GMT).
     *
     * @throws ParseException if the text is in neither format
     */
    public static Date parse(String date) throws ParseException {
        try {
            // A fixed locale keeps parsing the same whatever the device language is.
            return new SimpleDateFormat(FORMAT_WITH_ZONE, Locale.GERMAN).parse(date);
        } catch (ParseException e) {
            // The text carries no zone, so the formatter's GMT decides. For example,
            // 2024-01-31T12:00:00 is read as 12:00 UTC, which is 13:00 at +0100.
            return gmtFormat(FORMAT_SERVER).parse(date);
        }
    }

    /**
     * The current time in UTC, in the server format.
     */
    public static String getUtcTime() {
        return gmtFormat(FORMAT_SERVER).format(new Date());
    }

    public static Date getNotBefore() {
        return new Date();
    }

    public static Date getNotAfter() {
        Calendar calendar = Calendar.getInstance();
        // This uses the default zone. 29 February plus 30 years becomes 28 February when the
        // target year is no leap year.
        calendar.add(Calendar.YEAR, CERTIFICATE_VALIDITY_YEARS);
        return calendar.getTime();
    }

    /**
     * Seconds from now until validTo; 0 or less means expired. A missing or unreadable date counts
     * as expired (0).
     */
    public static int getValidityInSeconds(String validTo) {
        if (validTo == null || validTo.isEmpty()) {
            return 0;
        }
        try {
            long millis = parse(validTo.trim()).getTime() - System.currentTimeMillis();
            // Division truncates toward zero. 1999 ms left gives 1 second, and -500 ms gives 0,
            // which counts as expired.
            return (int) (millis / 1000);
        } catch (ParseException e) {
            LOGGER.error("validTo not readable: " + validTo);
            return 0;
        }
    }

    private static SimpleDateFormat gmtFormat(String pattern) {
        SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.GERMAN);
        format.setTimeZone(TimeZone.getTimeZone("GMT"));
        return format;
    }
}
