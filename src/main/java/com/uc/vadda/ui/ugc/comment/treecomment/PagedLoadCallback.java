package com.uc.vadda.ui.ugc.comment.treecomment;

/**
 * Reports a removal from the display list: the removed position and row count, the position of
 * the group's guide card, a reply to put at that position (or null), and whether the card itself
 * is removed.
 */
public interface PagedLoadCallback<T> {
    void onRemoved(int position, int removedCount, int cardPosition, T replacement, boolean removeCard);
    void onError(Exception e);
}
