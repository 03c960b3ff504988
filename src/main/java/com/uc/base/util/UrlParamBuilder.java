/*
 * Builds query parameters from a string of two-character keys. The keys are split into pairs, and
 * resolveParamValue gives each one a value from AppConfig, device data or a fixed constant. The
 * pairs are then joined into a "&key=value" string (buildUcParams) or put into a map
 * (buildParamMap). resolveParamValue never returns null: an unknown key, or one whose branch sets
 * nothing, gives "". The "ds" value may be written back to AppConfig as a cache.
 */
package com.uc.base.util;

import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;

import com.device.identity.DeviceIdentity;
import com.uc.M9Secure;
import com.uc.vadda.common.AppConfig;
import com.uc.vadda.common.BaseApplication;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * url参数构造器
 */
public class UrlParamBuilder {

    /**
     * The result is "uc_param_str=" plus the raw key string, then the resolved pairs. For example,
     * keys "frsv" would give "uc_param_str=frsv&fr=android&sv=beta".
     */
    public static String buildUcParams() {
        String paramString = "uc_param_str=" + defaultParamString();
        int index = paramString.indexOf("uc_param_str=");
        if (index < 0) {
            return null;
        }
        paramString += encodeParams(paramString.substring(index), true, true);
        return paramString;
    }

    /**
     * full enables the branches guarded by full in resolveParamValue, and smallDn turns on
     * percent-encoding of the cp value. Empty input, a bad key list or an empty join all give ""
     * rather than null.
     */
    private static String encodeParams(String paramStr, boolean full, boolean smallDn) {
        if (TextUtils.isEmpty(paramStr)) {
            return "";
        }
        final String result;
        ArrayList<String> paramList = parseParamList(paramStr);
        if (paramList == null || paramList.size() == 0) {
            result = "";
        } else {
            result = joinParams(paramList, full, smallDn);
        }
        if (TextUtils.isEmpty(result)) {
            return "";
        }
        return result;
    }

    private static String joinParams(List<String> keys, boolean full, boolean smallDn) {
        StringBuilder essential = new StringBuilder();
        for (String key : keys) {
            // "ef" becomes the four-character key "efhi", which has its own branch in
            // resolveParamValue.
            if (key.equalsIgnoreCase("ef")) {
                key = "efhi";
            }

            // Repeated keys are skipped by searching the built string for "&key=", so the first
            // occurrence wins.
            if (essential.indexOf("&" + key + "=") >= 0)
                continue;

            essential.append(formatParam(key, full, smallDn));
        } 

        return essential.toString();
    }

    private static String formatParam(String key, boolean full, boolean smallDn) {
        return "&" + key + "=" + resolveParamValue(key, full, smallDn);
    }

