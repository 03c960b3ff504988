/*
 * Static helpers over an Android Context: screen size and dip conversion from display metrics,
 * package lookups through PackageManager, lenient number and JSON status parsing, asset reading, a
 * PATH scan for an su binary, clipboard writes and window flag checks. Screen width and height are
 * cached together in static fields on first use, so later calls ignore the Context they are given.
 * Most helpers catch exceptions and return a fallback value such as false, null, 0 or the caller's
 * default.
 */
package com.uc.vadda.util;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.List;

import org.json.JSONObject;

public class DeviceUtils {
    /**
     * Pixels; 0 means not yet read. Each getter fills both fields at once, and they are never
     * re-read afterwards, so a later rotation or resize is not reflected.
     */
    private static int screenWidth;
    private static int screenHeight;

    public static int getScreenWidth(Context activity) {
        if (screenWidth <= 0) {
            DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
            screenWidth = metrics.widthPixels;
            screenHeight = metrics.heightPixels;
        }
        return screenWidth;
    }

    public static int getScreenHeight(Context activity) {
        if (screenHeight <= 0) {
            DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
            screenWidth = metrics.widthPixels;
            screenHeight = metrics.heightPixels;
        }

        return screenHeight;
    }

    /**
     * Dip转Px
     */
    public static int dipToPx(float dip, Context context) {
        float density = context.getResources().getDisplayMetrics().density;
        // Adding 0.5 before the int cast rounds positive values to nearest: 10dip at density 2.75
        // gives 27.5 + 0.5 = 28.0, so 28.
        return (int) (dip * density + 0.5f);
    }

    /**
     * Dip转Px
     */
    public static float dipToPxFloat(float dip, Context context) {
        float density = context.getResources().getDisplayMetrics().density;
        // Keeps the same +0.5 offset but no cast, so 10dip at density 2.0 returns 20.5.
        return dip * density + 0.5f;
    }


    public static boolean isPlayStoreInstalled(Context context) {
        return isPackageInstalled(context, "com.android.vending");
    }

    public static boolean isPackageInstalled(Context context, String packageName) {
        boolean install = false;
        // A null or empty name returns false without asking PackageManager. An unknown package
        // makes getApplicationInfo throw, which leaves install false.
        if (packageName != null && !"".equals(packageName)) {
            try {
                context.getPackageManager()
                        .getApplicationInfo(packageName, PackageManager.GET_UNINSTALLED_PACKAGES);

                install = true;
            } catch (Exception ignored) {
            }
        }
        return install;
    }

    public static boolean isStatusOk(String jsonStr) {
        boolean statusIsOk = false;
        JSONObject jo;
        try {
            jo = new JSONObject(jsonStr);
            // optString gives an empty string for a missing key, so only a status of "1" (string
            // or number) counts. Invalid JSON is logged and gives false.
            String status = jo.optString("status");
            if (status.equals("1")) {
                statusIsOk = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return statusIsOk;
    }

    public static int parseIntOr(String string, int or) {
        // Starts at the fallback, so a null, malformed or out-of-range string leaves it unchanged;
        // parseIntOr("12a", -1) returns -1.
        int re = or;
        try {
            re = Integer.parseInt(string);
        } catch (Exception ignored) {
        }
        return re;
    }

    public static long parseLongOr(String string, long or) {
        long re = or;
        try {
            re = Long.parseLong(string);
        } catch (Exception ignored) {
        }
        return re;
    }

    public static boolean isAppInstalled(Context context, String packageName) {
        boolean install = false;
        if (packageName != null && !"".equals(packageName)) {
            try {
                context.getPackageManager()
                        .getApplicationInfo(packageName, PackageManager.GET_UNINSTALLED_PACKAGES);


                install = true;
            } catch (Exception unused) {
            }
        }
        return install;
    }


    public static String readAssetText(Context context, String filename) {
        String result;
        try {

            InputStreamReader inputReader =
                    new InputStreamReader(context.getResources().getAssets().open(filename));
            BufferedReader bufReader = new BufferedReader(inputReader);
            String line;

            result = "";

            // Each line is appended with CRLF, so LF and CRLF input both come out as CRLF, and the
            // result always ends with one. Any failure, such as a missing asset, returns null
            // rather than partial text.
            while ((line = bufReader.readLine()) != null) {
                result += line;
                result += "\r\n";
            }

        } catch (Exception e) {
            e.printStackTrace();
            result = null;
        }

        return result;
    }

    public static Drawable loadAssetDrawable(Context context, String filename) {
        InputStream ims = null;
        Drawable d = null;
        try {
            ims = context.getAssets().open(filename);
            d = Drawable.createFromStream(ims, null);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Closing in finally releases the stream whether decoding succeeded or threw. A
            // missing asset leaves ims null and returns null.
            if (ims != null) {
                try {
                    ims.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        return d;
    }

    public static boolean isRooted() {
        String pathString = System.getenv("PATH");
        // Splits PATH on colons and returns true as soon as any listed directory holds a file
        // named su; it checks only that the file exists.
        String[] paths = pathString.split("\\:");
        File f;
        for (String path : paths) {
            f = new File(path + File.separator + "su");
            if (f.exists()) {
                return true;
            }
        }
        return false;
    }

    public static boolean copyToClipboard(Context context, String textString) {
        boolean result = false;
        // Null or empty text is not copied. The stored text is trimmed, and true only means
        // setText was called.
        if (!TextUtils.isEmpty(textString)) {
            ClipboardManager clipboardManager = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
            if (null != clipboardManager) {
                clipboardManager.setText(textString.trim());
                result = true;
            }
        }
        return result;
    }

    public static String getApkSourceDir(Context context, String pkgName) {
        String sourceDir = null;
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(pkgName, 0);
            if (packageInfo != null) {
                // Path of the installed APK file; an unknown package is logged and gives null.
                sourceDir = packageInfo.applicationInfo.sourceDir;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return sourceDir;
    }

    public static boolean isFullScreen(Activity activity) {
        // Returns false on a missing activity, window or attributes, and otherwise tests the
        // FLAG_FULLSCREEN bit of the window flags.
        if (activity == null || activity.getWindow() == null || activity.getWindow().getAttributes() == null
                || (activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != WindowManager.LayoutParams.FLAG_FULLSCREEN) {
            return false;
        }
        return true;
    }

    public static int countResolvedActivities(Context context, Intent intent) {
        List<ResolveInfo> resolveInfo = context.getPackageManager()
                .queryIntentActivities(intent, PackageManager.GET_ACTIVITIES);
        return (resolveInfo != null ? resolveInfo.size() : 0);
    }
}
