/*
 * Implemented by SearchTopicsPagerItem, which takes its TopicsPresenter and returns itself as the
 * response listener.
 */
package com.uc.vadda.ui.ugc.search;

import com.uc.vadda.network.RequestTask;

public interface TopicsView extends SearchTab {
    void setPresenter(TopicsPresenter presenter);

    RequestTask.ResultListener getResponseListener();
}
