/*
 * Comment record with id, body, time, author uid, nick and avatar, and a status number that the
 * repository sets to 3 while a post is pending, 2 once the server confirms it and 1 when it fails.
 */
package com.uc.vadda.ui.ugc.comment.treecomment.model;

public class Comment extends BaseComment {

    private String cid = "";
    private String body = "";
    private String time = "";

    private String uid = "";
    private String nick = "";
    private String avatar = "";

    private int status = 0;

    public void setCid(String cid) {
        this.cid = cid;
    }

    public String getCid() {
        return cid;
    }

    public void setBody(String body) {
        this.body = body;
    }

    public String getBody() {
        return body;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public String getTime() {
        return time;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public String getUid() {
        return uid;
    }

    public void setNick(String nick) {
        this.nick = nick;
    }

    public String getNick() {
        return nick;
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }

    public String getAvatar() {
        return avatar;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public int getStatus() {
        return status;
    }

    @Override
    public boolean equals(Object obj) {
        // Adds cid and uid to the type and vid check, so items with the same cid but different
        // authors are unequal; CommentStore's indexOf and removeAll calls match items through this
        // method.
        if (super.equals(obj) && obj instanceof Comment) {
            Comment comment = (Comment)obj;
            return this.cid.equals(comment.getCid()) && this.uid.equals(comment.getUid());
        }
        return false;
    }
}
