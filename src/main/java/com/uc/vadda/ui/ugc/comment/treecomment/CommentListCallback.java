package com.uc.vadda.ui.ugc.comment.treecomment;

import java.util.List;

/**
 * Delivers a loaded list with its total count, or the error.
 */
public interface CommentListCallback<T> {
    void onLoaded(List<T> results, int total);
    void onError(Exception t);
}
