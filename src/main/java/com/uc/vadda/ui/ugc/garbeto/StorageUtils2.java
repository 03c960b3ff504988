/*
 * Manages the app's media working directories and storage checks. Each directory sits under
 * external storage when it is mounted and under the app cache directory otherwise, with a
 * MediaConstants subpath appended. Every method repeats that choice on its own, so creating and
 * clearing resolve to the same place only while the mount state stays the same. Beyond that, it
 * creates timestamped output files, deletes directory trees, writes bitmaps as JPEG and compares
 * free space against MediaConstants.MAX_FILE_SIZE.
 */
package com.uc.vadda.ui.ugc.garbeto;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Environment;
import android.os.StatFs;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class StorageUtils2 {

	public static File newVideoFile(Context context) {
        return createMediaFile(context, MediaConstants.VIDEO_DIR, 2);
    }

    private static File createMediaFile(Context context, String parentDirPath, int mediaType) {
        File baseDir;
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            baseDir = Environment.getExternalStorageDirectory();
        } else {
            baseDir = context.getCacheDir(); // 如果外部存储不可用
        }

        // The subpath is joined by plain string concatenation, so it must carry its own leading
        // separator.
        File dir = new File(baseDir.getAbsolutePath() + parentDirPath);
        if (!dir.exists()) {
            dir.mkdirs();
        }

        // The name is local time to the second plus the millisecond remainder of a separate clock
        // read. For example, the suffix is _457 when currentTimeMillis ends in 457, so two files
        // made in the same second usually differ.
        SimpleDateFormat simpleDateFormatParent = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.CHINA);
        String dateTime = simpleDateFormatParent.format(new Date());
        dateTime = dateTime + "_" + (System.currentTimeMillis() % 1000);

        File file = null;
        // Type 1 yields .aac, 2 .mp4 and 3 .jpg; any other type returns null.
        switch (mediaType) {
            case 1:
                file = new File(dir, dateTime + ".aac");
                break;
            case 2:
                file = new File(dir, dateTime + ".mp4");
                break;
            case 3:
                file = new File(dir, dateTime + ".jpg");
                break;
            default:
                break;
        }
        return file;
    }

    public static void clearVideoDir(Context context) {
        File baseDir;
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            baseDir = Environment.getExternalStorageDirectory();
        } else {
            baseDir = context.getCacheDir(); // 如果外部存储不可用
        }
        File file = new File(baseDir.getAbsolutePath() + MediaConstants.VIDEO_DIR);
        deleteRecursively(file);
    }

    public static void clearAudioDir(Context context) {
        File baseDir;
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            baseDir = Environment.getExternalStorageDirectory();
        } else {
            baseDir = context.getCacheDir(); // 如果外部存储不可用
        }
        File file = new File(baseDir.getAbsolutePath() + MediaConstants.AUDIO_DIR);
        deleteRecursively(file);
    }

    public static void clearImageDir(Context context) {
        File baseDir;
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            baseDir = Environment.getExternalStorageDirectory();
        } else {
            baseDir = context.getCacheDir(); // 如果外部存储不可用
        }
        File file = new File(baseDir.getAbsolutePath() + MediaConstants.IMAGE_DIR);
        deleteRecursively(file);
    }

    public static void clearAllCacheDirs(Context context) {
        clearVideoDir(context);
        clearAudioDir(context);
        clearImageDir(context);
    }

    /**
     * Children are deleted first because File.delete fails on a non-empty directory. A path that
     * doesn't exist matches neither branch and is left alone. When listFiles returns null, only
     * the directory itself is deleted.
     */
    public static void deleteRecursively(File file) {
        if (file.isFile()) {
            file.delete();
        } else if (file.isDirectory()) {
            File files[] = file.listFiles();
            if (files == null || files.length == 0) {
                file.delete();
                return;
            }
            for (File f : files) {
                deleteRecursively(f);
            }
            file.delete();
        }
    }

	/**
	 * Returns an empty string for a null bitmap. Otherwise it returns the target path, even if
	 * writing threw, after printing the stack trace. Writes at JPEG quality 80 and replaces any
	 * file of the same name.
	 */
	public static String saveBitmapAsJpeg(Bitmap bmp, String dirPath,String name) {
		String backPath = "";
		if (bmp == null) {
			return backPath;
		}
		
		File dir=new File(dirPath);
		if(!dir.exists()){
			// mkdir creates only the last level, so the parent of dirPath must already exist.
			dir.mkdir();
		}

		File file = new File(dir, name);
		try {
			FileOutputStream out = new FileOutputStream(file);
			bmp.compress(Bitmap.CompressFormat.JPEG, 80, out);
			out.flush();
			out.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		backPath = file.getAbsolutePath();

		return backPath;
	}

    /**
     * Creates the image subdirectory, with any missing parents, on first use and returns its
     * absolute path.
     */
    public static String getTempDirectoryPath(Context context) {
        File baseDir;
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            baseDir = Environment.getExternalStorageDirectory();
        } else {
            baseDir = context.getCacheDir(); // 如果外部存储不可用
        }
        File dir = new File(baseDir.getAbsolutePath() + MediaConstants.IMAGE_DIR);
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return dir.getAbsolutePath();
    }

    public static boolean hasEnoughStorage() {
        long available;
        if (isExternalStorageMounted()) {
            available = getExternalAvailableBytes();
        } else {
            available = getInternalAvailableBytes();
        }
        // Space is checked on external storage when it is mounted and on the data partition
        // otherwise, mirroring where files are created.
        return available >= MediaConstants.MAX_FILE_SIZE;
    }

    @SuppressWarnings("deprecation")
    @SuppressLint("NewApi")
    private static long getExternalAvailableBytes() {
        long available = 0;
        if (isExternalStorageMounted()) {
            File path = Environment.getExternalStorageDirectory();
            StatFs stat = new StatFs(path.getPath());
            if (android.os.Build.VERSION.SDK_INT >= 18) {
                available = stat.getAvailableBytes();
            } else {
                // Before API 18, free space is free blocks times block size, each cast to long so
                // the product of two ints can't overflow.
                available = ((long) stat.getAvailableBlocks() * (long) stat.getBlockSize());
            }
        }
        return available;
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    @SuppressWarnings("deprecation")
    @SuppressLint("NewApi")
    private static long getInternalAvailableBytes() {
        // Measures the partition that holds the app's data directory.
        File path = Environment.getDataDirectory();
        StatFs stat = new StatFs(path.getPath());
        long available;
        if (android.os.Build.VERSION.SDK_INT >= 18) {
            available = stat.getAvailableBytes();
        } else {
            available = ((long) stat.getAvailableBlocks() * (long) stat.getBlockSize());
        }
        return available;
    }
}
