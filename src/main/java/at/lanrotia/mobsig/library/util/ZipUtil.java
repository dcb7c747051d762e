/*
 * Packs either a single file or a whole directory tree into one zip archive, copying contents
 * through a 2048-byte buffer. zipFilesAtPath picks the route: for a directory it recurses through
 * zipSubFolder and names each entry relative to the directory's parent so the folder name is kept;
 * for a file it uses the last path segment as the only entry name. Only files become entries, so
 * empty directories are not stored.
 */
package at.lanrotia.mobsig.library.util;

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

public class ZipUtil {
    private static final Logger LOGGER = LoggerFactory.getLogger(ZipUtil.class);
    private static final int BUFFER_SIZE = 2048;

    private ZipUtil() {
    }

    /**
     * Returns true once the archive is closed; any exception, including a directory path with no
     * parent component, is logged and gives false, and the file at zipPath may already have been
     * created or overwritten by then.
     */
    public static boolean zipFilesAtPath(String srcPath, String zipPath) {
        boolean success = false;
        File sourceFile = new File(srcPath);
        File zipFile = new File(zipPath);
        try {
            FileOutputStream fos = new FileOutputStream(zipFile);
            ZipOutputStream zos = new ZipOutputStream(new BufferedOutputStream(fos));

            if (sourceFile.isDirectory()) {
                zipSubFolder(zos, sourceFile, sourceFile.getParent().length());
            } else {
                FileInputStream fileInputStream = new FileInputStream(srcPath);
                BufferedInputStream bis = new BufferedInputStream(fileInputStream, BUFFER_SIZE);
                ZipEntry ze = new ZipEntry(getLastPathComponent(srcPath));
                zos.putNextEntry(ze);
                byte[] readBuffer = new byte[BUFFER_SIZE];
                int bytesIn;
                while ((bytesIn = bis.read(readBuffer, 0, BUFFER_SIZE)) != -1) {
                    zos.write(readBuffer, 0, bytesIn);
                }
                bis.close();
            }
            zos.close();
            success = true;
        } catch (Exception ex) {
            LOGGER.error("Exception", ex);
        }
        return success;
    }

    /**
     * A path ending in "/" names the directory itself ("/a/b/" gives "/a/b"); any other path is
     * treated as a file and its parent is used ("/a/b/c.zip" gives "/a/b"). mkdir creates only
     * that last level, so its own parent must already exist.
     */
    public static void createDirIfNotExisting(String path) {

        File file;

        if (path.endsWith("/")) {
            file = new File(path.substring(0, path.length() - 1));
        } else {
            file = new File(new File(path).getParent());
        }

        if (!file.exists()) {
            file.mkdir();
        }

    }

    private static void zipSubFolder(ZipOutputStream out, File folder, int basePathLength) throws IOException {
        File[] fileList = folder.listFiles();
        BufferedInputStream bufferedInputStream;
        for (File file : fileList) {
            if (file.isDirectory()) {
                zipSubFolder(out, file, basePathLength);
            } else {
                String unmodifiedFilePath = file.getPath();
                // Strip the base path from the direct path
                String relativePath = unmodifiedFilePath.substring(basePathLength + 1);
                FileInputStream fileInputStream = new FileInputStream(unmodifiedFilePath);
                bufferedInputStream = new BufferedInputStream(fileInputStream, BUFFER_SIZE);
                ZipEntry ze = new ZipEntry(relativePath);
                out.putNextEntry(ze);
                byte[] readBuffer = new byte[BUFFER_SIZE];
                int bytesIn = bufferedInputStream.read(readBuffer, 0, BUFFER_SIZE);
                while (bytesIn != -1) {
                    out.write(readBuffer, 0, bytesIn);
                    bytesIn = bufferedInputStream.read(readBuffer, 0, BUFFER_SIZE);
                }
                bufferedInputStream.close();
            }
        }
    }

    /**
     * Splits on "/" and takes the last part: "/x/y.txt" gives "y.txt"; split drops trailing empty
     * parts, so "/x/y/" gives "y", and "" gives "".
     */
    private static String getLastPathComponent(String filePath) {
        String[] segments = filePath.split("/");
        String lastPathComponent = "";
        if (segments.length > 0) {
            lastPathComponent = segments[segments.length - 1];
        }
        return lastPathComponent;
    }

}
