/*
 * A plain data holder with no logic; every field stays null until something fills it.
 */
package com.uc.vadda.ui.ugc.propaganda.base;

import java.util.List;

/**
 * A campaign page's header, the user's own best topic and the rank tabs, as the server's
 * page_header, my_topic and sub_rank_list give them.
 */
public class PropagandaInfo {
    public String title;
    public String shareUrl;
    public String shareMsg;
    public String bgImg;
    public String desc;
    public String buttonBgUrl;
    public String inputKey;

    public String topicTitle;
    public String topicMore;
    public String jumpInfo;
    public String jumpType;
    public PropagandaItem rankItem;

    public List<TabInfo> subRankList;

    /**
     * One rank tab: the label shown on the tab and the rank id that goes with it.
     */
    public static class TabInfo {
        public String name;
        public String rankId;
    }
}
