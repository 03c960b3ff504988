/*
 * Plugs the UGC area into the operate-provider framework for ItemRange items: refresh registers
 * the UGC preload switch, parseItem ignores its JSON, and getConfig supplies no configuration
 * (null).
 */
package com.uc.vadda.ui.ugc;

import com.uc.vadda.operate.ItemRange;
import com.uc.vadda.operate.OperateProvider;
import com.uc.vadda.operate.ResourceConfig;

import org.json.JSONObject;

public class UGCOperateHandler implements OperateProvider<ItemRange> {

    @Override
    public ItemRange getItem() {
        return new ItemRange();
    }

    @Override
    public void parseItem(ItemRange item, JSONObject json) {

    }

    @Override
    public void refresh() {
        UgcUtils.registerPreloadSwitch();
    }

    @Override
    public ResourceConfig<ItemRange> getConfig() {
        return null;
    }
}
