/*
 * Keeps app-wide settings as string key/value pairs in one shared HashMap instance, with a fixed
 * list of keys that may also live in SharedPrefsHelper. init() fills the persisted-key set, then
 * sets up identity, device info, storage paths and debug flags, in that order. The typed getters
 * and putters all go through readValue and writeValue, which choose between the map and
 * SharedPrefsHelper from the static localStore flag. In the main process localStore is turned off,
 * so persisted keys stay in the map until syncToStore copies them out. Booleans are stored as the
 * strings yes and no.
 */
package com.uc.vadda.common;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.location.Address;
import android.location.Geocoder;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Environment;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.uc.base.util.CountryUtils;
import com.uc.vadda.manager.LanguageType;
import com.uc.vadda.manager.identity.GaidFetcher;
import com.uc.vadda.stats.UpdateReporter;
import com.uc.vadda.ui.me.DebugActivity;
import com.uc.vadda.util.DeviceUtils;
import com.uc.vadda.util.NetworkTypeUtils;
import com.uc.vadda.util.ProcessUtils;
import com.uc.vadda.util.SharedPrefsHelper;

import java.io.File;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;

/**
 * The class extends HashMap so the singleton itself is the in-memory store; plain get and put on
 * it bypass SharedPrefsHelper, which only readValue, writeValue and syncToStore reach.
 */
public class AppConfig extends HashMap<String, String> {

    /** Build-time debug switch: debug-only tools (LeakCanary, Stetho, push logs) stay off. */
    public static final boolean DEBUG = false;
    /**
     * Set from the is_debug debug value in initDebugFlags, and left unchanged when that value is
     * neither 0 nor 1.
     */
    public static boolean debugEnabled = false;
    /**
     * Starts true, so before init, and in any process that is not the main one, writeValue sends
     * persisted keys straight to SharedPrefsHelper; init sets it to false only in the main
     * process.
     */
    public static boolean localStore = true;
    /**
     * Set from is_developer by the same 0/1 rule as debugEnabled.
     */
    public static boolean developerMode = false;
    /**
     * Copied as-is from dev_model_level, with no range check.
     */
    public static int devModelLevel = 0;

    /**
     * The single shared instance, created on the first getInstance call.
     */
    private static AppConfig instance;
    /**
     * Captured when the instance is built, so BaseApplication's context must already be available
     * at the first getInstance call.
     */
    private Context context = BaseApplication.getAppContext();
    private static final long serialVersionUID = -7301106819403403695L;

    // Keys backed by SharedPrefsHelper
    private static final String[] persistKeys = new String[]{
            "utdid",
            "clientid",
            "appcreatever",
            "applastver",
            "appminver",
            "language",
            "LanguageOS",
            "update_auto",
            "update_time",
            "video_yt_intercept_request",
            "VIDEO_YT_CACHE_DATE",
            "VIDEO_YT_CONTINUOUS_FAILED_COUNT",
            "uc_lang",
            "interest_choose",
            "video_detail_auto_play",
            "uc_ds",
            "uc_cc",
            "config_preload",
            "app_open_count",
            "first_install",
            "show_home_guide",
            "show_pk_guide",
            "rating_open_count",
            "rating_show_count",
            "rating_ver",
            "app_scan",
            "so_download_start",
            "guide_player",
            "app_shortcut_mark",
            "ugc_feed_list_last_refresh_time",
            "ugc_author_list_last_refresh_time",
            "ugc_personal_list_last_refresh_time",
            "guide_ugc_video_feed",
            "guide_ugc_video_player",
            "guide_ugc_video_comment",
            "uid",
            "ticket",
            "nickname",
            "avatar_url",
            "gender",
            "config_notice_interval",
            "identity_type",
            "biography",
            "user_guest_bind_popup",
            "gcm_registered_mark",
            "guide_ugc_video_like",
            "guide_ugc_video_record_btn",
            "auto_play",
            "apollo_cd",
            "apollo_preload",
            "select_quality_by_network",
            "guide_ugc_record_music",
            "guide_ugc_record_album",
            "last_report_platform_date",
            "push_last_id",
            "config_trumpet_interval",
            "launcher_badger_count",
            "config_default_advanced_beauty",
            "config_default_keke_filter",
            "config_default_encode_resolution_ratio",
            "config_special_video_encode_param",
            "config_hashtag_delete_param",
            "guide_ugc_video_follow",
            "guide_ugc_video_follow_again",
            "share_platform_order",
            "push_tcp_server",
            "push_tcp_enable",
            "push_tcp_reconnect",
            "push_tcp_heartbeat",
            "push_tcp_timeout",
            "chat_tcp_server",
            "chat_tcp_enable",
            "chat_tcp_reconnect",
            "chat_tcp_heartbeat",
            "chat_tcp_timeout",
            "ntf_like",
            "ntf_follow",
            "ntf_comment",
            "ntf_reply",
            "ntf_post",
            "ntf_video",
            "ntf_message",
            "ntf_id",
            "ntf_count",
            "splash_id",
            "splash_show_times",
            "splash_show_date",
            "af_enable",
            "af_conversion_cata_saved",
            "gid",
            "feed_not_show_ids",
            "wel_la_show",
            "appver",
            "gp_stat",
            "chat_follow_guide_time",

            //location info properties
            "lat",
            "lon",
            "location",
            "country",
            "location_time",
            "country_n",
            "admin",
            "city",
            "thoroughfare",

            "guide_ugc_record",
    };
    /**
     * Filled from persistKeys in init and used by writeValue for a membership test when localStore
     * is false; readValue and syncToStore scan the array instead.
     */
    private static final Set<String> persistKeySet = new TreeSet<String>();

