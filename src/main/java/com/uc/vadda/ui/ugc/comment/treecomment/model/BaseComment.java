/*
 * Holds the integer type that the rest of the model switches on, plus the id of the video an item
 * belongs to; two items are equal only when both type and video id match, and subclasses build on
 * that check.
 */
package com.uc.vadda.ui.ugc.comment.treecomment.model;

public class BaseComment {

    private int type = -1;

    // the video to whom this comment belongs ,not comment vid
    private String vid = "";

    public void setType(int type) {
        this.type = type;
    }

    public int getType() {
        return type;
    }

    public void setVid(String vid) {
        this.vid = vid;
    }

    public String getVid() {
        return vid;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj instanceof BaseComment) {
            BaseComment o = (BaseComment)obj;
            return this.type == o.type && this.vid.equals(o.getVid());
        }
        return false;
    }
}
