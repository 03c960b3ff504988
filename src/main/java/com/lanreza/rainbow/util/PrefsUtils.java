/*
 * Reads and writes upload settings in one private preferences file, which it fetches again on
 * every call.
 */
package com.lanreza.rainbow.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.lanreza.rainbow.UploadConfig;
import com.lanreza.rainbow.service.UploadFileService;

/**
 * String settings of the upload service, in the "rainbow_upload" preferences.
 */
public class PrefsUtils {

    private static SharedPreferences prefs() {
        // Uses the running service's context when there is one, and otherwise the application from
        // UploadConfig.
        Context ctx = UploadFileService.getAppContext();
        if (ctx == null) {
            ctx = UploadConfig.getInstance().getApplication();
        }
        return ctx.getSharedPreferences("rainbow_upload", Context.MODE_PRIVATE);
    }

    public static String getString(String key, String def) {
        return prefs().getString(key, def);
    }

    public static void saveString(String key, String value) {
        // apply updates the in-memory copy at once and writes to disk in the background, so a read
        // straight after sees the new value.
        prefs().edit().putString(key, value).apply();
    }
}
