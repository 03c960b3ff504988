/*
 * Reads and writes whole text files in the app's private files directory, and tests whether the
 * current Unix time in seconds lies strictly between two bounds. Both file methods catch and print
 * their exceptions instead of throwing them.
 */
package com.uc.vadda.operate;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public class OperateFiles {

    static void writeFile(Context context, String name, String content) {
        File f = new File(context.getFilesDir(), name);
        if (!f.exists()) {
            try {
                f.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        FileOutputStream fos = null;
        BufferedOutputStream bos = null;
        try {
            // Opened without the append flag, so each write replaces the whole previous content of
            // the file.
            fos = new FileOutputStream(f);
            bos = new BufferedOutputStream(fos);
            // Encoded with the platform default charset; readFile decodes with the same default
            // when it builds the String.
            bos.write(content.getBytes());
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (bos != null) {
                    bos.close();
                }
                if (fos != null) {
                    fos.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    static String readFile(Context context, String name) {
        File f = new File(context.getFilesDir(), name);

        String str = "";
        if (!f.exists() || f.isDirectory()) {
            return str;
        }

        // The whole file goes into one buffer sized from its length, so the content is read in a
        // single call.
        int length = (int) f.length();
        byte[] buff = new byte[length];

        FileInputStream fin = null;
        BufferedInputStream bin = null;
        try {
            fin = new FileInputStream(f);
            bin = new BufferedInputStream(fin);
            int readByte = bin.read(buff, 0, length);

            // A read shorter than the file length returns the empty string rather than partial
            // content.
            if (readByte < length) {
                return str;
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (bin != null) {
                    bin.close();
                }
                if (fin != null) {
                    fin.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        str = new String(buff);
        return str;
    }

    public static boolean inTimeRange(int startTime, int endTime) {
        // Seconds since the epoch, truncated to int. Both bounds are exclusive: with start 100 and
        // end 200, a current value of 100 gives false and 150 gives true.
        int current = (int) (System.currentTimeMillis() / 1000);
        return current > startTime && current < endTime;
    }

}
