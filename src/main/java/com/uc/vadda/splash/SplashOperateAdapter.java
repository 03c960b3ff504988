/*
 * Plugs the splash into the operate framework: getItem yields a blank SplashItem, and parseItem
 * fills it from JSON and starts loading the poster image. refresh does nothing and getConfig
 * returns null.
 */
package com.uc.vadda.splash;

import com.uc.vadda.operate.ItemRange;
import com.uc.vadda.operate.OperateProvider;
import com.uc.vadda.operate.ResourceConfig;

import org.json.JSONObject;

public class SplashOperateAdapter implements OperateProvider {

    @Override
    public void refresh() {
    }

    @Override
    public ItemRange getItem() {
        return createItem();
    }

    @Override
    public ResourceConfig<SplashItem> getConfig() {
        return null;
    }

    public SplashItem createItem() {
        return new SplashItem();
    }

    @Override
    public void parseItem(ItemRange item, JSONObject jsonObject) {
        // An item not created as a SplashItem fails this cast with ClassCastException.
        parseFromJson((SplashItem)item, jsonObject);
    }

    public void parseFromJson(SplashItem item, JSONObject jsonObject) {
        // Absent keys become "" for strings and 0 for numbers, so a missing max_show means
        // SplashManager always skips the splash.
        item.subItemId = jsonObject.optString("sub_item_id");
        item.duration = jsonObject.optLong("duration");
        item.maxShow = jsonObject.optInt( "max_show");
        item.poster = jsonObject.optString("poster");
        item.type = jsonObject.optString("type");
        item.url = jsonObject.optString("url");
        // The poster is preloaded as soon as it is parsed. An empty poster is skipped by
        // preloadImage.
        SplashManager.getInstance().preloadImage(item.poster);
    }
}
