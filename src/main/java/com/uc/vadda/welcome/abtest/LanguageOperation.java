/*
 * Supplies the operate configuration for the "language" resource code, active from time 0 to
 * Integer.MAX_VALUE with two item ranges, 0 to 0 and 0 to 100. parseItem and refresh do nothing,
 * and getItem returns a new, empty ItemRange.
 */
package com.uc.vadda.welcome.abtest;

import com.uc.vadda.operate.ItemRange;
import com.uc.vadda.operate.OperateProvider;
import com.uc.vadda.operate.ResourceConfig;

import org.json.JSONObject;

public class LanguageOperation implements OperateProvider {
    @Override
    public ResourceConfig getConfig() {
        ResourceConfig config = new ResourceConfig();
        config.resCode = "language";
        config.startTime = 0;
        config.endTime = Integer.MAX_VALUE;
        ItemRange video1 = new ItemRange();
        video1.start = 0;
        video1.end = 0;
        config.items.add(video1);
        ItemRange video2 = new ItemRange();
        video2.start = 0;
        video2.end = 100;
        config.items.add(video2);
        return config;
    }

    @Override
    public void parseItem(ItemRange obj, JSONObject jsonObject) {

    }

    @Override
    public ItemRange getItem() {
        return new ItemRange();
    }

    @Override
    public void refresh() {

    }
}
