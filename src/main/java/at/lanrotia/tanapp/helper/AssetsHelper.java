package at.lanrotia.tanapp.helper;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/**
 * AssetHelper to load text assets
 */
public final class AssetsHelper {

    /**
     * load text file from assets
     * @param context context
     * @param filename filename
     * @return content of file
     */
    public static String load(final Context context, final String filename) {
        try {
            InputStream is = context.getAssets().open(filename);
            // available() is taken as the whole file size, and a single read is assumed to fill
            // the buffer; r bounds the string to what was actually read.
            int size = is.available();
            final byte[] buffer = new byte[size];
            final int r = is.read(buffer);
            is.close();
            return new String(buffer, 0, r, StandardCharsets.UTF_8);
        } catch (IOException e) {
            // Any read error yields an empty string, so callers cannot tell a missing asset from
            // an empty one.
            return "";
        }
    }
}
