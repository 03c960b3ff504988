/*
 * View side of the all-results tab: it takes its presenter and returns the listener that receives
 * search responses.
 */
package com.uc.vadda.ui.ugc.search;

import com.uc.vadda.network.RequestTask;

public interface SearchAllView extends SearchTab {
    void setPresenter(SearchPresenter presenter);

    RequestTask.ResultListener getResponseListener();
}
