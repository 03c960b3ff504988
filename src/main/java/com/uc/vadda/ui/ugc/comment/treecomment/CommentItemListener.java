/*
 * Callbacks for a comment row's menu button, its user name and a tap on the row itself.
 */
package com.uc.vadda.ui.ugc.comment.treecomment;

import android.view.View;

import com.uc.vadda.ui.ugc.comment.treecomment.model.Comment;

public interface CommentItemListener {
    void onMoreClick(int position, View view, Comment item);
    void onUserClick(int position, Comment item, boolean isComment);
    void onItemClick(int position, Comment item);
}
