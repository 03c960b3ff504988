/*
 * Implemented by SearchUserPagerItem, which takes its UserPresenter and returns itself as
 * listener.
 */
package com.uc.vadda.ui.ugc.search;

import com.uc.vadda.network.RequestTask;

public interface UserView extends SearchTab {
    void setPresenter(UserPresenter presenter);

    RequestTask.ResultListener getResponseListener();
}
