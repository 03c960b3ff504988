/*
 * Hosts the search screen and forwards its lifecycle to a SearchPresenter2 built around a
 * SearchPagePresenter: create in onCreate, start in onResume, stop in onPause and destroy in
 * onDestroy. Tab state is restored from the launch intent's extras, and follow events received on
 * the main thread trigger a refresh of the search.
 */
package com.uc.vadda.ui.ugc.search;

import android.content.Intent;
import android.os.Bundle;

import com.uc.vadda.common.Analytics;
import com.uc.vadda.common.eventbus.BaseEventBusFragmentActivity;
import com.uc.vadda.entity.event.UGCFollowEvent;
import com.uc.vadda.util.KeyboardUtils;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class SearchActivity extends BaseEventBusFragmentActivity {

    private SearchPresenter2 presenter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        presenter = new SearchPresenter2(new SearchPagePresenter(this));
        presenter.create(savedInstanceState);

        Intent intent = getIntent();
        if (intent != null) {
            Bundle bundle = intent.getExtras();
            // getExtras() may return null, so restoreTabState can receive a null bundle.
            presenter.restoreTabState(bundle);
        }

        Analytics.getInstance().logEvent("search_entrance");
    }

    @Override
    protected void onResume() {

        super.onResume();
        presenter.start();
    }

    @Override
    protected void onPause() {

        super.onPause();
        presenter.stop();
    }

    @Override
    protected void onDestroy() {

        super.onDestroy();
        KeyboardUtils.hideKeyboardFromActivity(this);
        presenter.destroy();
        // Cleared so that a follow event delivered after destruction is dropped by the null check
        // in the subscriber.
        presenter = null;
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onUGCFollowEventMainThread(UGCFollowEvent event) {

        if (null != event && null != presenter) {
            presenter.refreshSearch();
        }
    }
}
