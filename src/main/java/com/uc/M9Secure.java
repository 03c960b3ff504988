/*
 * Turns a string into a URL-safe token: its UTF-8 bytes go through a native encoder, and the
 * result is Base64 and then URL encoded. If the native library failed to load, each encode call
 * tries to load it again. If it still cannot load, the input comes back unchanged.
 */
package com.uc;

import android.text.TextUtils;

import android.util.Base64;

import java.net.URLEncoder;

public class M9Secure {
    public static boolean libLoaded = true;
    //加载库文件
    static {
        loadLibrary();
    }

    private static synchronized void loadLibrary() {
        try {
            System.loadLibrary("m9secure");
            libLoaded = true;
        } catch (Throwable tr) {
            libLoaded = false;
            tr.printStackTrace();
        }
    }

    public static native byte[] m9Encode(byte[] data);

    public static String encode(String plain) {
        // Stays "" for null or empty input, when the native call returns null, or when any step
        // throws.
        String result = "";
        if (TextUtils.isEmpty(plain)) {
            return result;
        }

        if (!libLoaded) {
            loadLibrary();
        }

        if (libLoaded) {
            try {
                byte[] encodeBuffer = m9Encode(plain.getBytes("utf-8"));
                if (encodeBuffer != null) {
                    // Flag 2 is Base64.NO_WRAP, so the token has no line breaks before URL
                    // encoding.
                    result = Base64.encodeToString(encodeBuffer, 2);
                    result = URLEncoder.encode(result);
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        } else {
            // 库不可用时原样返回
            result = plain;
        }

        return result;
    }
}
