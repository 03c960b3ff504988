/*
 * Holds one music tab's id, name and icon address parsed from JSON, where missing keys become 0 or
 * empty strings; it is an EventMessage subclass.
 */
package com.uc.vadda.core.ugc;

import com.uc.vadda.common.eventbus.EventMessage;

import org.json.JSONObject;

/**
 * 标签tab项信息
 */
public class TabInfo extends EventMessage {
    /**
     * tab的id
     */
    public int tabId;

    /**
     * 名字
     */
    public String name;

    /**
     * 图标地址
     */
    public String icon;

    public TabInfo() {
        super(0);
    }

    public static TabInfo fromJson(JSONObject jsonObject) {
        TabInfo tabInfo = new TabInfo();
        tabInfo.tabId = jsonObject.optInt("tab_id");
        tabInfo.name = jsonObject.optString("name");
        tabInfo.icon = jsonObject.optString("icon");
        return tabInfo;
    }
}
