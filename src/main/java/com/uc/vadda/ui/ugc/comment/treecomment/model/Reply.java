package com.uc.vadda.ui.ugc.comment.treecomment.model;

/**
 * A reply shown inside a top comment's group. rootId is always the cid of the top comment, even
 * for a reply to a reply, while parentId is the cid actually answered. Guide items of type 2 and 3
 * also use this class and carry only a rootId.
 */
public class Reply extends Comment {

    // the user to whom this comment reply
    private String replyToNick = "";

    // cid of the top comment of this reply's group
    private String rootId = "";

    // the user to whom this comment reply
    private String replyToUid = "";

    // whether or not this reply is pinned in its group
    private boolean pinned = false;

    // the comment id to whom this comment replies
    private String parentId = "";

    public void setReplyToNick(String replyToNick) {
        this.replyToNick = replyToNick;
    }

    public String getReplyToNick() {
        return replyToNick;
    }

    public void setReplyToUid(String replyToUid) {
        this.replyToUid = replyToUid;
    }

    public String getReplyToUid() {
        return replyToUid;
    }

    public void setRootId(String rootId) {
        this.rootId = rootId;
    }

    public String getRootId() {
        return rootId;
    }

    public void setPinned(boolean pinned) {
        this.pinned = pinned;
    }

    public boolean isPinned() {
        return pinned;
    }

    public void setParentId(String parentId) {
        this.parentId = parentId;
    }

    public String getParentId() {
        return parentId;
    }

    @Override
    public boolean equals(Object obj) {
        if (super.equals(obj) && obj instanceof Reply) {
            Reply reply = (Reply)obj;
            // Beyond the inherited checks, two replies must share both the group and the
            // replied-to user.
            return rootId.equals(reply.getRootId()) && replyToUid.equals(reply.getReplyToUid());
        }
        return false;
    }
}
