/*
 * Fills a BannerConfig from one JSON item. getItem hands out a fresh, empty BannerConfig, and
 * parseItem casts the given ItemRange back to that type and reads its "banners" array. Only
 * entries whose start and end times pass OperateFiles.inTimeRange are appended; the rest are
 * dropped. getConfig supplies no built-in config and returns null.
 */
package com.uc.vadda.ui.ugc.record.config;

import com.uc.vadda.operate.ItemRange;
import com.uc.vadda.operate.OperateFiles;
import com.uc.vadda.operate.OperateProvider;
import com.uc.vadda.operate.ResourceConfig;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BannerConfigParser implements OperateProvider {

    @Override
    public ItemRange getItem() {
        return createConfig();
    }

    @Override
    public void parseItem(ItemRange config, JSONObject item) {
        // The cast throws ClassCastException for any other ItemRange, so callers should pass the
        // object obtained from getItem.
        parseBanners((BannerConfig) config, item);
    }

    @Override
    public void refresh() {

    }

    public BannerConfig createConfig() {
        return new BannerConfig();
    }

    public void parseBanners(BannerConfig bannerConfig, JSONObject item) {
        JSONArray jsonArray = item.optJSONArray("banners");
        // A missing or empty "banners" key leaves the list exactly as it was.
        if (jsonArray == null || jsonArray.length() == 0) {
            return;
        }
        JSONObject bannerObject;
        BannerConfig.Banner banner;
        for (int i = 0; i < jsonArray.length(); i++) {
            try {
                // getJSONObject throws for an element that is not an object; the catch below logs
                // it and the loop goes on with the next element.
                bannerObject = jsonArray.getJSONObject(i);
                banner = new BannerConfig.Banner();
                // Absent fields fall back to "" or 0 through the opt* readers.
                banner.type = bannerObject.optString("type");
                banner.startTime = bannerObject.optLong("start_time");
                banner.endTime = bannerObject.optLong("end_time");
                banner.id = bannerObject.optInt("id");
                banner.subItemId = bannerObject.optInt("sub_item_id");
                banner.poster = bannerObject.optString("poster");
                banner.url = bannerObject.optString("url");
                // Both times are narrowed to int before the range check, so values above
                // Integer.MAX_VALUE wrap around.
                if (OperateFiles.inTimeRange((int) banner.startTime, (int) banner.endTime)) {
                    bannerConfig.banners.add(banner);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public ResourceConfig<BannerConfig> getConfig() {
        return null;
    }
}
