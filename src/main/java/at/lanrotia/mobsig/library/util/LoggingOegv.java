/*
 * Sets up file logging for the library through logback, but only when ThemeUtil reports the Oegv
 * theme; otherwise configureLogging does nothing. The first call that gets past that check creates
 * logs/vda under the app's files directory. It then deletes dated files there that are seven or
 * more days old and attaches a file appender for the current day to the library's logger. A static
 * flag makes later calls return early, so the app identifier read from preferences and the file
 * name stay fixed for the rest of the process.
 */
package at.lanrotia.mobsig.library.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.Logger;
import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.classic.encoder.PatternLayoutEncoder;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.FileAppender;
import ch.qos.logback.core.util.StatusPrinter;

import java.io.File;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import org.slf4j.LoggerFactory;

public final class LoggingOegv {

    private static final String prefKey    = "app-log-uuid";
    /**
     * Age in whole days at which CleanLogDir deletes a dated log file.
     */
    private static final int LOG_ROTATION = 7;
    /**
     * Shared by the file-name builder and CleanLogDir, so the names written and the names parsed
     * follow the same year-month-day layout.
     */
    private static final DateFormat dateFormat =
            new SimpleDateFormat ("yyyy-MM-dd", Locale.GERMAN);

    /**
     * The ###appID### placeholder is filled in by configureLogging; the rest are logback
     * conversion words for timestamp, thread, level, logger name and message.
     */
    private static final String LOG_PATTERN_OEGV =
            " %d{yyyy-MM-dd'T'HH:mm:ss.SSSZ} [###appID###] [LIB-VDA] [0] [%t] %-5level %logger{36} - %msg%n";

    /**
     * Only ever set to true and never reset, so configuration happens at most once per process.
     */
    private static boolean logging_oegv_is_initialized = false;

    private LoggingOegv() {
    }

    public static void configureLogging(Context context) {
        if(!ThemeUtil.isOegv(context)) {
            return;
        }
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
        String appUUID = pref.getString(prefKey, null);
        // A missing stored identifier puts "0" into the pattern in place of the placeholder.
        String logPattern = LOG_PATTERN_OEGV.replaceAll("###appID###", appUUID == null ? "0" : appUUID);

        // The pattern is built before this check, so on repeat calls it is computed and then
        // discarded.
        if(logging_oegv_is_initialized){
            return;
        }
        logging_oegv_is_initialized = true;

        File logFile;
        File storageDir;
        File logdir;
        storageDir = context.getFilesDir();

        // The logs directory and its vda subdirectory are created in two steps. The mkdirs results
        // are ignored, so a failure only shows up when the appender opens the file.
        logdir = new File(storageDir, "logs");
        if (!logdir.exists()) {
            logdir.mkdirs();
        }

        logdir = new File(logdir, "vda");
        if (!logdir.exists()) {
            logdir.mkdirs();
        }

        // Pruning runs before today's file is opened, and today's file has an age of zero days, so
        // it is never deleted here.
        CleanLogDir(logdir);

        LoggerContext logbackContext = (LoggerContext) LoggerFactory.getILoggerFactory();

        FileAppender<ILoggingEvent> fileAppender = new FileAppender<ILoggingEvent>();
        fileAppender.setAppend(true);
        fileAppender.setContext(logbackContext);
        Calendar cal = Calendar.getInstance();
        Date fileDate = cal.getTime();
        // Produces names of the form log-yyyy-MM-dd.txt. The date is taken once here, so the
        // appender keeps writing to this file after midnight until the process restarts.
        String fileName = "log-" + dateFormat.format(fileDate) + ".txt";
        logFile = new File(logdir, fileName);
        fileAppender.setFile(logFile.getAbsolutePath());
        PatternLayoutEncoder patternLayoutEncoder = new PatternLayoutEncoder();
        patternLayoutEncoder.setPattern(LOG_PATTERN_OEGV);
        patternLayoutEncoder.setPattern(logPattern);
        patternLayoutEncoder.setContext(logbackContext);
        patternLayoutEncoder.start();
        fileAppender.setEncoder(patternLayoutEncoder);
        fileAppender.start();

        // Every logger whose name starts with this package inherits the ALL level and writes to
        // this file appender.
        Logger logbackLogger = (Logger) LoggerFactory.getLogger("at.lanrotia.mobsig.library");
        logbackLogger.setLevel(Level.ALL);
        logbackLogger.addAppender(fileAppender);

        // Prints logback's internal status messages, which show whether the encoder and appender
        // started.
        StatusPrinter.print(logbackContext);
    }

    /**
     * Strips the log- prefix and any .txt or .log suffix, then parses the rest as a date. The file
     * is deleted when today's midnight minus that date is at least LOG_ROTATION days. A file named
     * for eight days ago gives 8 and is deleted; one for six days ago gives 6 and stays. Names
     * that fail to parse are left in place.
     */
    private static void CleanLogDir(File logdir) {
        File[] files = logdir.listFiles();
        // listFiles returns null when the directory is missing or unreadable, in which case
        // nothing is pruned.
        if(files == null) {
            return;
        }
        Date fileDate;
        long diff;

        Date newDate;
        // Truncating to midnight makes the difference against a parsed date, which is also at
        // midnight, a whole number of days.
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        newDate = calendar.getTime();

        try {
            for (int i = 0; i < files.length; i++) {
                String fileName = files[i].getName();
                fileName = fileName.replace("log-", "");
                fileName = fileName.replace(".txt", "");
                fileName = fileName.replace(".log", "");

                try {
                    fileDate = dateFormat.parse(fileName);
                    if (fileDate != null) {
                        diff = newDate.getTime() - fileDate.getTime();

                        // The millisecond difference is converted to whole days, dropping any
                        // remainder.
                        boolean shouldDelete = TimeUnit.DAYS.convert(diff, TimeUnit.MILLISECONDS) >= LOG_ROTATION;
                        if (shouldDelete) {
                            files[i].delete();
                        }
                    }
                } catch (ParseException e) {
                }
            }
        } catch (Exception e) {

        }
    }
}
