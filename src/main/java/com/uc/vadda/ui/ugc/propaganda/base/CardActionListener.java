package com.uc.vadda.ui.ugc.propaganda.base;

/**
 * Adds card-level item, tag, refresh, paging and retry actions to sub-item clicks.
 */
public interface CardActionListener extends SubItemClickListener {
    void onItemAction(PropagandaItem item, int locateId);
    void onTagAction(String tag, int locateId);

    void onRefresh();
    void onLoadMore2();
    void onRetry2();
}
