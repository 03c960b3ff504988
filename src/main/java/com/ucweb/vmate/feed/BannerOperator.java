/*
 * Turns an operations JSON object into a BannerConfig: getItem supplies an empty config, and
 * parseItem casts the given item to BannerConfig and appends one BannerItem for each "banners"
 * array element whose start and end times pass OperateFiles.inTimeRange.
 */
package com.ucweb.vmate.feed;

import com.uc.vadda.operate.ItemRange;
import com.uc.vadda.operate.OperateFiles;
import com.uc.vadda.operate.OperateProvider;
import com.uc.vadda.operate.ResourceConfig;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 横幅广告
 *
 * 运营解析器
 */
public class BannerOperator implements OperateProvider {

    @Override
    public ItemRange getItem() {
        return createConfig();
    }

    @Override
    public void parseItem(ItemRange item, JSONObject json) {
        // Precondition: item must be a BannerConfig, normally the one getItem returned, or the
        // cast throws ClassCastException.
        parseBanners((BannerConfig) item, json);
    }

    public BannerConfig createConfig() {
        return new BannerConfig();
    }

    public void parseBanners(BannerConfig item, JSONObject json) {
        JSONArray array = json.optJSONArray("banners");
        // A missing, non-array or empty "banners" value leaves the config's items untouched.
        if (array == null || array.length() == 0) {
            return;
        }

        for (int i = 0; i < array.length(); i++) {
            try {
                // getJSONObject throws when the element is not an object; the catch below skips
                // only that element, and the loop goes on with the rest.
                JSONObject jo = array.getJSONObject(i);
                BannerConfig.BannerItem bannerItem = new BannerConfig.BannerItem();
                bannerItem.type = jo.optString("type");
                bannerItem.url = jo.optString("url");
                bannerItem.poster = jo.optString("poster");
                // optInt yields 0 when the key is absent or not numeric, and that 0 is what
                // inTimeRange then checks.
                bannerItem.startTime = jo.optInt("start_time");
                bannerItem.endTime = jo.optInt("end_time");
                bannerItem.subItemId = jo.optString("sub_item_id");

                if (OperateFiles.inTimeRange(bannerItem.startTime, bannerItem.endTime)) {
                    item.items.add(bannerItem);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }
    }

    @Override
    public void refresh() {

    }

    @Override
    public ResourceConfig<BannerConfig> getConfig() {
        return null;
    }

}