    //获取 AppConfig 实例
    public static AppConfig getInstance() {
        if (instance == null) {
            instance = new AppConfig();
        }
        return instance;
    }

    public void init() {
        // localStore is switched off before the key set is filled and the init steps run, so the
        // writes those steps make in the main process land in the map rather than in
        // SharedPrefsHelper.
        if (ProcessUtils.isMainProcess()){
            localStore = false;
        }
        // This must come before the init steps, because their writeValue calls test this set.
        Collections.addAll(persistKeySet, persistKeys);
        this.initIdentity();
        this.initDeviceInfo();
        this.initPaths();
        this.initDebugFlags();
        UpdateReporter.checkPendingUpdate();
    }

    private void initIdentity() {
        // A random UUID becomes the clientid only when readValue finds none; later launches reuse
        // whichever value has reached SharedPrefsHelper.
        String clientId = AppConfig.readValue("clientid");
        if (TextUtils.isEmpty(clientId)) {
            clientId = UUID.randomUUID().toString();
            AppConfig.writeValue("clientid", clientId);
        }
        // appid comes from the trimmed text of the asset appid.txt, and falls back to a fixed
        // package-style id when that text is null or empty.
        String appid = DeviceUtils.readAssetText(this.context, "appid.txt");
        if (!TextUtils.isEmpty(appid)) {
            this.put("appid", appid.trim());
        } else {
            this.put("appid", "com.uc.vadda.app.website");
        }

        String appVersion = "";
        // If the package lookup throws, appver is put straight into the map as 1.01, bypassing
        // writeValue and so never reaching SharedPrefsHelper directly.
        try {
            PackageInfo mContext = this.context.getPackageManager().getPackageInfo(
                    this.context.getPackageName(), 0);
            appVersion = mContext.versionName;
            UpdateReporter.checkAppVersion(appVersion);
            AppConfig.writeValue("appver", appVersion);
        } catch (Exception e) {
            this.put("appver", "1.01");
            e.printStackTrace();
        }

        AppConfig.writeValue("LanguageOS", Locale.getDefault().getLanguage());

        String country = detectCountry(this.context);
        AppConfig.writeValue("country", country);

        String language = Locale.getDefault().getLanguage();

        if (!TextUtils.isEmpty(language)) {
            // The locale language is lower-cased and compared with the name of the in enum
            // constant.
            if (language.toLowerCase().equals(LanguageType.Language.in.toString())) {
                AppConfig.writeValue("uc_lang", LanguageType.Language.in.getLanguageCode());
            } else {
                AppConfig.writeValue("uc_lang", LanguageType.Language.en.getLanguageCode());
            }
        } else {
            AppConfig.writeValue("uc_lang", LanguageType.Language.en.getLanguageCode());
        }

        // uc_lang is written again with the en code, replacing the result of the branch above; the
        // check below reads this value.
        AppConfig.writeValue("uc_lang", LanguageType.Language.en.getLanguageCode());

        // uc_cc and uc_cp follow the stored uc_lang: the in code maps to country ID and anything
        // else maps to IN. uc_cp takes the form cc:XX;na: followed by the country name. uc_cp is
        // not a persisted key, so it lives only in the map.
        if(AppConfig.readValue("uc_lang").equals(LanguageType.Language.in.getLanguageCode())){
            AppConfig.writeValue("uc_cc", "ID");
            AppConfig.writeValue("uc_cp", "cc:ID;na:"+ CountryUtils.getCountryName("ID"));
        }else{
            AppConfig.writeValue("uc_cc", "IN");
            AppConfig.writeValue("uc_cp", "cc:IN;na:"+ CountryUtils.getCountryName("IN"));
        }
    }

