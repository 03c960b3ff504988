/*
 * Named scene that holds a start time, an end time and an ordered list of elements.
 */
package com.uc.falcon.filter.config;

import java.util.ArrayList;
import java.util.List;

/**
 * A time span of an effect (end -1: open) with its elements in drawing order.
 */
public class SceneConfig {
    public final String name;
    /**
     * Starts at 0 unless set.
     */
    public long startTime;
    public long endTime = -1;
    /**
     * Uses the raw FilterConfig type, so elements of every kind share one list.
     */
    public final List<FilterConfig> children = new ArrayList<>();

    public SceneConfig(String name) {
        this.name = name;
    }

    public void addChild(FilterConfig config) {
        children.add(config);
    }

    public int childCount() {
        return children.size();
    }
}
