/*
 * Builds the record entry's look from config. parseItem casts the given ItemRange to EntryConfig
 * and copies the "entry" object's style number, force-update flag and background strings into a
 * new EntryStyleConfig. That style then replaces the config's style. getConfig does not parse at
 * all: it returns a fixed ResourceConfig coded "record_entry" that spans 0 to Integer.MAX_VALUE
 * and holds three EntryConfig items with entryStyle 0, 1 and 2.
 */
package com.uc.vadda.ui.ugc.record.config;

import com.uc.vadda.operate.ItemRange;
import com.uc.vadda.operate.OperateProvider;
import com.uc.vadda.operate.ResourceConfig;

import org.json.JSONObject;

public class EntryConfigParser implements OperateProvider {

    @Override
    public ItemRange getItem() {
        return createConfig();
    }

    @Override
    public void parseItem(ItemRange config, JSONObject item) {
        // The cast throws for anything other than an EntryConfig, such as the one getItem returns.
        parseEntry((EntryConfig) config, item);
    }

    @Override
    public void refresh() {

    }

    public EntryConfig createConfig() {
        return new EntryConfig();
    }

    public void parseEntry(EntryConfig entryConfig, JSONObject item) {

        JSONObject entryObject = item.optJSONObject("entry");
        // Without an "entry" object the config's style is left untouched.
        if (entryObject == null) {
            return;
        }
        EntryConfig.EntryStyleConfig styleConfig = new EntryConfig.EntryStyleConfig();
        // Missing keys become 0, false or "" through the opt* readers.
        styleConfig.entryStyle = entryObject.optInt("entry_style");
        styleConfig.forceUpdate = entryObject.optBoolean("force_update");

        styleConfig.hashtagEntryBgNormal = entryObject.optString("hashtag_entry_bg_normal");
        styleConfig.hashtagEntryBgPress = entryObject.optString("hashtag_entry_bg_press");
        styleConfig.topicEntryBgNormal = entryObject.optString("topic_entry_bg_normal");
        styleConfig.topicEntryBgPress = entryObject.optString("topic_entry_bg_press");

        styleConfig.mainEntryBgNormal = entryObject.optString("main_entry_bg_normal");
        styleConfig.mainEntryBgPress = entryObject.optString("main_entry_bg_press");
        styleConfig.mainEntryBgHighLight = entryObject.optString("main_entry_bg_high_light");
        styleConfig.mainEntryTipsBg = entryObject.optString("main_entry_tips_bg");

        // The whole style object is swapped in, so no field from an earlier parse survives.
        entryConfig.style = styleConfig;
    }

    @Override
    public ResourceConfig<EntryConfig> getConfig() {
        ResourceConfig<EntryConfig> config = new ResourceConfig<>();
        config.resCode = "record_entry";
        config.startTime = 0;
        // Integer.MAX_VALUE is the largest int end time, so this window stays open for any int
        // time value.
        config.endTime = Integer.MAX_VALUE;

        // The first two items both run from 0 to 0 and differ only in entryStyle; the third runs
        // from 0 to 100 with style 2.
        EntryConfig entryConfig = new EntryConfig();
        entryConfig.start = 0;
        entryConfig.end = 0;
        entryConfig.style = new EntryConfig.EntryStyleConfig();
        entryConfig.style.entryStyle = 0;
        config.items.add(entryConfig);

        entryConfig = new EntryConfig();
        entryConfig.start = 0;
        entryConfig.end = 0;
        entryConfig.style = new EntryConfig.EntryStyleConfig();
        entryConfig.style.entryStyle = 1;
        config.items.add(entryConfig);

        entryConfig = new EntryConfig();
        entryConfig.start = 0;
        entryConfig.end = 100;
        entryConfig.style = new EntryConfig.EntryStyleConfig();
        entryConfig.style.entryStyle = 2;
        config.items.add(entryConfig);

        return config;
    }
}
