package com.uc.vadda.ui.ugc.search;

import android.support.v7.widget.RecyclerView;

/**
 * Pages are requested by type and number; shown rows are reported for exposure.
 */
public interface SearchPresenter{
    void requestPage(int requestType, int page);

    void reportExposure(RecyclerView recyclerView);

    String getScene();
}
