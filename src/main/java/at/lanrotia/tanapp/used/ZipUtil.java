package at.lanrotia.tanapp.used;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class ZipUtil {

    private static final Logger LOGGER = LoggerFactory.getLogger(ZipUtil.class);

    private static final int BUFFER_SIZE = 2048;

    private ZipUtil() {

    }

    /**
     * Zip all files present at a given {@link String} path.
     *
     * @param pathToZip The given path.
     * @param pathToZipAt The path where the .zip file should be stored.
     * @return true, if zipping was successful, false if not.
     */
    public static boolean zipFilesAtPath(String pathToZip, String pathToZipAt) {
        // Stays false on any exception, and the error is only logged. On failure the streams are
        // not closed, and a partial zip file may remain.
        boolean successfullyZipped = false;
        File f = new File(pathToZip);
        File zip = new File(pathToZipAt);

        try {
            FileOutputStream dest = new FileOutputStream(zip);
            ZipOutputStream out = new ZipOutputStream(new BufferedOutputStream(
                    dest));
            if (f.isDirectory()) {
                // Cutting the parent path's length keeps the folder's own name in entry names. For
                // example, zipping /a/logs gives entries like logs/log.txt.
                zipSubFolder(out, f, f.getParent().length());
            } else {
                // For a single file, the entry is named by its last path segment only.
                FileInputStream fi = new FileInputStream(pathToZip);
                BufferedInputStream origin = new BufferedInputStream(
                        fi, BUFFER_SIZE);

                ZipEntry entry = new ZipEntry(getLastPathComponent(pathToZip));
                out.putNextEntry(entry);

                byte[] data = new byte[BUFFER_SIZE];
                int count;

                while ((count = origin.read(data, 0, BUFFER_SIZE)) != -1) {
                    out.write(data, 0, count);
                }
            }
            // Closing finishes the zip's central directory. Without it the archive is unreadable.
            out.close();
            successfullyZipped = true;
        } catch (Exception e) {
            LOGGER.error("Exception", e);
        }

        return successfullyZipped;
    }


    /**
     * Check if the directory, given by a {@link String} path exists. If not this method will create it.
     *
     * @param dirPath The supposed directory-path.
     */
    public static void createDirIfNotExisting(String dirPath) {
        File dir;
        // A trailing "/" means the path is the directory itself. Otherwise the parent of the file
        // path is created.
        if (dirPath.endsWith("/")) {
            dir = new File(dirPath.substring(0,dirPath.length() -1));
        } else {
            dir = new File(new File(dirPath).getParent());
        }
        if (!dir.exists()) {
            // mkdir creates only the last level, so the parent must already exist. A failure is
            // ignored.
            dir.mkdir();
        }
    }

    /**
     * Recursively add all files of the given folder to the zip stream.
     * @param out the zip stream to write to
     * @param folder the folder to add
     * @param basePathLength the length of the path prefix cut off from the entry names
     * @throws IOException if a file cannot be read or written
     */
    private static void zipSubFolder(ZipOutputStream out, File folder,
                                    int basePathLength) throws IOException {

        final int bufferSize = BUFFER_SIZE;
        // listFiles returns null if the folder cannot be read, and the loop then throws a
        // NullPointerException.
        File[] fileList = folder.listFiles();
        BufferedInputStream origin;
        for (File f : fileList) {
            if (f.isDirectory()) {
                zipSubFolder(out, f, basePathLength);
            } else {
                String unmodifiedFilePath = f.getPath();
                String relativePath = unmodifiedFilePath
                        .substring(basePathLength + 1);
                FileInputStream fi = new FileInputStream(unmodifiedFilePath);
                origin = new BufferedInputStream(fi, bufferSize);
                ZipEntry entry = new ZipEntry(relativePath);
                out.putNextEntry(entry);
                byte[] data = new byte[bufferSize];
                int count;
                while ((count = origin.read(data, 0, bufferSize)) != -1) {
                    out.write(data, 0, count);
                }
                origin.close();
            }
        }
    }

    /**
     * Get the last path component (split by '/') from the given string (i.e. a path).
     *
     * @param path a file path
     * @return a file name extracted from the given string
     */
    private static String getLastPathComponent(String path) {
        String[] segments = path.split("/");
        // Only happens for input such as "/" or "", where splitting leaves no segments.
        if (segments.length == 0) {
            return "";
        }
        return segments[segments.length - 1];
    }
}
