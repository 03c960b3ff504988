/*
 * Static file helpers for copying, making unique scratch files under one cache folder, deleting
 * files or whole trees, checking free space, and reading bitmaps or text from assets. Most
 * failures are logged and come back as false or null instead of being thrown.
 */
package com.garbeto.media.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.os.StatFs;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class FileUtil {
    private static final String TAG = "FileUtil";
    private static final String TEMP_DIR = "lf_temp";
    /** Recording needs this much free space. */
    private static final long LEAST_STORAGE = 50L * 1024 * 1024;

    public static boolean copyFile(File source, File target) {
        // try-with-resources closes both streams even on failure. An existing target is
        // overwritten, and a failed copy can leave it partly written.
        try (InputStream in = new FileInputStream(source); OutputStream out = new FileOutputStream(target)) {
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
            }
            return true;
        } catch (IOException e) {
            Logger.error(TAG, "copy failed: " + e.getMessage());
            return false;
        }
    }

    private static File tempDir(Context context) {
        // All scratch files live in one folder inside the cache dir, so deleteAllTempFiles can
        // clear them at once. The result of mkdirs is ignored, since the folder may already exist.
        File dir = new File(context.getCacheDir(), TEMP_DIR);
        dir.mkdirs();
        return dir;
    }

    public static File createLiteAudioFile(Context context) {
        // nanoTime keeps names distinct between calls within the process. Only a path is returned,
        // and the file itself is not created.
        return new File(tempDir(context), "lite_" + System.nanoTime() + ".aac");
    }

    public static File createLiteVideoFile(Context context) {
        return new File(tempDir(context), "lite_" + System.nanoTime() + ".mp4");
    }

    /**
     * Deletes a file, or a folder with all it holds.
     */
    public static void deleteAllFiles(File file) {
        if (file == null || !file.exists()) {
            return;
        }
        // listFiles returns null for a plain file, which ends the recursion. Children go first
        // because a folder must be empty before it can be deleted.
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteAllFiles(child);
            }
        }
        file.delete();
    }

    public static void deleteAllTempFiles(Context context) {
        deleteAllFiles(new File(context.getCacheDir(), TEMP_DIR));
    }

    public static boolean deleteFileByPath(String path) {
        if (path == null) {
            return false;
        }
        File file = new File(path);
        // Returns false both when nothing is at the path and when deleting fails, as it does for a
        // non-empty folder.
        return file.exists() && file.delete();
    }

    public static boolean hasLeastStorage() {
        try {
            // Measures free space on the data partition against the 50 MiB threshold.
            StatFs stat = new StatFs(Environment.getDataDirectory().getPath());
            return stat.getAvailableBytes() >= LEAST_STORAGE;
        } catch (RuntimeException e) {
            // If the free space can't be read, the check passes.
            return true;
        }
    }

    public static Bitmap getImageFromAssetsFile(Context context, String name) {
        if (context == null || name == null) {
            return null;
        }
        try (InputStream in = context.getAssets().open(name)) {
            // decodeStream returns null for data it can't decode, so a missing asset and an
            // unreadable image both give null.
            return BitmapFactory.decodeStream(in);
        } catch (IOException e) {
            Logger.error(TAG, "no asset " + name);
            return null;
        }
    }

    public static String getStringFromAssets(Context context, String name) {
        try (InputStream in = context.getAssets().open(name)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            int n;
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
            }
            // The bytes are gathered first and decoded once as UTF-8, so a multi-byte character
            // split across two reads stays intact.
            return out.toString("UTF-8");
        } catch (IOException e) {
            Logger.error(TAG, "no asset " + name);
            return null;
        }
    }
}
