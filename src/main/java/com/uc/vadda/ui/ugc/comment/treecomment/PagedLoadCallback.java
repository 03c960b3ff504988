package com.uc.vadda.ui.ugc.comment.treecomment;

/**
 * Delivers one page with its size, the total, and whether more pages exist.
 */
public interface PagedLoadCallback<T> {
    void onPage(int page, int pageSize, int total, T result, boolean hasMore);
    void onError(Exception e);
}
