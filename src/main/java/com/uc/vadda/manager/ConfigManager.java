/*
 * Fetches the server's remote config with a blocking POST, extracts the data object from the
 * answer, stores it as JSON text in shared preferences and copies each top-level key into
 * AppConfig. applyConfig replays the stored text without network access, so a start before any
 * fetch applies nothing. Parse and apply catch their own errors, so a bad answer or stored value
 * is logged and leaves the previous state in place.
 */
package com.uc.vadda.manager;

import android.text.TextUtils;

import com.uc.vadda.common.AppConfig;
import com.uc.vadda.network.ApiUrls;
import com.uc.vadda.network.HttpException;
import com.uc.vadda.network.HttpManager;
import com.uc.vadda.network.RequestParams;
import com.uc.vadda.util.AesCipher;
import com.uc.vadda.util.SharedPrefsHelper;
import com.uc.vadda.util.log.Logger;

import org.json.JSONObject;

import java.util.Iterator;

/**
 * The server's remote config (/v1/config): a flat map of keys such as config_domain_app,
 * debug_model_keys, af_enable, feed_refresh_time and the push and chat server settings. The last
 * answer is kept and applied to AppConfig at start; the welcome screen asks for a fresh one.
 * The answer is {status: 1, data: {...}}, data possibly an AES-encrypted JSON string.
 */
public class ConfigManager {

    private static final String TAG = "ConfigManager";
    private static final String KEY_CONFIG = "remote_config";

    /** Applies the config kept from the last answer. */
    public static void applyConfig() {
        // A null stored value reaches apply and returns at its empty check.
        apply(SharedPrefsHelper.getString(KEY_CONFIG, null));
    }

    /** Asks the server for the config, keeps it and applies it. Blocks: call it off the main thread. */
    public void fetchConfig() {
        try {
            String config = parse(HttpManager.getInstance().postSync(ApiUrls.buildConfiguredUrl(ApiUrls.configPath),
                    RequestParams.createDefault()));
            // null means the status was not 1, data was missing or empty, or decoding failed; the
            // previously stored config is kept.
            if (config != null) {
                // Stored before applying, so the next applyConfig replays this answer.
                SharedPrefsHelper.putString(KEY_CONFIG, config);
                apply(config);
            }
        } catch (HttpException e) {
            // A failed request changes neither the stored config nor AppConfig.
            Logger.logWarning(TAG, "config request failed: " + e);
        }
    }

    /** Returns the config object of a server answer as JSON text, or null when it has none. */
    static String parse(String response) {
        try {
            JSONObject root = new JSONObject(response);
            // Any status other than 1, including a missing one (optInt gives 0), yields null.
            if (root.optInt("status") != 1) {
                return null;
            }
            Object data = root.opt("data");
            if (data instanceof JSONObject) {
                return data.toString();
            }
            if (data instanceof String && !TextUtils.isEmpty((String) data)) {
                // The decrypted text is trimmed and parsed, so only a valid JSON object gets
                // through; toString puts it in the same form as the plain-object case.
                return new JSONObject(AesCipher.decrypt((String) data).trim()).toString();
            }
        } catch (Exception e) {
            Logger.logTaggedWithThrowable(TAG, "bad config answer", e);
        }
        return null;
    }

    private static void apply(String config) {
        if (TextUtils.isEmpty(config)) {
            return;
        }
        try {
            JSONObject json = new JSONObject(config);
            // Keys absent from this config keep whatever AppConfig held before; every value is
            // written as a string via optString.
            for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
                String key = keys.next();
                AppConfig.writeValue(key, json.optString(key));
            }
        } catch (Exception e) {
            Logger.logTaggedWithThrowable(TAG, "bad stored config", e);
        }
    }
}
