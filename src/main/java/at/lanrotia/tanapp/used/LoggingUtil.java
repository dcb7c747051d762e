package at.lanrotia.tanapp.used;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import androidx.annotation.NonNull;
import androidx.core.content.FileProvider;

import at.lanrotia.mobsig.library.util.SystemInfo;
import at.lanrotia.mobsig.library.util.ThemeUtil;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.Logger;
import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.classic.android.LogcatAppender;
import ch.qos.logback.classic.encoder.PatternLayoutEncoder;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.rolling.RollingFileAppender;
import ch.qos.logback.core.rolling.TimeBasedRollingPolicy;
import ch.qos.logback.core.util.StatusPrinter;

import java.io.File;
import java.util.List;

import org.slf4j.LoggerFactory;

/**
 * This util-class is responsible for the logging of the TAN App. Printing logs to console, as well as to log files.
 */
public final class LoggingUtil {

    private static final int MAX_NUMBER_OF_LOGFILES_TO_KEEP = 20;
    private static final String LOG_PATTERN = "%-27(%d{HH:mm:ss.SSS} [%thread]) %-5level %-40logger{1} - %msg%n";
    private static final String LOG_PATTERN_CONSOLE = "%-5level - %msg%n";
    private static final String LOG_FILE_NAME = "log.txt";
    private static final String ZIP_FILE_NAME = "log.zip";
    private static final String FILE_PROVIDER = "at.lanrotia.tanapp.fileprovider";
    private static final String SUBJECT_START = "TAN App Supportrequest [";
    private static final String SUBJECT_END = "]";
    private static final String SUPPORT_MAIL_ADDRESS = "support@vendor.example";
    private static final String[] SUPPORT_MAIL_ADDRESS_ARRAY = {SUPPORT_MAIL_ADDRESS};
    private static final String MAIL = "message/rfc822";
    private static boolean logging_is_initialized = false;

    private LoggingUtil() {

    }

    /**
     * This method instantiates the components needed for the specific logging configurations.
     *
     * @param activity The current activity. Is needed to create the specific logging files needed for writing the logs
     */
    public static void configureLogging(Activity activity) {
        // For the OeGV theme this returns before any appender is set up, so logback keeps whatever
        // configuration it already had.
        if (ThemeUtil.isOegv(activity.getApplicationContext())) {
            // no logging configuration for the OeGV version
            return;
        }

        // The static flag makes setup run only once per process. Later activities calling this
        // again would otherwise reset the context and add duplicate appenders.
        if (logging_is_initialized) {
            // logging is already initialized, nothing to do
            return;
        }
        logging_is_initialized = true;

        // Both directories must exist before the appender opens its file and before the zip is
        // written.
        ZipUtil.createDirIfNotExisting(getLogDir(activity));
        ZipUtil.createDirIfNotExisting(getZipDir(activity));

        LoggerContext lc = (LoggerContext) LoggerFactory.getILoggerFactory();
        // Removes every appender and setting, including any from a logback config file, so only
        // the two appenders below remain.
        lc.reset(); //delete all existing appenders

        RollingFileAppender<ILoggingEvent> rfAppender = new RollingFileAppender<>();
        rfAppender.setAppend(true);
        rfAppender.setContext(lc);
        rfAppender.setFile(getLogDir(activity) + LOG_FILE_NAME);

        TimeBasedRollingPolicy<ILoggingEvent> rollingPolicy = new TimeBasedRollingPolicy<>();
        // %d uses the default daily date pattern, so each day rolls to a log-<date>.txt. With
        // maxHistory 20, roughly 20 days of rolled files are kept.
        rollingPolicy.setFileNamePattern(getLogDir(activity) + "log-%d.txt");
        rollingPolicy.setMaxHistory(MAX_NUMBER_OF_LOGFILES_TO_KEEP);
        // The policy needs its parent appender set before start(), which reads the appender's
        // settings.
        rollingPolicy.setParent(rfAppender);
        rollingPolicy.setContext(lc);
        rollingPolicy.start();
        // The appender must get its policy and encoder before its own start(), or it will not
        // start correctly.
        rfAppender.setRollingPolicy(rollingPolicy);

        // Append to file
        PatternLayoutEncoder encoder = new PatternLayoutEncoder();
        encoder.setPattern(LOG_PATTERN);
        encoder.setContext(lc);
        encoder.start();

        rfAppender.setEncoder(encoder);
        rfAppender.start();

        // *** ROOT ***
        final Logger rootLogger = (Logger) LoggerFactory.getLogger(Logger.ROOT_LOGGER_NAME);
        // ALL sends every level, including debug and trace, to both the file and logcat.
        rootLogger.setLevel(Level.ALL);
        rootLogger.addAppender(rfAppender);

        // Log to logcat of android
        PatternLayoutEncoder encoder2 = new PatternLayoutEncoder();
        encoder2.setPattern(LOG_PATTERN_CONSOLE);
        encoder2.setContext(lc);
        encoder2.start();

        LogcatAppender logcatAppender = new LogcatAppender();
        logcatAppender.setEncoder(encoder2);
        logcatAppender.setContext(lc);
        logcatAppender.start();

        rootLogger.addAppender(logcatAppender);

        // print logback internal status messages
        StatusPrinter.print(lc);

    }

