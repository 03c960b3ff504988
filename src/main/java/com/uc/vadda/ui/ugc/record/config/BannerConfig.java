/*
 * Holds the banners kept from an operations config item; each Banner carries a type, start and end
 * time, ids, poster and url, defaulting to empty strings and zeros.
 */
package com.uc.vadda.ui.ugc.record.config;

import com.uc.vadda.operate.ItemRange;

import java.util.ArrayList;
import java.util.List;

public class BannerConfig extends ItemRange{
    public List<Banner> banners = new ArrayList<Banner>();

    public static class Banner{
        public String type = "";
        public long startTime = 0;
        public long endTime = 0;
        public int id = 0;
        public int subItemId = 0;
        public String poster = "";
        public String url = "";
    }
}
