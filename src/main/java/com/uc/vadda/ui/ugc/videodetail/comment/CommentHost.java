/*
 * Host callbacks the list controller uses for input views, player height, keyboard changes, paging
 * and hiding the input.
 */
package com.uc.vadda.ui.ugc.videodetail.comment;

import android.view.View;

import com.uc.vadda.ui.ugc.comment.ResultCallback;

public interface CommentHost {
    void hidePanel();

    View getInputLayout();

    ResultCallback getInputPanel();

    int getPlayerHeight();

    void onKeyboardChanged(boolean isShown, int height);

    void onLoadMore();
}
