/*
 * Picks video encode parameters (width, height, bitrate) for the running device by matching its
 * "brand-model" string against prefix lists of JSON entries. reload builds those lists for the
 * single lazily created instance. A list stored in AppConfig under
 * "config_special_video_encode_param" goes first, then the built-in list, so stored entries are
 * searched before built-in ones. getConfig searches once and caches the parsed EncodeConfig until
 * reload runs again. isSupported repeats the search on each call and never touches that cache.
 */
package com.uc.vadda.manager;

import android.os.Build;

import com.e.a.a.a.e;
import com.uc.vadda.common.AppConfig;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EncodeConfigManager {
    private static EncodeConfigManager instance;
    private EncodeConfig config;
    /**
     * True until getConfig has searched once since the last reload; while false, getConfig returns
     * config as cached, including a cached null.
     */
    private boolean needsLookup = true;
    /**
     * Ordered lists of entries; each entry holds a "brand_model" array of prefixes plus "width",
     * "height" and "bps" given as strings.
     */
    private ArrayList<JSONArray> paramLists = new ArrayList();

    private EncodeConfigManager() {
        reload();
    }

    public static EncodeConfigManager getInstance() {
        if (instance == null) {
            instance = new EncodeConfigManager();
        }
        return instance;
    }

    public void reload() {
        // Clearing first keeps repeated reloads from stacking the same lists twice.
        this.paramLists.clear();
        try {
            String storedList = AppConfig.readValue("config_special_video_encode_param");
            // The stored list is added only when e.a returns false for it, and being added first
            // its entries take precedence over the built-in ones.
            if (!e.a(storedList)) {
                this.paramLists.add(new JSONArray(storedList));
            }
            // Built-in list of devices that need reduced encode parameters
            this.paramLists.add(new JSONArray("[{\"brand_model\":[\"alps-Aqua T4\", \"orange-C5303\", \"motorola-XT1056\", \"motorola-XT1060\", \"Sony-C5302\", \"motorola-XT1052\", \"motorola-XT1058\", \"motorola-XT1030\", \"motorola-XT1060\", \"motorola-XT1080\"], \"width\":\"400\", \"height\":\"768\", \"bps\":\"2800\"}]"));
        } catch (JSONException e) {
            // If the stored list fails to parse, the built-in list after it is never added, so
            // paramLists stays empty and no device matches.
            e.printStackTrace();
        }
        // Dropping the cache makes the next getConfig search the freshly loaded lists.
        this.config = null;
        this.needsLookup = true;
    }

    /**
     * Returns the first entry with a brand_model value that is a prefix of brandModel. Lists and entries
     * are searched in the order they were added. For example, "motorola-XT1060" matches both
     * "motorola-XT1060" and "motorola-XT10600".
     */
    private JSONObject findMatchingEntry(String brandModel) {
        int prefixIndex = 0;
        try {
            for (JSONArray paramList : this.paramLists) {
                JSONObject entry;
                for (int entryIndex = 0; entryIndex < paramList.length(); entryIndex++) {
                    entry = paramList.getJSONObject(entryIndex);
                    // getJSONArray throws when an entry lacks "brand_model"; the catch below then
                    // ends the whole search with null, so later entries and lists are not checked.
                    JSONArray prefixes = entry.getJSONArray("brand_model");
                    while (prefixIndex < prefixes.length()) {
                        String prefix = prefixes.optString(prefixIndex);
                        if (!e.a(prefix) && brandModel.startsWith(prefix)) {
                            return entry;
                        }
                        prefixIndex++;
                    }
                    // prefixIndex restarts at 0 for the next entry's brand_model array.
                    prefixIndex = 0;
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    public EncodeConfig getConfig() {
        if (!this.needsLookup) {
            return this.config;
        }
        // Cleared before parsing, so a failed parse is cached as null too and not retried until
        // reload.
        this.needsLookup = false;
        // The key is Build.BRAND, a hyphen, then Build.MODEL: brand "motorola" and model "XT1058"
        // give "motorola-XT1058", which matches the built-in entry and yields width 400, height
        // 768 and bitrate 2800.
        JSONObject entry = findMatchingEntry(Build.BRAND + "-" + Build.MODEL);
        if (entry != null) {
            try {
                this.config = new EncodeConfig();
                // Values are JSON strings parsed as ints; a value such as "400px" throws
                // NumberFormatException and leaves config null.
                this.config.height = Integer.parseInt(entry.getString("height"));
                this.config.width = Integer.parseInt(entry.getString("width"));
                this.config.bitrate = Integer.parseInt(entry.getString("bps"));
            } catch (JSONException e) {
                this.config = null;
            } catch (NumberFormatException e) {
                this.config = null;
            }
        } else {
            this.config = null;
        }
        return this.config;
    }

    /**
     * True when any entry matches, even one whose numbers getConfig would fail to parse.
     */
    public boolean isSupported() {
        return findMatchingEntry(Build.BRAND + "-" + Build.MODEL) != null;
    }

    /**
     * Plain result holder; bitrate is taken from the entry's "bps" value.
     */
    public static class EncodeConfig {
        public int bitrate;
        public int height;
        public int width;
    }
}
