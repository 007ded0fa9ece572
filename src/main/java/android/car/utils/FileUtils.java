package android.car.utils;

import android.text.TextUtils;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;

/**
 * File utilities
 */
public class FileUtils {

    /** constant for log purposes */
    private static final String TAG = "FileUtils";

    /**
     * Utility function to sync filesystem
     *
     * @param fos stream to sync
     * @return true if synced (or stream is null)
     */
    public static boolean sync(FileOutputStream fos) {
        try {
            if (fos != null) {
                // A null stream counts as synced.
                fos.getFD().sync();
            }
        } catch (IOException ex) {
            return false;
        }

        return true;
    }

    /**
     * Utility function to copy content between files
     *
     * @param source the source file
     * @param target the target file
     * @return true if copied
     */
    public static boolean copyFile(File source, File target) {
        try {
            InputStream in = new FileInputStream(source);
            try {
                // Closed here in every case; copyToFile leaves its input open. An unopenable
                // source also yields false.
                return copyToFile(in, target);
            } finally {
                in.close();
            }
        } catch (IOException ex) {
            return false;
        }
    }

    /**
     * Utility function to copy content from a input stream to a target file
     *
     * @param inputStream source inputstream
     * @param target the target file
     * @return true if copied
     */
    public static boolean copyToFile(InputStream inputStream, File target) {
        try {
            // An existing target is removed before writing.
            if (target.exists()) {
                target.delete();
            }

            FileOutputStream out = new FileOutputStream(target);
            try {
                byte[] buffer = new byte[4096];
                int n;
                // Loops until end of stream (-1); a read of 0 bytes writes nothing and continues.
                while ((n = inputStream.read(buffer)) >= 0) {
                    out.write(buffer, 0, n);
                }
            } finally {
                // Runs even when a write fails, so a partial file stays on disk. The input stream
                // belongs to the caller and is not closed here.
                out.flush();
                sync(out);
                out.close();
            }
        } catch (IOException ex) {
            return false;
        }

        return true;
    }

    /**
     * Reads a text file.
     *
     * @param file The file to read.  Must not be null.
     * @param max The maximum number of characters to read, or 0 to read the entire file.
     * @param ellipsis The ellipsis string to append when the file was truncated, or null to
     * truncate without adding an ellipsis.
     *
     * @return If <code>max</code> is positive, the first max characters of the file.
     * If <code>max</code> is negative, the last -max characters of the file.
     * Otherwise, the entire file if max == 0.
     * If the length of the file is greater than <code>max</code>, returns the
     * first <code>max</code> characters of the file with <code>ellipsis</code>
     * appended to it.
     * @throws IOException if an error occurs
     */
    public static String readTextFile(File file, int max, String ellipsis) throws IOException {
        InputStream input = new FileInputStream(file);
        try {
            long size = file.length();
            // Head mode also covers max == 0 when the length is known, using that length as the
            // limit.
            if (max > 0 || (size > 0 && max == 0)) { // "head" mode: read the first N bytes
                if (size > 0 && (max == 0 || size < max)) max = (int) size;
                // One extra byte reveals whether the file is longer than max. With max 10 and a
                // 15-byte file, 11 bytes come back and the result is 10 bytes plus ellipsis.
                byte[] data = new byte[max + 1];
                int length = input.read(data);
                if (length <= 0) return "";
                if (length <= max) return new String(data, 0, length);
                if (ellipsis == null) return new String(data, 0, max);
                return new String(data, 0, max) + ellipsis;
            } else if (max < 0) { // "tail" mode: read it all, keep the last N
                int len;
                boolean rolled = false;
                byte[] last = null, data = null;
                do {
                    if (last != null) rolled = true;
                    // Two buffers of -max bytes swap roles: last holds the previous full chunk and
                    // data takes the next read. rolled is set once a full chunk is about to be
                    // overwritten, meaning bytes were dropped.
                    byte[] tmp = last; last = data; data = tmp;
                    if (data == null) data = new byte[-max];
                    len = input.read(data);
                } while (len == data.length);

                if (last == null && len <= 0) return "";
                if (last == null) return new String(data, 0, len);
                if (len > 0) {
                    rolled = true;
                    // Shift the kept chunk left by len and append the partial read, so last holds
                    // the final -max bytes. With max -4 and "abcdefghij", last "efgh" and data
                    // "ij" join to "ghij".
                    System.arraycopy(last, len, last, 0, last.length - len);
                    System.arraycopy(data, 0, last, last.length - len, len);
                }
                // A file of exactly -max bytes never rolls, so it is returned without the
                // ellipsis.
                if (ellipsis == null || !rolled) return new String(last);
                return ellipsis + new String(last);
            } else { // "cat" mode: size unknown, read it all in streaming fashion
                // Reached when max is 0 and the reported length is 0. Reading stops at the first
                // read shorter than 1024 bytes, and the bytes are decoded with the platform
                // default charset.
                ByteArrayOutputStream contents = new ByteArrayOutputStream();
                int len;
                byte[] data = new byte[1024];
                do {
                    len = input.read(data);
                    if (len > 0) contents.write(data, 0, len);
                } while (len == data.length);
                return contents.toString();
            }
        } finally {
            input.close();
        }
    }

