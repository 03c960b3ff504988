/*
 * Static helpers for the update flow: opening the installer or the store, killing the process,
 * building the signin and setup request parameters, storing setup and timing values in AppConfig,
 * and comparing version strings. UpdateTask's decisions rest on the version and timing helpers.
 * Most other helpers catch exceptions and only print them, so on failure the caller gets no result
 * instead of a crash.
 */
package com.uc.vadda.stats;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.text.TextUtils;

import com.uc.vadda.common.AppConfig;
import com.uc.vadda.common.BaseApplication;
import com.uc.vadda.network.ApiUrls;
import com.uc.vadda.network.HttpException;
import com.uc.vadda.network.HttpManager;
import com.uc.vadda.network.RequestParams;
import com.uc.vadda.util.AesCipher;
import com.uc.vadda.util.ApkChannelReader;
import com.uc.vadda.util.DeviceInfo;
import com.uc.vadda.util.NetworkUtils;

import java.io.File;

import org.json.JSONObject;

class UpdateUtils {

    static void installApk(Activity activity, String dir, String fileName) {
        File file = new File(dir, fileName);

        if (file.exists()) {
            Intent intent = new Intent("android.intent.action.VIEW");
            intent.setDataAndType(Uri.parse("file://" + file.toString()),
                    "application/vnd.android.package-archive");
            activity.startActivity(intent);
        }
    }

    /**
     * The VIEW intent is limited to the store app's package so the link opens there. Any failure,
     * such as no matching activity, is only printed.
     */
    static void openStore(Activity activity, String url) {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(url));
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.setPackage("com.android.vending");
            activity.startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Opens the web details page for this app's package with any app that can handle the URL.
     */
    static void openPlayStore(Activity activity) {
        try {
            String url = new StringBuilder()
                    .append("https://play.google.com/store/apps/details?id=")
                    .append(activity.getPackageName()).toString();

            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(url));
            activity.startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Only spaces become underscores; all other characters pass through unchanged.
     */
    static String sanitizeFileName(String fileName) {
        return fileName.replaceAll(" ", "_");
    }

    static void killApp() {
        android.os.Process.killProcess(android.os.Process.myPid());
    }

    /**
     * Setup parameters: SDK level, the encrypted stored MAC value, stored screen size, brand,
     * model, CPU name, CPU frequency divided by 1000, total memory divided by 1024 and cast to
     * int, and the APK's pub channel if there is one. The callback may be null; onResult receives
     * the raw response body.
     */
    static void reportDevice(Activity activity, final UpgradeCallback callback) {
        RequestParams params = RequestParams.createDefault();
        params.addUrlParam("os_ver", String.valueOf(Build.VERSION.SDK_INT));
        params.addUrlParam("mac_address",
                AesCipher.encrypt(AppConfig.readValue("mac_address")));
        params.addUrlParam("screen_width", String.valueOf(AppConfig.getInt("screen_width")));
        params.addUrlParam("screen_height",
                String.valueOf(AppConfig.getInt("screen_height")));
        params.addUrlParam("model_brand", Build.BRAND);
        params.addUrlParam("model", Build.MODEL);
        params.addUrlParam("cpu", DeviceInfo.getCpuName());
        params.addUrlParam("cpu_frequency", String.valueOf(DeviceInfo.getCpuFrequency() / 1000));
        params.addUrlParam("ram", String.valueOf((int) (DeviceInfo.getTotalMemory() / 1024L)));
        String pub = ApkChannelReader.getChannel(activity, "pub");
        if (!TextUtils.isEmpty(pub)) {
            params.addUrlParam("pub", pub);
        }

        HttpManager.getInstance().postAsync(
                ApiUrls.buildConfiguredUrl(ApiUrls.setupPath),
                params,
                new HttpManager.ResponseHandler() {

                    @Override
                    public void onError(HttpException exception) {
                        exception.printStackTrace();

                        if (callback != null) {
                            callback.onFailure();
                        }
                    }

                    @Override
                    public boolean onData(String data) {
                        if (callback != null) {
                            callback.onResult(data);
                        }

                        return false;
                    }
                });
    }

    static boolean isExternalStorageMounted() {
        return (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED));
    }

