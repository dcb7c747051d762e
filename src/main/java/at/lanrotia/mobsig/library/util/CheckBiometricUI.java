/*
 * Guesses whether the device has a system biometric prompt UI by scanning the APKs of two packages
 * for zip entries whose path contains "layout" together with "biometric" or "fingerprint". getAPKs
 * collects base and split APK paths, and doesExist checks each one until a match is found. The
 * result leans toward true: an empty list or any exception counts as present, and only a full scan
 * without a match returns false.
 */
package at.lanrotia.mobsig.library.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class CheckBiometricUI {

    private static final Logger LOGGER = LoggerFactory.getLogger(CheckBiometricUI.class);

    private CheckBiometricUI() {
    }

    @SuppressWarnings({"squid:S1166"})
    public static boolean doesExist(Context context) {
        try {
            ArrayList<String> apks = getAPKs(context);
            // An empty list means neither package was found, which is still reported as present.
            if (apks == null || apks.isEmpty()) {
                return true;
            } else {
                for (String apk : apks) {
                    if (checkApk(apk)) {
                        return true;
                    }
                }
                return false;
            }
        } catch (Exception e) {
            LOGGER.error("exception doesExist", e);
            return true;
        }
    }

    private static ArrayList<String> getAPKs(Context context) {
        ArrayList<String> apks = new ArrayList<>();
        try {
            // A missing package only logs a warning; the lookup then continues with the system UI
            // package, and both packages' paths end up in one list.
            ApplicationInfo info = context.getPackageManager().getApplicationInfo("config_biometric_prompt_ui_package", 0);
            // sourceDir and publicSourceDir are often the same path, so a file may be scanned
            // twice; this only costs time.
            apks.add(info.sourceDir);
            apks.add(info.publicSourceDir);
            if (info.splitSourceDirs != null) {
                Collections.addAll(apks, info.splitSourceDirs);
            }
            if (info.splitPublicSourceDirs != null) {
                Collections.addAll(apks, info.splitPublicSourceDirs);
            }
        } catch (PackageManager.NameNotFoundException e) {
            LOGGER.warn("config_biometric_prompt_ui_package - not found");
        }

        try {
            ApplicationInfo info = context.getPackageManager().getApplicationInfo("com.android.systemui", 0);
            apks.add(info.sourceDir);
            apks.add(info.publicSourceDir);
            if (info.splitSourceDirs != null) {
                Collections.addAll(apks, info.splitSourceDirs);
            }
            if (info.splitPublicSourceDirs != null) {
                Collections.addAll(apks, info.splitPublicSourceDirs);
            }
        } catch (PackageManager.NameNotFoundException e) {
            LOGGER.warn("com.android.systemui - not found");
        }

        return apks;
    }

    private static boolean checkApk(String sourceDir) {
        try (ZipFile zipFile = new ZipFile(sourceDir)) {
            for (Enumeration<? extends ZipEntry> entries = zipFile.entries(); entries.hasMoreElements(); ) {
                ZipEntry zipEntry = entries.nextElement();
                // Lowercasing with a fixed locale makes the match case-insensitive, e.g.
                // "res/layout/Fingerprint_dialog.xml" becomes "res/layout/fingerprint_dialog.xml",
                // which contains both "layout" and "fingerprint" and returns true.
                String entryPath = zipEntry.getName().toLowerCase(Locale.ENGLISH);
                boolean containsA = entryPath.contains("layout");
                boolean containsB = entryPath.contains("biometric") || entryPath.contains("fingerprint");
                if (containsA && containsB) {
                    return true;
                }
            }
        } catch (IOException | SecurityException e) {
            // An unreadable file counts as no match, so doesExist moves on to the next APK.
            LOGGER.error("exception checkApk", e);
        }
        return false;
    }

}
