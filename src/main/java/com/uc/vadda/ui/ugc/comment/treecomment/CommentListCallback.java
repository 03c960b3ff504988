package com.uc.vadda.ui.ugc.comment.treecomment;

import java.util.List;

/**
 * Delivers the list left after a removal with the removed item's old index (-1 for a top
 * comment), or the error.
 */
public interface CommentListCallback<T> {
    void onRemoved(List<T> remaining, int removedPosition);
    void onError(Exception t);
}
