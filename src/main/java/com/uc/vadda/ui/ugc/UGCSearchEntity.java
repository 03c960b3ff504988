/*
 * Holds one caption tag. keyword is the text searched for in a caption. text selects what tapping
 * the tag does, because UGCTagSpanHelper compares it with share target names before passing url,
 * cover and keyword on.
 */
package com.uc.vadda.ui.ugc;

import com.uc.vadda.entity.ISearchEntity;

public class UGCSearchEntity implements ISearchEntity {

    private static final long serialVersionUID = 752702501824332495L;

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    private String text;

    private String keyword;

    public boolean hidden = false;

    private String url;

    private String cover;

    public boolean selected;

    private int count;

    private int order;

    public int index;

    public String name;

    private boolean enabled;

    public String desc;

    public UGCSearchEntity() {

    }

    /**
     * Fills the counting fields, so cover stays null and enabled stays false.
     */
    public UGCSearchEntity(String text, String keyword, String url, int count, int order) {
        this.text = text;
        this.keyword = keyword;
        this.url = url;
        this.count = count;
        this.order = order;
    }

    /**
     * Fills the link fields, so count and order stay zero.
     */
    public UGCSearchEntity(String text, String keyword, String url, String cover, boolean enabled) {
        this.text = text;
        this.keyword = keyword;
        this.url = url;
        this.cover = cover;
        this.enabled = enabled;
    }

    public String getKeyword() {
        return keyword;
    }

    public String getUrl() {
        return url;
    }

    public String getCover() {
        return cover;
    }

    public int getCount() {
        return count;
    }

    public boolean isEnabled() {
        return enabled;
    }
}
