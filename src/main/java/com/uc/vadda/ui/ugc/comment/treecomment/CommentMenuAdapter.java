/*
 * Picks a menu type and its option strings using the same author and uploader checks, and reports
 * each chosen option to CommentStats with a flag telling whether the menu was built for a failed
 * send.
 */
package com.uc.vadda.ui.ugc.comment.treecomment;

import android.content.Context;
import android.text.TextUtils;

import com.uc.vadda.R;
import com.uc.vadda.manager.login.LoginManager;
import com.uc.vadda.ui.ugc.comment.CommentStats;
import com.uc.vadda.ui.ugc.comment.treecomment.model.Comment;
import com.uc.vadda.ui.ugc.im.ui.menu.MenuPopup;

/**
 * Popup menu for a comment row. The menu type and options depend on three things: whether the
 * comment is the current user's, whether its send failed, and whether uploaderUid matches the
 * current user.
 */
class CommentMenuAdapter extends MenuPopup<Comment> {
    /**
     * While this is empty, every other user's comment falls to the plain type and options.
     */
    private String uploaderUid = "";
    /**
     * Set by buildItems and read by performAction, so it reflects the item the menu was last built
     * for.
     */
    private boolean isFailedSend = false;

    public CommentMenuAdapter(Context context) {
        super(context);
    }

    @Override
    public int getItemType(Comment item) {
        // Type codes: 788 for one's own failed send, 49 for one's own comment, 801 for another
        // user's comment when the current user is the uploader, 50 otherwise, and 0 when the
        // author uid is empty.
        String authorUid = item.getUid();
        if (!TextUtils.isEmpty(authorUid)) {
            if (authorUid.equals(getCurrentUserId())) {  // self comment
                if (item.getStatus() == 1) {  // self failed comment
                    return 788;
                } else {  // self comment
                    return 49;
                }
            } else {
                if (!TextUtils.isEmpty(uploaderUid) && uploaderUid.equals(getCurrentUserId())) // self vedio comment
                    return 801;
                else
                    return 50;
            }
        }
        return 0;
    }

    @Override
    public String[] buildItems(Comment item) {
        // Reset on each build so a previous failed item does not carry into the stats; an item
        // with no author gets null options.
        isFailedSend = false;
        String authorUid = item.getUid();
        if (!TextUtils.isEmpty(authorUid)) {
            if (authorUid.equals(getCurrentUserId())) {  // self comment
                if (item.getStatus() == 1) {  // self failed comment
                    isFailedSend = true;
                    return context.getResources().getStringArray(R.array.comment_my_send_fail);
                } else {  // self comment
                    return context.getResources().getStringArray(R.array.comment_my);
                }
            } else {
                if (!TextUtils.isEmpty(uploaderUid) && uploaderUid.equals(getCurrentUserId())) // self vedio comment
                    return context.getResources().getStringArray(R.array.comment_other_my_video);
                else
                    return context.getResources().getStringArray(R.array.comment_other);
            }
        }
        return null;
    }

    @Override
    protected void performAction(int index) {
        super.performAction(index);
        // Indexes map to stat names in order: 0 cancel, 1 delete, 2 reply, 3 copy, 4 resend; any
        // other index reports nothing.
        switch (index) {
            case 0:
                CommentStats.reportOperate("cancel", isFailedSend);
                break;
            case 1:
                CommentStats.reportOperate("delete", isFailedSend);
                break;
            case 2:
                CommentStats.reportOperate("reply", isFailedSend);
                break;
            case 3:
                CommentStats.reportOperate("copy", isFailedSend);
                break;
            case 4:
                CommentStats.reportOperate("resend", isFailedSend);
                break;
        }
    }

    void setUploaderUid(String uploaderUid) {
        this.uploaderUid = uploaderUid;
    }

    private String getCurrentUserId() {
        // When logged out the id is empty, which no non-empty author or uploader uid can equal.
        return LoginManager.isLoggedIn() ? LoginManager.getUid() : "";
    }
}
