/*
 * Writes one DeviceData XML element describing the running device into a caller-supplied
 * XmlSerializer. It records build identifiers, SDK level, security patch level, the app's version
 * name, the library version and the default locale's language. Each value becomes a child element,
 * in the order of the calls. The caller must already have the serializer inside an open document,
 * since only tags and text are emitted here.
 */
package at.lanrotia.mobsig.library.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import at.lanrotia.mobsig.library.MobSigLibraryInfo;

import java.io.IOException;
import java.util.Locale;

import org.xmlpull.v1.XmlSerializer;

public final class DeviceData {

    private static final String TAG_DEVICE_DATA = "DeviceData";
    private static final String NO_NAMESPACE = "";

    public static void addDeviceDataTag(Context context, XmlSerializer serializer) throws IOException {

        serializer.startTag(NO_NAMESPACE, TAG_DEVICE_DATA);
        addTag(serializer, "Manufacturer", Build.MANUFACTURER);
        addTag(serializer, "Brand", Build.BRAND);
        addTag(serializer, "Model", Build.MODEL);
        addTag(serializer, "Device", Build.DEVICE);
        addTag(serializer, "Product", Build.PRODUCT);
        addTag(serializer, "Hardware", Build.HARDWARE);
        addTag(serializer, "AndroidVersion", String.valueOf(Build.VERSION.SDK_INT));
        addTag(serializer, "AndroidPatchLevel", Build.VERSION.SECURITY_PATCH);
        PackageManager packageManager = context.getPackageManager();

        try {
            // Flag 0 asks for no extra package details; only versionName is read.
            PackageInfo pInfo = packageManager.getPackageInfo(context.getPackageName(), 0);
            addTag(serializer, "ClientVersion", pInfo.versionName);
        } catch (PackageManager.NameNotFoundException e) {
            // If the package lookup fails, the exception message is written in place of the
            // version, so the element is still present.
            addTag(serializer, "ClientVersion", e.getMessage());
        }
        addTag(serializer, "LibVersion", MobSigLibraryInfo.getVersionName());
        addTag(serializer, "Locale", Locale.getDefault().getLanguage());
        serializer.endTag(NO_NAMESPACE, TAG_DEVICE_DATA);
    }

    /**
     * Emits a namespace-free element holding data as its text.
     */
    private static void addTag(XmlSerializer serializer, String tag, String data) throws IOException {
        serializer.startTag(NO_NAMESPACE, tag);
        serializer.text(data);
        serializer.endTag(NO_NAMESPACE, tag);
    }
}
