/*
 * Drives the all-results search tab by turning keyword searches and page requests into loader
 * calls, and logs a search_start event each time a load is handed to the loader. Page requests
 * read their keyword from the keyword provider, while search passes its own keyword and then asks
 * the view to reset. A first request (type 0, page 1) is posted to the main thread at
 * construction. onDestroyed releases the view, cancels the loader and drops every reference. After
 * that, search, requestPage and requestWithKeyword do nothing, because their null checks fail.
 */
package com.uc.vadda.ui.ugc.search;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;

import com.uc.base.lifecycle.LifecycleComponent;
import com.uc.vadda.common.Analytics;
import com.uc.vadda.common.PageRoutes;
import com.uc.vadda.lifecycle.tracker.ActivityPresentTracker;
import com.uc.vadda.util.log.Logger;

public class SearchAllPresenter extends LifecycleComponent implements SearchPresenter {

    private SearchDataLoader loader;
    private SearchAllView view;
    private Handler handler;
    private SearchKeywordProvider keywordProvider;

    public SearchAllPresenter(SearchAllView view, SearchDataLoader loader, SearchKeywordProvider provider) {
        this.view = view;
        this.loader = loader;
        this.keywordProvider = provider;
        handler = new Handler(Looper.getMainLooper());
        // Posting defers the first request to a later main-thread turn, after the constructor has
        // returned. If onDestroyed runs first, the null keyword provider turns the posted call
        // into a no-op.
        this.handler.post(new Runnable() {
            @Override
            public void run() {
                requestPage(0, 1);
            }
        });
    }

    @Override
    public void onInit(Bundle bundle) {

    }

    @Override
    public void onStarted() {
        // Registers under the same key that onStopped removes, so the two strings must stay equal.
        ActivityPresentTracker.getInstance().addPresent("SearchAllPagerPresenter");
    }

    @Override
    public void onStopped() {
        ActivityPresentTracker.getInstance().removePresent("SearchAllPagerPresenter");
    }

    @Override
    public void onDestroyed() {
        view.release();
        view = null;
        // With SearchDataLoaderImpl, cancel also drops the loader's listener, so a response
        // arriving later is not forwarded to the released view.
        loader.cancel();
        loader = null;
        keywordProvider = null;
        handler = null;
    }

    @Override
    public void requestPage(int requestType, int page) {
        Logger.logObject("SearchAllPagerPresenter", "requestData requestType=" + requestType + " page=" + page);
        // Uses the provider's keyword at the moment of the call. After onDestroyed the provider is
        // null and the call only logs.
        if(keywordProvider != null) {
            requestWithKeyword(requestType, keywordProvider.getKeyword(), page);
        }
    }

    @Override
    public void reportExposure(RecyclerView recyclerView) {
        SearchExposureReporter.reportExposure(recyclerView, getScene());
    }

    @Override
    public String getScene() {
        return PageRoutes.PageName.search_result_all.toString();
    }

    public void search(String keyword) {
        Logger.logObject("SearchAllPagerPresenter", "search keyword=" + keyword);
        if (view != null) {
            // An empty keyword clears the shown results first, but a request with that empty
            // keyword is still sent.
            if (TextUtils.isEmpty(keyword)) {
                view.clearResults();
            }
            requestWithKeyword(0, keyword, 1);
            // The view is told to reset only after the load has been started.
            view.reSearch();
        }
    }


    public void requestWithKeyword(int requestType, String keyword, int page) {
        Logger.logObject("SearchAllPagerPresenter", "requestData requestType=" + requestType + " keyword=" + keyword + " page=" + page);
        if (loader != null) {
            loader.load(requestType, keyword, page);
            Analytics.getInstance().logEvent("search_start", "scene", getScene(), "time", System.currentTimeMillis());
        }
    }
}