    /**
     * Create a new {@link Intent} which will serve as the base for sending support mails.
     *
     * @param activity The current activity.
     * @param subject  The subject to be included in the mail.
     * @return {@link Intent} The intent which will open an e-mail program with the correct support mail content.
     */
    @NonNull
    public static Intent createSupportMailIntent(Activity activity, String subject) {
        // The zip is rebuilt from the log directory on every call, overwriting the previous
        // log.zip. A zip failure only returns false and is not checked here, so an old or missing
        // zip may be attached.
        ZipUtil.zipFilesAtPath(getLogDir(activity), getZipName(activity));

        File logZipFile = new File(getZipName(activity));
        // The authority must match the FileProvider declared for the app, and the zip file must
        // lie under a path that provider exposes, or this throws.
        Uri logZipUri = FileProvider.getUriForFile(activity.getBaseContext(),
                FILE_PROVIDER, logZipFile);

        Intent i = new Intent(Intent.ACTION_SEND);
        i.setType(MAIL);
        i.putExtra(Intent.EXTRA_EMAIL, SUPPORT_MAIL_ADDRESS_ARRAY);
        i.putExtra(Intent.EXTRA_TEXT, getLogMailBody(activity));
        i.putExtra(Intent.EXTRA_STREAM, logZipUri);
        // Produces a subject such as "TAN App Supportrequest [abc]" for subject "abc".
        i.putExtra(Intent.EXTRA_SUBJECT, (SUBJECT_START + subject + SUBJECT_END));

        grantPermissions(activity, i, logZipUri);
        return i;
    }

    /**
     * Get the path where the active log files are located.
     *
     * @param activity The current activity.
     * @return {@link String} The logging path.
     */
    @NonNull
    private static String getLogDir(Activity activity) {
        // The path ends with "/" so that createDirIfNotExisting treats it as a directory and the
        // file names can be appended directly.
        return activity.getApplicationContext().getFilesDir() + "/logs/";
    }

    /**
     * Get the directory where the log files are zipped.
     *
     * @param activity The current activity.
     * @return {@link String} The directory path.
     */
    @NonNull
    private static String getZipDir(Activity activity) {
        return activity.getApplicationContext().getFilesDir() + "/LogToSend/";
    }

    /**
     * Get the path of the .zip file containing the log files.
     *
     * @param activity The current activity.
     * @return {@link String} The .zip file path.
     */
    @NonNull
    private static String getZipName(Activity activity) {
        return getZipDir(activity) + ZIP_FILE_NAME;
    }

    /**
     * This method gets the mail body, an overview of the system information.
     *
     * @param activity The current activity.
     * @return {@link String} The system overview, one entry per line.
     */
    @NonNull
    private static String getLogMailBody(Activity activity) {
        return SystemInfo.getOverview(activity, " \r\n");
    }

    /**
     * This method grants read and write permissions on the attached file to all apps that can handle the intent.
     *
     * @param activity The current activity.
     * @param intent   The {@link Intent} to be resolved
     * @param fileUri  The file on the current system, which will be added as an attachment.
     */
    private static void grantPermissions(Activity activity, Intent intent, Uri fileUri) {
        // The flag grants read access to whichever app finally receives the intent. The loop below
        // also grants access to every app that could handle it, such as in a chooser.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        Context ctx = activity.getApplicationContext();
        List<ResolveInfo> resInfoList = ctx.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
        for (ResolveInfo resolveInfo : resInfoList) {
            String packageName = resolveInfo.activityInfo.packageName;
            ctx.grantUriPermission(packageName, fileUri, Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        }
    }
}
