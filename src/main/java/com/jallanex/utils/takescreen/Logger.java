/*
 * Provides static helpers for the capture app. The log methods do nothing, so the messages built
 * in the other methods go nowhere. getStoragePath parses the output of the `mount` command through
 * getMountedVolumes to find a writable external volume, and falls back to a TouchShot folder under
 * the public Pictures directory when none is found. A capture counter is kept in the private
 * "prefs" SharedPreferences under "capture_count" and is shared by the get, set and add methods.
 * The remaining helpers turn a percentage or a size step into a scale or a pixel size, and prepare
 * Uris for sharing.
 */
package com.jallanex.utils.takescreen;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Environment;
import android.support.v4.content.FileProvider;

import java.io.File;
import java.io.InputStream;
import java.util.HashSet;
import java.util.Locale;

public class Logger {
    // Log output is disabled; these methods intentionally do nothing.
    public static void logTrace(String tag, String msg) {
    }

    public static void logDebug(String tag, String msg) {
    }


    public static void logInfo(String tag, String msg) {
    }

    public static void logWarning(String tag, String msg) {
    }

    public static void logError(String tag, String msg) {
    }


    /**
     * Takes whichever entry the HashSet iterates first, so with several volumes the choice is not
     * fixed. An empty set leaves path as "", which selects getCaptureDirectory. Otherwise the raw
     * /mnt/media_rw prefix is rewritten to /storage, so "/mnt/media_rw/X" becomes
     * "/storage/X/Android/data/com.jallanex.util.takescreen/files/Pictures".
     */
    public static String getStoragePath() {
        String path = "";

        HashSet<String> paths = Logger.getMountedVolumes();

        if (paths.size() > 0) {
            for (String value : paths) {
                path = value;
                Logger.logError("Util", "path = " + path);
                break;
            }
        }

        if (path == null || path.length() <= 0)
            return getCaptureDirectory();
        else {
            path = path.replace("/mnt/media_rw", "/storage");

            return path + "/Android/data/com.jallanex.util.takescreen/files/Pictures";
        }
    }

    /**
     * Runs `mount` with stderr merged into stdout and waits for it to exit before reading its
     * whole output. Any exception leaves data empty, and the result is then an empty set.
     */
    public static HashSet<String> getMountedVolumes() {
        HashSet<String> hash = new HashSet<String>();

        String data = "";
        try {
            Process process = new ProcessBuilder().command("mount").redirectErrorStream(true).start();

            process.waitFor();
            InputStream is = process.getInputStream();
            byte[] buffer = new byte[1024];
            int read;
            while ((read = is.read(buffer)) != -1) {
                data += new String(buffer, 0, read);
            }

            is.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

        String[] lines = data.split("\n");
        for (String line : lines) {
            // Lines mentioning asec are skipped whatever their case. The remaining lines must
            // mention vold, one of the listed filesystem types and rw, in that order.
            if (!line.toLowerCase(Locale.US).contains("asec")) {
                if (line.matches("(?i).*vold.*(vfat|ntfs|exfat|fat32|ext3|ext4).*rw.*")) {
                    String[] pars = line.split(" ");
                    for (String par : pars) {
                        // From each kept line, every space-separated token that starts with "/"
                        // and does not contain vold is taken as a mount point. The set drops
                        // duplicates.
                        if (par.startsWith("/") && !par.toLowerCase(Locale.US).contains("vold")) {
                            hash.add(par);
                            Logger.logDebug("Util", "part = " + par);
                        }
                    }
                }
            }
        }

        return hash;
    }

    /**
     * Mode 0 is Context.MODE_PRIVATE. A counter that has never been stored reads as 0.
     */
    public static int getCaptureCount(Context context) {
        SharedPreferences settings = context.getSharedPreferences("prefs", 0);
        return settings.getInt("capture_count", 0);
    }

    /**
     * Offsets the percentage by 20 before dividing, so 0 gives 0.2, 80 gives 1.0 and 100 gives
     * 1.2.
     */
    public static float percentToScale(int percent) {
        float value = percent + 20.0f;
        value /= 100.0f;
        return value;
    }

    public static void setCaptureCount(int count, Context context) {
        SharedPreferences settings = context.getSharedPreferences("prefs", 0);
        SharedPreferences.Editor editor = settings.edit();
        editor.putInt("capture_count", count);
        editor.apply();
    }

    /**
     * Reads the stored count, adds to it and writes it back with apply, which commits to disk
     * asynchronously. For example, a stored 5 plus 1 stores 6.
     */
    public static void addCaptureCount(int add, Context context) {
        SharedPreferences settings = context.getSharedPreferences("prefs", 0);
        int count = settings.getInt("capture_count", 0);
        count += add;

        SharedPreferences.Editor editor = settings.edit();
        editor.putInt("capture_count", count);
        editor.apply();
    }

    public static String getPicturesDirectory() {
        return Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_PICTURES).toString();
    }

    /**
     * The widget button's side in pixels for a size step. size / 2 is integer division. For
     * example, size 61 and dpSize 50 give (30 + 30) * 50 = 3000.
     */
    public static int calcWidgetSize(int size, int dpSize) {
        int sizeDp = size / 2 + 30;
        return sizeDp * dpSize;
    }

    /**
     * Used as the fallback of getStoragePath when no mounted volume is found.
     */
    public static String getCaptureDirectory() {
        return Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_PICTURES).toString() + "/TouchShot";
    }

    /**
     * True for a document Uri of a document tree (content://authority/tree/id/document/id), the
     * form DocumentFile gives.
     */
    public static boolean isDocumentUri(Uri uri) {
        return uri != null && "content".equals(uri.getScheme()) && uri.getPathSegments().contains("document");
    }

    /**
     * A file Uri goes out through the app's FileProvider; any other Uri is shareable as it is.
     */
    public static Uri getShareableUri(Uri uri, Context context) {
        // The authority string must match a FileProvider declared by the app. getUriForFile throws
        // IllegalArgumentException for a file outside that provider's configured paths.
        if ("file".equals(uri.getScheme())) {
            return FileProvider.getUriForFile(context, "com.jallanex.util.takescreen.fileprovider", new File(uri.getPath()));
        }
        return uri;
    }
}
