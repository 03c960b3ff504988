package com.uc.vadda.operate;

import org.json.JSONObject;

/**
 * Wrap items loading of one resource. It provide refresh interface and can ease
 * custom item parsing.
 */
public interface OperateProvider<T extends ItemRange> {

    /**
     * Called when the resource should be refreshed.
     */
    void refresh();

    /**
     * Configuration supplied by the provider itself, or null if there is none.
     */
    ResourceConfig<T> getConfig();

    /**
     * Resource instance for storing item content.
     */
    T getItem();

    /**
     * For dispatch configuration to item.
     * 
     * @param target item need to dispatch to
     * @param json item data from the configuration
     */
    void parseItem(T target, JSONObject json);

}
