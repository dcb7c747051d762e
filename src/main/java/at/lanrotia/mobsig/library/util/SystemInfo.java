/*
 * Gathers device, OS, memory, app and network details from the Android Build fields and system
 * services into readable strings, and answers small device questions such as display shape and OS
 * type. getOverview and getInfoOegv both compose the same private helpers for device, Android,
 * memory, app and network text, differing only in layout and separators, while
 * getCompleteBuildInfo dumps raw Build fields on its own. Everything is reached through static
 * methods, the private constructor blocks instances and no mutable state is kept, so calls may
 * come in any order.
 */
package at.lanrotia.mobsig.library.util;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.Build;
import android.view.Display;

import at.lanrotia.mobsig.library.MobSigLibraryInfo;

import java.util.Locale;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SystemInfo {

    /**
     * Line break used between report lines; it starts with a space, so every line of
     * getCompleteBuildInfo ends with a trailing space before the carriage return and line feed.
     */
    public static final String CRLF = " \r\n";
    private static final Logger LOGGER = LoggerFactory.getLogger(SystemInfo.class);
    private static final String OS_TYPE_ANDROID = "Android";
    private static final String OS_TYPE_BLACK_BERRY = "BlackBerry";

    private SystemInfo() {
    }

    /**
     * Whether SL20 is possible on this device; the check is MobSigLibraryInfo.isSL2Supported.
     */
    public static boolean sl20possible(Context context) {
        return MobSigLibraryInfo.isSL2Supported(context);
    }

    public static boolean isBlackberry() {
        // Exact, case-sensitive match of the product name against "BlackBerry"; any other product,
        // including a different casing, counts as not BlackBerry.
        return android.os.Build.PRODUCT.equals(OS_TYPE_BLACK_BERRY);
    }

    /**
     * Treats the display as square when width and height differ by less than 100 pixels: 1440x1440
     * gives delta 0 and true, 720x800 gives 80 and true, 1080x1920 gives 840 and false. The
     * activity must be non-null.
     */
    public static boolean hasQuadraticDisplay(Activity referenceActivity) {
        Display display = referenceActivity.getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        int width = size.x;
        int height = size.y;
        int delta = Math.abs(width - height);
        // Accept a delta below 100 pixels as quadratic display
        return delta < 100;
    }

    /**
     * Produces one "Build.NAME: value" line per field joined by CRLF, with the radio version last
     * and a final CRLF; a null radio version is printed as "null" by string concatenation.
     */
    public static String getCompleteBuildInfo() {

        String info = "Build.MANUFACTURER: " + android.os.Build.MANUFACTURER;
        info = info + CRLF + "Build.BRAND: " + android.os.Build.BRAND;
        info = info + CRLF + "Build.MODEL: " + android.os.Build.MODEL;
        info = info + CRLF + "Build.DEVICE: " + android.os.Build.DEVICE;
        info = info + CRLF + "Build.PRODUCT: " + android.os.Build.PRODUCT;
        info = info + CRLF + "Build.HARDWARE: " + android.os.Build.HARDWARE;
        info = info + CRLF + "Build.DISPLAY: " + android.os.Build.DISPLAY;
        info = info + CRLF + "Build.FINGERPRINT: " + android.os.Build.FINGERPRINT;
        info = info + CRLF + "Build.ID: " + android.os.Build.ID;
        info = info + CRLF + "Build.SERIAL: " + android.os.Build.SERIAL;
        info = info + CRLF + "Build.TYPE: " + android.os.Build.TYPE;
        info = info + CRLF + "Build.BOARD: " + android.os.Build.BOARD;
        info = info + CRLF + "Build.BOOTLOADER: " + android.os.Build.BOOTLOADER + " ";
        info = info + CRLF + "Build.getRadioVersion(): " + android.os.Build.getRadioVersion() + CRLF;
        return info;
    }

    /**
     * Builds a multi-line report with one labelled line per helper, each followed by the separator
     * including the last, so with "\n" the text starts "*** System Info ***\n" and ends with a
     * newline after the "Connection: " line. Returns an empty string when the activity, its
     * application context or the package manager is null, so callers must read "" as no data.
     */
    public static String getOverview(Activity refActivity, String separator) {

        if (refActivity == null) {
            return "";
        }

        Context appContext = refActivity.getApplicationContext();
        if (appContext == null) {
            return "";
        }
        PackageManager pm = appContext.getPackageManager();
        if (pm == null) {
            return "";
        }
        // 150 is only the starting capacity; the builder grows as the report needs.
        StringBuilder strBuilder = new StringBuilder(150);

        strBuilder.append("*** System Info ***").append(separator)
                .append("Device  : ").append(getDeviceInfo()).append(separator)
                .append("Android : ").append(getAndroidInfo()).append(separator)
                .append("Memory  : ").append(getMemoryStatus(refActivity)).append(separator)
                .append("Memclass: ").append(getMemoryClass(appContext)).append(separator)
                .append("App     : ").append(getAppInfo(appContext, pm)).append(separator)
                .append("Connection: ").append(getNetworkCapabilities(refActivity)).append(separator);

        return strBuilder.toString();
    }

    /**
     * Describes the active network as "transport <kind>(<caps>)", naming only the first matching
     * transport in the order cellular, wifi, bluetooth, ethernet, vpn, wifi aware, lowpan, so a
     * network reporting both cellular and vpn shows as cellular. Each present capability is
     * followed by ", ", e.g. "transport wifi(INTERNET, NOT_METERED, VALIDATED, )". A missing
     * manager, active network or capability set returns a fixed error text instead.
     */
    private static String getNetworkCapabilities(Activity refActivity) {
        StringBuilder strReturn = new StringBuilder();
        try {
            ConnectivityManager cm = refActivity.getSystemService(ConnectivityManager.class);
            if (null == cm) {
                return "error reading network capabilities";
            }
            Network activeNetwork = cm.getActiveNetwork();
            if (null == activeNetwork) {
                return "error reading network capabilities";
            }
            NetworkCapabilities nc = cm.getNetworkCapabilities(activeNetwork);
            if (null == nc) {
                return "error reading network capabilities";
            }
            strReturn.append("transport ");
            if (nc.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) {
                strReturn.append("cellular");
            } else if (nc.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
                strReturn.append("wifi");
            } else if (nc.hasTransport(NetworkCapabilities.TRANSPORT_BLUETOOTH)) {
                strReturn.append("bluetooth");
            } else if (nc.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)) {
                strReturn.append("ethernet");
            } else if (nc.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) {
                strReturn.append("vpn");
            } else if (nc.hasTransport(NetworkCapabilities.TRANSPORT_WIFI_AWARE)) {
                strReturn.append("wifi aware");
            } else if (nc.hasTransport(NetworkCapabilities.TRANSPORT_LOWPAN)) {
                strReturn.append("lowpan");
            } else {
                // unknown transport
                strReturn.append("other");
            }
            strReturn.append("(");
            if (nc.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)) {
                strReturn.append("INTERNET, ");
            }
            if (nc.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED)) {
                strReturn.append("NOT_METERED, ");
            }
            if (nc.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN)) {
                strReturn.append("NOT_VPN, ");
            }
            if (nc.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)) {
                strReturn.append("VALIDATED, ");
            }
            if (nc.hasCapability(NetworkCapabilities.NET_CAPABILITY_CAPTIVE_PORTAL)) {
                strReturn.append("CAPTIVE_PORTAL, ");
            }
            if (nc.hasCapability(NetworkCapabilities.NET_CAPABILITY_TRUSTED)) {
                strReturn.append("TRUSTED, ");
            }
            strReturn.append(")");

            // link properties are queried but not evaluated
            cm.getLinkProperties(activeNetwork);
        } catch (Exception e) {
            // The failure text is appended after whatever was built so far, so the result can be a
            // partial description followed by the exception message.
            strReturn.append(" failed to get connection properties ").append(e.getMessage());
        }

        return strReturn.toString();
    }

    /**
     * Single-line variant of getOverview joined by " | ", adding a fixed library label and leaving
     * out the memory class; the activity must be non-null because it is dereferenced directly.
     */
    @SuppressWarnings("java:S3923")
    public static String getInfoOegv(Activity refActivity) {

        Context appContext = refActivity.getApplicationContext();
        PackageManager pm = appContext.getPackageManager();

        StringBuilder strBuilder = new StringBuilder(100);
        strBuilder.append("System Info= Device : ").append(getDeviceInfo())
                .append(" | Android : ").append(getAndroidInfo())
                .append(" | Memory : ").append(getMemoryStatus(refActivity))
                .append(" | App : ").append(getAppInfo(appContext, pm))
                .append(" | Lib : ").append("2.12.4")
                .append("Connection: ").append(getNetworkCapabilities(refActivity));

        return strBuilder.toString();
    }

    /**
     * Joins manufacturer, brand, model and product with " - ".
     */
    private static String getDeviceInfo() {

        String manufacturer = android.os.Build.MANUFACTURER;
        String brand = android.os.Build.BRAND;
        String model = android.os.Build.MODEL;
        String product = android.os.Build.PRODUCT;

        String answer = manufacturer + " - " + brand + " - " + model + " - " + product;
        return answer;
    }

    /**
     * Joins release version, incremental build and display build id with " - ".
     */
    private static String getAndroidInfo() {

        String version = android.os.Build.VERSION.RELEASE;
        String vinc = android.os.Build.VERSION.INCREMENTAL;
        String display = android.os.Build.DISPLAY;

        String answer = version + " - " + vinc + " - " + display;
        return answer;
    }

    /**
     * Returns "<label> <versionName>" for the app's own package, "" when the context or package
     * manager is null, and "Unknown" when the package lookup fails; a missing versionName prints
     * as "null".
     */
    private static String getAppInfo(Context appContext, PackageManager pm) {

        if (appContext == null) {
            return "";
        }
        if (pm == null) {
            return "";
        }

        try {
            ApplicationInfo info = pm.getApplicationInfo(appContext.getPackageName(), 0);
            String appName = (String) pm.getApplicationLabel(info);
            String packageName = appContext.getPackageName();
            String version = pm.getPackageInfo(packageName, 0).versionName;
            return appName + " " + version;
        } catch (PackageManager.NameNotFoundException e) {
            return "Unknown";
        }
    }

    private static String getMemoryStatus(Activity refActivity) {

        if (refActivity == null) {
            return "";
        }

        ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
        ActivityManager activityManager = (ActivityManager) refActivity.getSystemService(Context.ACTIVITY_SERVICE);
        if (activityManager == null) {
            return "";
        }

        activityManager.getMemoryInfo(mi);

        // Integer division truncates to whole megabytes, while the percentage below uses the exact
        // byte counts.
        long ava = mi.availMem / (1024 * 1024);
        long mem = mi.totalMem / (1024 * 1024);
        double percent = (double) mi.availMem / mi.totalMem * 100d;

        // The German locale gives a decimal comma: 1536 MB free of 4096 MB is 37.5 and is shown as
        // "37,5% free (1536MB / 4096MB)".
        String percent2 = String.format(Locale.GERMAN, "%.1f", percent);

        return percent2 + "% free (" + ava + "MB / " + mem + "MB)";
    }

    /**
     * Reports the per-app heap limit in megabytes, with ", low-mem device" appended when the
     * system flags the device as low RAM, e.g. "128, low-mem device"; returns "" when the context
     * or manager is null.
     */
    private static String getMemoryClass(Context appContext) {
        if (appContext == null) {
            return "";
        }
        ActivityManager actMgr = (ActivityManager) appContext.getSystemService(Context.ACTIVITY_SERVICE);

        if (actMgr == null) {
            return "";
        }

        String answer = "";
        if (actMgr.isLowRamDevice()) {
            answer = answer + actMgr.getMemoryClass() + ", low-mem device";
        } else {
            answer = answer + actMgr.getMemoryClass();
        }
        return answer;
    }

    /**
     * Returns "BlackBerry" when isBlackberry matches, otherwise "Android".
     */
    public static String getOsType() {
        String devOs = OS_TYPE_ANDROID;
        if (isBlackberry()) {
            devOs = OS_TYPE_BLACK_BERRY;
        }
        return devOs;
    }

    /**
     * Brand and model joined by " - ", without manufacturer or product.
     */
    public static String getDeviceFriendlyName() {
        String friendlyName = "";

        String brand = Build.BRAND;
        String model = Build.MODEL;

        friendlyName = brand + " - " + model;

        return friendlyName;
    }

}
