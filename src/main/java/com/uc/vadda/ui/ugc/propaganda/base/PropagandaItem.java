/*
 * A mutable row model with no logic. Builders set only the fields their row type shows, and the
 * rest keep Java defaults of null or zero.
 */
package com.uc.vadda.ui.ugc.propaganda.base;

import com.uc.vadda.ui.ugc.UgcVideo;

import java.util.List;

/**
 * One row of a campaign page: a ranked hashtag from the server (UgcUtils.parseTopic), or a section
 * title, "more" or empty row built on the client. viewType picks the row's view (see
 * PropagandaViewUtils.createHolder).
 */
public class PropagandaItem {
    public int viewType;
    /** The hashtag's id; on a "more" row, the id of the rank tab it loads. */
    public String topicId;
    public String title;
    public String creator;
    public String rankLabel;
    public String likesDesc;
    public String imageUrl;
    public int userCount;
    public int rank;
    public int likes;
    /**
     * Rows show their rank unless a builder turns this off.
     */
    public boolean showRank = true;
    /** On a section title row, the section's total. */
    public int sectionType;
    public List<UgcVideo> videos;

    public PropagandaItem() {
    }

    public PropagandaItem(int viewType) {
        this.viewType = viewType;
    }
}
