/*
 * Returns the external files directory, or internal storage when external storage is unavailable,
 * with a trailing separator so callers can append file names.
 */
package com.uc.vadda.util;

import android.content.Context;

import java.io.File;

/**
 * The app's private storage directory, external when mounted, as a path ending in a separator.
 */
public class StorageUtil {

    public static String getStorageDir(Context context) {
        File dir = context.getExternalFilesDir(null);
        if (dir == null) {
            // getExternalFilesDir returns null when external storage is not usable, so internal
            // storage is used instead.
            dir = context.getFilesDir();
        }
        return dir.getAbsolutePath() + File.separator;
    }
}
