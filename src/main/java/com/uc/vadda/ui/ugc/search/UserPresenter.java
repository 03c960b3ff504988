/*
 * Called by SearchUserPagerItem for page requests, exposure reports and its scene; also accepts a
 * keyword search.
 */
package com.uc.vadda.ui.ugc.search;

import android.support.v7.widget.RecyclerView;

public interface UserPresenter {
    void search(String keyword);

    void requestPage(int requestType, int page);

    void reportExposure(RecyclerView recyclerView);

    String getScene();
}
