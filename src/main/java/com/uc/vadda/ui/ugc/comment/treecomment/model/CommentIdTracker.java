/*
 * Keeps the paging ids for top comments; recordId always updates the latest id but fills the first
 * id only while it is still empty, whereas setFirstId overwrites it.
 */
package com.uc.vadda.ui.ugc.comment.treecomment.model;

import android.text.TextUtils;

class CommentIdTracker {

    private String latestId = "";
    private String firstId = "";

    void setLatestId(String latestId) {
        this.latestId = latestId;
    }

    void setFirstId(String firstId) {
        this.firstId = firstId;
    }

    void recordId(String id) {
        setLatestId(id);
        if (TextUtils.isEmpty(this.firstId)) {
            this.firstId = id;
        }
    }

    String getFirstId() {
        return firstId;
    }
}
