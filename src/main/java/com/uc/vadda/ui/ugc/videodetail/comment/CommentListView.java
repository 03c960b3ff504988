/*
 * Operations the presenter needs from the comment list: its adapter and root view, scrolling to a
 * comment, and moving the list and input out of the keyboard's way.
 */
package com.uc.vadda.ui.ugc.videodetail.comment;

import android.view.View;

import com.uc.vadda.ui.ugc.comment.treecomment.TreeCommentAdapter;

public interface CommentListView<T> {
    TreeCommentAdapter getAdapter();

    View getCommentView();

    void adjustForKeyboard(int position);

    void hidePanel();

    void smoothScrollBy(int dx, int dy);

    void scrollToItem(int position);

    void scrollToPostedComment(int position);

    void setUploaderUid(String uid);

    void shiftInputPanel(int offset);
}
