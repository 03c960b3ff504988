package com.uc.vadda.ui.ugc.search;

import android.support.v7.widget.RecyclerView;

/**
 * Pages are requested by type and number; lists are attached for reporting.
 */
public interface SearchPresenter{
    void requestPage(int requestType, int page);

    void attachRecyclerView(RecyclerView recyclerView);

    String getScene();
}
