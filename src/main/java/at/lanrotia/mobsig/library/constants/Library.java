package at.lanrotia.mobsig.library.constants;

import android.content.Context;

import at.lanrotia.mobsig.library.MobSigLibraryInfo;

/**
 * Library constants sent to the server.
 */
public final class Library {

    private static final String PLATFORM = "Android";

    private Library() {
    }

    /**
     * Version key sent as VersKey with every command, so the server can tell the platform, the
     * host app and the library version apart (e.g. to require an update), for example
     * "Android/at.lanrotia.tanapp/2.12.4".
     */
    public static String getVersionKey(Context context) {
        // getPackageName gives the package of the host app the library runs in, not the library's
        // own.
        return PLATFORM + "/" + context.getPackageName() + "/" + MobSigLibraryInfo.getVersionName();
    }
}