    /**
     * Writes the string to a file.
     *
     * @param filename The filename.
     * @param string The string to write.
     * @throws IOException if an error occurs
     */
    public static void stringToFile(String filename, String string) throws IOException {
        // FileWriter creates or truncates the file and encodes with the platform default charset.
        try (FileWriter out = new FileWriter(filename)) {
            out.write(string);
        }
    }

    /**
     * Writes the string to a file.
     *
     * @param file The full filepath.
     * @param string The string to write.
     * @throws IOException if an error occurs
     */
    public static void stringToFile(File file, String string) throws IOException {
        try (FileWriter out = new FileWriter(file)) {
            out.write(string);
        }
    }

    /**
     * Check if the file is exists
     *
     * @param name full file path
     * @return true if exists
     */
    public static boolean fileIsExist(String name) {
        return new File(name).exists();
    }

    /**
     * Check if the file is exists
     *
     * @param folder folder
     * @param name filename
     * @return true if exists
     */
    public static boolean fileIsExist(File folder, String name) {
        return new File(folder, name).exists();
    }

    /**
     * Ensure the target directory exists, deleting a plain file in its place.
     *
     * @param targetFile target file
     */
    public static void ensureDirCreated(File targetFile) {
        // A directory that exists but is not writable is left unchanged; it is neither deleted nor
        // recreated.
        if (targetFile.exists() && targetFile.isDirectory() && targetFile.canWrite()) {
            return;
        }

        // If the delete fails, the path still exists, so no directory is created.
        if (targetFile.exists() && !targetFile.isDirectory()) {
            boolean fileDeleted = targetFile.delete();
            if (!fileDeleted) {
                Log.e(TAG, "delete [" + targetFile + "] fail!");
            }
        }

        if (!targetFile.exists()) {
            // mkdirs also creates any missing parents.
            boolean res = targetFile.mkdirs();
            Log.i(TAG, "Crate [" + targetFile + "] ret=" + res);
        }
    }

    /**
     * Ensure the target directory exists, deleting a plain file in its place.
     *
     * @param targetFilePath target file path string
     */
    public static void ensureDirCreated(String targetFilePath) {
        ensureDirCreated(new File(targetFilePath));
    }

    /**
     * Get the file name from a full path
     *
     * @param filePath full file path
     * @return file name
     */
    public static String getFileNameFormPath(String filePath) {
        // A null or empty path gives ""; otherwise the last path segment, so "dir/log.txt" gives
        // "log.txt".
        return (!TextUtils.isEmpty(filePath))
                ? new File(filePath).getName() : "";
    }
}