    private static String resolveParamValue(String key, boolean full, boolean smallDn) {
        String value = null;
        // Branch order matters: keys guarded by full fall through when full is false and, matching
        // nothing later, resolve to "". Some checks ignore case and some do not, so "FR" gives
        // "android" while "PF" gives "".
        if (key.equalsIgnoreCase("dn")) {
        } else if (key.equalsIgnoreCase("fr")) {
            value = "android";
        } else if (full && key.equalsIgnoreCase("bi")) {
        } else if (key.equalsIgnoreCase("ve")) { // 客户端内置版本名
            value = AppConfig.readValue("appver");
        } else if (full && key.equalsIgnoreCase("cp")) { // 渠道
            String temp = AppConfig.readValue("uc_cp");
            value = encodeValue(temp, smallDn);
        } else if (key.equalsIgnoreCase("mi")) { // model
            try {
                // URLEncoder escapes spaces in the model name as "+"; if encoding fails, value
                // stays null and becomes "".
                value = URLEncoder.encode(Build.MODEL, "UTF8");
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (key.equalsIgnoreCase("nt")) {
            value = AppConfig.readValue("network_type");
        } else if (full && key.equalsIgnoreCase("li")) {
        } else if (full && key.equalsIgnoreCase("gi")) {
        } else if (full && key.equalsIgnoreCase("wi")) {
        } else if (full && key.equalsIgnoreCase("ei")) {
            value = "";
        } else if (key.equalsIgnoreCase("efhi")) {
            value = "";
        } else if (key.equalsIgnoreCase("ch")) {
            value = AppConfig.readValue("appid");
        } else if (key.equalsIgnoreCase("sv")) {
            value = "beta";
        } else if ("ds".equalsIgnoreCase(key) || full && key.equalsIgnoreCase("ni")) {
            // The cached "uc_ds" is used first. Only when it is empty is the device id fetched and
            // passed through M9Secure.encode. The result is stored back only when encode returns a
            // different object than its input. An empty id gives "".
            value = AppConfig.readValue("uc_ds");
            if (TextUtils.isEmpty(value)) {
                value = DeviceIdentity.getId(BaseApplication.getAppContext());
                if (!TextUtils.isEmpty(value)) {
                    String temp = M9Secure.encode(value);
                    if (temp != value) {
                        value = temp;
                        AppConfig.writeValue("uc_ds", value);
                    }
                } else {
                    value = "";
                }
            }
        } else if ("ud".equalsIgnoreCase(key)) {
        } else if ("pf".equals(key)) {
            value = "199";
        } else if ("pr".equals(key)) {
            value = "Tudoo";
        } else if ("la".equals(key)) {
            value = AppConfig.readValue("language");
        } else if ("bt".equals(key) || "bm".equals(key)) {
            value = "";
        } else if ("pv".equals(key)) { // protocol version
            value = "3.1";
        } else if ("ss".equals(key)) {
            // Joins the stored width and height, for example "1080x1920".
            value = AppConfig.readValue("screen_width") + "x" + AppConfig.readValue("screen_height");
        } else if ("nw".equals(key)) {
        } else if (full && "si".equals(key)) {
            value = "";
        } else if (full && "ls".equalsIgnoreCase(key)) {
        } else if (full && "gs".equalsIgnoreCase(key)) {
        } else if (full && "fi".equalsIgnoreCase(key)) {
        } else if (full && "sn".equalsIgnoreCase(key)) {
        } else if ("dd".equalsIgnoreCase(key)) {
        }

        // Null and "" both become "", so every key still gets its "key=" slot.
        return TextUtils.isEmpty(value) ? "" : value;
    }

    /**
     * Example: "a:b c" becomes "a:b%20c", because colons and semicolons are restored after
     * Uri.encode. Null or empty input, or smallParams false, returns the value unchanged.
     */
    private static String encodeValue(String value, boolean smallParams) {
        if (TextUtils.isEmpty(value)) {
            return value;
        }
        if (!smallParams) {
            return value;
        }
        return Uri.encode(value).replaceAll("%3A", ":").replaceAll("%3B", ";");
    }

    private static ArrayList<String> parseParamList(String paramString) {
        if (TextUtils.isEmpty(paramString)) {
            return null;
        }
        // Skips past "uc_param_str" and the one character after it (the "="), then keeps the text
        // up to the next "&".
        int index = paramString.indexOf("uc_param_str");
        if (index < 0) {
            return null;
        }
        paramString = paramString.substring(index + "uc_param_str".length() + 1);
        if (paramString.indexOf("&") > 0) {
            paramString = paramString.substring(0, paramString.indexOf("&"));
        }
        int length = paramString.length();
        // An odd length cannot be split into pairs, so the whole list is rejected with null rather
        // than losing the last character.
        if (length % 2 != 0) {
            return null;
        }

        ArrayList<String> paramList = new ArrayList<>();
        // Example: "frve" becomes ["fr", "ve"].
        for (int i = 0; i < length / 2; i++) {
            paramList.add(paramString.substring(i * 2, i * 2 + 2));
        }
        return paramList;
    }

    // 每两个字符为一个参数键
    private static String defaultParamString() {
        return "bibmbtchcpcudidneifrgijblalimininwntospfpiprpvsissstvewisvds";
    }

    public static Map<String, String> buildParamMap() {
        // The map holds "uc_param_str" with the raw key string, plus one entry per key resolved
        // with full and smallDn both on. A repeated key overwrites its earlier entry, and "ef" is
        // not renamed here.
        Map<String, String> params = new HashMap();
        final String paramString = defaultParamString();
        params.put("uc_param_str", paramString);
        ArrayList<String> paramList = splitParamKeys(paramString);
        if (paramList == null || paramList.size() == 0) {
            // An empty or odd-length key string returns null rather than an empty map.
            params = null;
        } else {
            for (String param : paramList) {
                params.put(param, resolveParamValue(param, true, true));
            }
        }

        return params;
    }

    /**
     * Same pairing as parseParamList, applied to a bare key string with no "uc_param_str=" prefix.
     */
    private static ArrayList<String> splitParamKeys(String paramKeys) {
        if (TextUtils.isEmpty(paramKeys)) {
            return null;
        }
        int length = paramKeys.length();
        if (length % 2 != 0) {
            return null;
        }

        ArrayList<String> paramList = new ArrayList<>();
        for (int i = 0; i < length / 2; i++) {
            paramList.add(paramKeys.substring(i * 2, i * 2 + 2));
        }
        return paramList;
    }
}
