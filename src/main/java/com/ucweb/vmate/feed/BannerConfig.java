/*
 * Holds the banner entries that BannerOperator parses from JSON: type, url, poster, time bounds
 * and sub-item id per entry.
 */
package com.ucweb.vmate.feed;

import com.uc.vadda.operate.ItemRange;

import java.util.ArrayList;
import java.util.List;

/**
 * 横幅广告子项
 */
public class BannerConfig extends ItemRange {

    List<BannerItem> items = new ArrayList<>();

    static class BannerItem {
        String type = "";
        String url = "";
        String poster = "";
        int startTime = 0;
        int endTime = 0;
        String subItemId = "";

    }
}
