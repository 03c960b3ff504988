package com.uc.vadda.ui.ugc.videodetail.comment;

import android.view.View;

import com.uc.vadda.ui.ugc.comment.treecomment.TreeCommentAdapter;

/**
 * Operations the presenter runs on the comment list. Positions exclude the adapter's header rows;
 * the implementation adds the header count itself.
 */
public interface CommentListView<T> {
    TreeCommentAdapter getAdapter();

    View getCommentView();

    void adjustForKeyboard(int position);

    void hidePanel();

    void notifyRangeInserted(int positionStart, int itemCount);

    void scrollToItem(int position);

    void scrollToReplyTarget(int position);

    void setReplyTarget(String uid);

    void shiftInputPanel(int offset);
}