    /**
     * Returns the first non-empty value among the SIM country ISO, the network country ISO and the
     * locale country. It returns an empty string when all three are empty or the telephony lookup
     * throws. The stored lat/lon are reverse geocoded only to add a fourth code to the country_iso
     * analytics event; that result never changes the returned value.
     */
    private String detectCountry(Context context) {
        String country = "";
        String iso1 = "";

        try {
            TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            String iso2;
            String iso3;

            iso1 = telephonyManager.getSimCountryIso();
            iso2 = telephonyManager.getNetworkCountryIso();
            iso3 = Locale.getDefault().getCountry();

            if (!TextUtils.isEmpty(iso1)) {
                country = iso1;
            } else if (!TextUtils.isEmpty(iso2)) {
                country = iso2;
            } else if (!TextUtils.isEmpty(iso3)) {
                country = iso3;
            }

            Address address = null;
            try {
                // parseDouble throws when lat or lon has never been stored and readValue returns
                // null, which lands in the catch and leaves iso4 empty.
                double lat = Double.parseDouble(AppConfig.readValue("lat"));
                double lon = Double.parseDouble(AppConfig.readValue("lon"));
                Geocoder geocoder = new Geocoder(BaseApplication.getAppContext(), Locale.getDefault());
                // Up to three results are requested but only the first is used; an empty list
                // throws on get(0) and also ends in the catch.
                List<Address> addressList = geocoder.getFromLocation(lat, lon, 3);
                address = addressList.get(0);
            } catch (Exception e) {
                e.printStackTrace();
                address = null;
            }

            Analytics.getInstance().logEvent("country_iso", "iso1", iso1, "iso2", iso2, "iso3", iso3, "iso4", address != null ? address.getCountryCode() : "");
        } catch (Exception e) {
            e.printStackTrace();
        }

        return country;
    }

    /**
     * Starts the GAID fetch, then stores osver as the SDK level (level 28 becomes "28").
     * mac_address is left empty when there is no Wi-Fi NetworkInfo or the lookup throws.
     */
    private void initDeviceInfo() {
        GaidFetcher.fetchGaid();

        this.put("osver", Integer.toString(Build.VERSION.SDK_INT));

        String macAddress = "";
        try {
            final NetworkInfo wifi = ((ConnectivityManager) this.context.getSystemService(
                    Context.CONNECTIVITY_SERVICE)).getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            if (wifi != null) {
                WifiManager wifiManager = (WifiManager) this.context.getSystemService(Context.WIFI_SERVICE);
                WifiInfo info = wifiManager.getConnectionInfo();
                macAddress = info.getMacAddress();
            }
        } catch (Exception e) {
            macAddress = "";
            e.printStackTrace();
        }
        this.put("mac_address", macAddress);
    }

    /**
     * Roots everything at VMate under external storage when it is mounted, otherwise under the
     * app's files dir. It derives seven subfolder paths from that root, each ending in a
     * separator, for example root/VMate/cache/. The paths go into the map with put, since none of
     * them is a persisted key.
     */
    private void initPaths() {
        String storagePath;
        String sdcardStatus = Environment.getExternalStorageState();
        if (sdcardStatus.equals(Environment.MEDIA_MOUNTED)) {
            // SD Card is mounted using external storage if available
            storagePath = Environment.getExternalStorageDirectory().getAbsolutePath();
        } else {
            // no SDCard available. use internal storage instead
            storagePath = this.context.getFilesDir().getAbsolutePath();
        }
        storagePath += File.separator + "VMate" + File.separator;
        File rzCache = new File(storagePath);
        if (!rzCache.exists()) {
            rzCache.mkdirs();
        }

        String gPathConfig = storagePath + "config" + File.separator;
        String gPathCache = storagePath + "cache" + File.separator;
        String gPathLog = storagePath + "log" + File.separator;
        String gPathHome = storagePath + "home" + File.separator;
        String gPathDownload = storagePath + "download" + File.separator;
        // This path nests two levels deep and ends in downloader/so/.
        String gPathDownloaderSo = storagePath + "downloader" + File.separator + "so" + File.separator;
        String gPathUgc = storagePath + "ugc" + File.separator;

        this.put("gPathConfig", gPathConfig);
        this.put("gPathDownload", gPathDownload);
        this.put("gPathHome", gPathHome);
        this.put("gPathCache", gPathCache);
        this.put("gPathLog", gPathLog);
        this.put("gPathDownloaderSo", gPathDownloaderSo);
        this.put("gPathUgc", gPathUgc);

        // Create each path directory if it is missing
        for (String key : new String[]{"gPathConfig", "gPathDownload", "gPathHome", "gPathCache", "gPathLog", "gPathDownloaderSo", "gPathUgc"}) {
            // Each path just put is read back and its directory created, parents included, when
            // missing.
            String value = this.get(key);
            File f = new File(value);
            if (!f.exists()) {
                f.mkdirs();
            }
        }
    }

