/*
 * Finds the installed APK through DeviceUtils, opens it as a zip and returns the trimmed first
 * line of the entry named for the key. A missing APK path, a missing entry, an empty entry and
 * every exception all give "".
 */
package com.uc.vadda.util;

import android.content.Context;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Reads a channel value written into the installed APK as the entry META-INF/channel_&lt;key&gt;
 * (e.g. "pub" for the publishing channel, "share" for the sharer's referrer); "" when absent.
 */
public class ApkChannelReader {

    public static String getChannel(Context context, String key) {
        // A null path means the source directory could not be found, so there is nothing to open.
        String apk = DeviceUtils.getApkSourceDir(context, context.getPackageName());
        if (apk == null) {
            return "";
        }
        try {
            ZipFile zip = new ZipFile(apk);
            try {
                // The key is appended as given, so "pub" looks for META-INF/channel_pub.
                ZipEntry entry = zip.getEntry("META-INF/channel_" + key);
                if (entry == null) {
                    return "";
                }
                BufferedReader reader = new BufferedReader(new InputStreamReader(zip.getInputStream(entry), "UTF-8"));
                // Only the first line counts; anything after it is ignored.
                String line = reader.readLine();
                reader.close();
                return line == null ? "" : line.trim();
            } finally {
                zip.close();
            }
        } catch (Exception e) {
            return "";
        }
    }
}