    /**
     * Stores isnew only when the key is present. A malformed body or a non-integer value is
     * printed and ignored, leaving is_new unchanged.
     */
    static void saveIsNew(String body) {
        try {
            JSONObject jsonObject = new JSONObject(body);
            if (jsonObject.has("isnew")) {
                AppConfig.putInt("is_new", jsonObject.getInt("isnew"));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Signin parameters: SDK level, a GPS status with the last known GPS fix when one exists, and
     * lastver. Location errors are caught so the request is still built; in that case gps_status
     * may be missing.
     */
    static RequestParams buildDeviceInfo(BaseApplication application) {
        RequestParams params = RequestParams.createDefault();
        params.addUrlParam("os_ver", String.valueOf(Build.VERSION.SDK_INT));

        try {
            LocationManager locationManager = (LocationManager) application
                    .getSystemService(Context.LOCATION_SERVICE);
            if (locationManager != null) {
                Location location = locationManager
                        .getLastKnownLocation(LocationManager.GPS_PROVIDER);
                if (location != null) {
                    params.addUrlParam("gps_status", "1");
                    params.addUrlParam("gps_longitude", String.valueOf(location.getLongitude()));
                    params.addUrlParam("gps_latitude", String.valueOf(location.getLatitude()));
                } else {
                    params.addUrlParam("gps_status", "0");
                }
            } else {
                params.addUrlParam("gps_status", "0");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Until a reply has stored applastver, the installed appver is sent in its place.
        String lastver = AppConfig.readValue("applastver");
        if ((lastver == null) || (lastver.equals(""))) {
            lastver = AppConfig.readValue("appver");
        }
        params.addUrlParam("lastver", lastver);

        return params;
    }

    /**
     * False when either version is null or empty, so a missing stored version never counts as
     * older.
     */
    static boolean isVersionOlder(String localVer, String lastVer) {
        return (!TextUtils.isEmpty(localVer)) && (!TextUtils.isEmpty(lastVer)) &&
                (compareVersions(localVer, lastVer) < 0);
    }

    /**
     * Splits on dots and compares segment by segment, padding the shorter list with 0. Thus 1.10
     * vs 1.9 compares 10 with 9 as numbers and returns a positive value, while 1.2 vs 1.2.0
     * returns 0. A non-numeric segment such as 2-beta is compared as a string; the first non-zero
     * result wins.
     */
    private static int compareVersions(String a, String b) {
        String[] pa = a.split("\\.");
        String[] pb = b.split("\\.");
        for (int i = 0; i < Math.max(pa.length, pb.length); i++) {
            String x = i < pa.length ? pa[i].trim() : "0";
            String y = i < pb.length ? pb[i].trim() : "0";
            int c;
            try {
                c = Long.valueOf(x).compareTo(Long.valueOf(y));
            } catch (NumberFormatException e) {
                c = x.compareTo(y);
            }
            if (c != 0) {
                return c;
            }
        }
        return 0;
    }

    static boolean isVersionNewer(String localVer, String minVer) {
        return (!TextUtils.isEmpty(minVer)) && (!TextUtils.isEmpty(localVer)) &&
                (minVer.compareTo(localVer) > 0);
    }

    /**
     * update_auto counts as enabled when it was never set. All three conditions must hold.
     */
    static boolean shouldAutoUpdate(Context context, boolean allow) {
        return (AppConfig.getBoolean("update_auto", true))
                && (allow)
                && NetworkUtils.isWifiConnected(context);
    }

    /**
     * Stored as seconds since the epoch.
     */
    static void saveUpdateTime() {
        AppConfig.putLong("update_time", System.currentTimeMillis() / 1000L);
    }

    static boolean isUpdateIntervalElapsed(long freqSeconds) {
        long lastTime = AppConfig.getInt("update_time");

        return (System.currentTimeMillis() / 1000L - lastTime) > freqSeconds;
    }
}