    /**
     * Each flag changes only when its stored debug int is 0 or 1; any other value keeps the
     * current setting, while dev_model_level is taken whatever it is.
     */
    private void initDebugFlags() {
        int debugFlag = DebugActivity.getDebugInt("is_debug");
        if ((debugFlag != 1) && (debugFlag != 0)) {
        } else if (debugFlag == 1) {
            debugEnabled = true;
        } else if (debugFlag == 0) {
            debugEnabled = false;
        }

        int developer = DebugActivity.getDebugInt("is_developer");
        if ((developer != 1) && (developer != 0)) {
        } else if (developer == 1) {
            developerMode = true;
        } else if (developer == 0){
            developerMode = false;
        }

        devModelLevel = DebugActivity.getDebugInt("dev_model_level");
    }

    /**
     * Returns null when the key is found in neither place; getInt and getLong turn that null into
     * -1, and getBoolean turns it into its default. For example, with localStore true a value in
     * SharedPrefsHelper wins, and the map is consulted only when the store has none.
     */
    public static String readValue(final String key) {
        if (key == "network_type") {
            // The network type is worked out fresh on every call and never stored.
            return new NetworkTypeUtils(BaseApplication.getAppContext()).getNetworkType();
        }

        // For a persisted key a map value wins while localStore is false, then a stored non-null
        // value. Otherwise this falls through to the in-memory map.
        for (String k : AppConfig.persistKeys) {
            if (k.equals(key)) {
                String m = AppConfig.getInstance().get(key);
                if (!AppConfig.localStore && m != null) {
                    return m;
                }
                String r = SharedPrefsHelper.getString(key, null);
                if (r != null) {
                    return r;
                }
                break;
            }
        }
        return AppConfig.getInstance().get(key);
    }

    /**
     * With localStore true, a persisted key goes to SharedPrefsHelper. With localStore false, a
     * persisted key goes to the map. Keys outside the persisted list always go to the map.
     */
    public static void writeValue(final String key, String value) {
        if (AppConfig.localStore) {
            for (String k : AppConfig.persistKeys) {
                if (k.equals(key)) {
                    SharedPrefsHelper.putString(key, value);
                    return;
                }
            }
        } else {
            if (AppConfig.persistKeySet.contains(key)) {
                // This uses the same persistKeys lock as syncToStore, and localStore is read again
                // inside the lock before choosing the target.
                synchronized (AppConfig.persistKeys) {
                    if (AppConfig.localStore) {
                        SharedPrefsHelper.putString(key, value);
                    } else {
                        AppConfig.getInstance().put(key, value);
                    }
                    return;
                }
            }
        }

        AppConfig.getInstance().put(key, value);
    }

    /**
     * Copies every persisted key that has a non-null map value into SharedPrefsHelper; in the main
     * process this is how writes reach storage, so values written after the last call exist only
     * in memory.
     */
    public static void syncToStore() {
        synchronized (AppConfig.persistKeys) {
            for (String k : AppConfig.persistKeys) {
                String v = AppConfig.getInstance().get(k);
                if (v != null) {
                    SharedPrefsHelper.putString(k, v);
                }
            }
        }
    }

    /**
     * Returns -1 when no value is found; a stored value that is not an integer throws
     * NumberFormatException.
     */
    public static int getInt(String key) {
        String value = AppConfig.readValue(key);

        if (value == null) {
            return -1;
        }
        return Integer.parseInt(value);
    }

    /**
     * Returns -1 for a missing key and throws NumberFormatException for non-numeric text, the same
     * as getInt.
     */
    public static long getLong(String key) {
        String value = AppConfig.readValue(key);
        if (value == null) {
            return -1;
        }
        return Long.parseLong(value);
    }

    public static void putString(String key, String value) {
        AppConfig.writeValue(key, value);
    }

    public static void putInt(String key, int value) {
        AppConfig.writeValue(key, String.valueOf(value));
    }

    public static void putLong(String key, long value) {
        AppConfig.writeValue(key, String.valueOf(value));
    }

    public static void putDouble(String key, double value) {
        AppConfig.writeValue(key, String.valueOf(value));
    }

    /**
     * Only yes, in any letter case, reads as true, so a stored "true" reads as false; def applies
     * only when readValue returns null.
     */
    public static boolean getBoolean(String key, boolean def) {
        String value = AppConfig.readValue(key);
        if (value != null) {
            return value.equalsIgnoreCase("yes");
        }
        return def;
    }

    public static void putBoolean(String key, boolean value) {
        AppConfig.writeValue(key, value ? "yes" : "no");
    }
}
