/*
 * Saves and loads JSONObject values as UTF-8 text by three routes: any file path, the app's
 * private files by name through Context, and backup files under a given directory, which reuse the
 * path route. Every read goes through readAll, which drains and closes the stream, and then
 * through parse, which turns blank or malformed text into null. Every write goes through writeAll,
 * which writes the object's compact toString form and closes the stream. All methods are static
 * and share no state, and failure shows up as a null or false result.
 */
package com.zalrolix.wrenda.tools;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;

import org.json.JSONObject;

/**
 * Reads and writes JSON objects as UTF-8 text files: at a full path, in the app's internal
 * storage by file name, or as backups in a directory of the internal storage. A read of a missing
 * or unparsable file gives null; a write reports whether it succeeded.
 */
public class JsonFileHelper {
    private static final String TAG = "JsonFileHelper";
    /**
     * Used for both encoding and decoding, so a file written here reads back with the same
     * characters.
     */
    private static final Charset UTF8 = Charset.forName("UTF-8");

    /**
     * A null path, a missing path or a directory gives null without a log line; stream errors are
     * logged here, and parse errors inside parse.
     */
    public static JSONObject getJSONFormFile(String path) {
        if (path == null) {
            return null;
        }
        File file = new File(path);
        if (!file.isFile()) {
            return null;
        }
        try {
            return parse(readAll(new FileInputStream(file)));
        } catch (IOException e) {
            AppLogger.error(TAG, "getJSONFormFile " + path + ": " + e);
            return null;
        }
    }

    /**
     * Writes the object at the path, making its folders first.
     */
    public static boolean saveJSONToFile(String path, JSONObject json) {
        if (path == null || json == null) {
            return false;
        }
        File file = new File(path);
        File parent = file.getParentFile();
        // A bare file name has no parent, so no folder is made; a folder that cannot be created
        // stops the write before any stream is opened.
        if (parent != null && !parent.exists() && !parent.mkdirs()) {
            return false;
        }
        try {
            writeAll(new FileOutputStream(file), json);
            return true;
        } catch (IOException e) {
            AppLogger.error(TAG, "saveJSONToFile " + path + ": " + e);
            return false;
        }
    }

    public static JSONObject getJSONFormInternalStorage(Context context, String fileName) {
        if (context == null || fileName == null) {
            return null;
        }
        try {
            // openFileInput throws FileNotFoundException for a missing file, so a missing file
            // gives null here without a log line.
            return parse(readAll(context.openFileInput(fileName)));
        } catch (IOException e) {
            return null;
        }
    }

    public static boolean saveJSONToInternalStorage(Context context, String fileName, JSONObject json) {
        if (context == null || fileName == null || json == null) {
            return false;
        }
        try {
            // MODE_PRIVATE replaces any earlier content of the file instead of appending to it.
            writeAll(context.openFileOutput(fileName, Context.MODE_PRIVATE), json);
            return true;
        } catch (IOException e) {
            AppLogger.error(TAG, "saveJSONToInternalStorage " + fileName + ": " + e);
            return false;
        }
    }

    public static boolean saveBackupJSONToInternalStorage(String directory, String fileName, JSONObject json) {
        if (directory == null || fileName == null) {
            return false;
        }
        // A null json is passed on and makes saveJSONToFile return false.
        return saveJSONToFile(directory + File.separator + fileName, json);
    }

    public static JSONObject getBackupJSONFromInternalStorage(String path) {
        return getJSONFormFile(path);
    }

    public static boolean removeBackupJSONFromInternalStorage(String directory, String fileName) {
        if (directory == null || fileName == null) {
            return false;
        }
        File file = new File(directory, fileName);
        // A file that is not there gives false, the same result as a failed delete.
        return file.exists() && file.delete();
    }

    private static JSONObject parse(String text) {
        if (text == null || text.trim().isEmpty()) {
            return null;
        }
        try {
            return new JSONObject(text);
        } catch (Exception e) {
            AppLogger.error(TAG, "unparsable JSON: " + e);
            return null;
        }
    }

    private static String readAll(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // The bytes are collected whole and decoded once at the end, so a multi-byte UTF-8
            // character split across two reads still decodes correctly.
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
            return new String(out.toByteArray(), UTF8);
        } finally {
            // The finally block closes the stream even when a read throws.
            in.close();
        }
    }

    private static void writeAll(OutputStream out, JSONObject json) throws IOException {
        try {
            out.write(json.toString().getBytes(UTF8));
            out.flush();
        } finally {
            // The stream is closed even when the write fails.
            out.close();
        }
    }
}
