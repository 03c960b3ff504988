/*
 * Presents the topics results page. search clears the view for an empty keyword, asks for the
 * first page and tells the view to reSearch, while requestPage fetches further pages with the
 * keyword read from the shared provider at call time. Every request goes through requestData,
 * which logs search_start with this page's scene and the current time before calling the loader.
 * Start and stop add and remove this presenter's name in ActivityPresentTracker; onDestroyed
 * releases the view, cancels the loader and nulls the references so later calls skip their work.
 */
package com.uc.vadda.ui.ugc.search;

import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;

import com.uc.base.lifecycle.LifecycleComponent;
import com.uc.vadda.common.Analytics;
import com.uc.vadda.common.PageRoutes.PageName;
import com.uc.vadda.lifecycle.tracker.ActivityPresentTracker;
import com.uc.vadda.util.log.Logger;

public class SearchTopicsPagerPresenter extends LifecycleComponent implements TopicsPresenter {
    private TopicsView view;
    private TopicsLoader model;
    private SearchKeywordProvider keywordSource;

    public SearchTopicsPagerPresenter(TopicsView view, TopicsLoader loader, SearchKeywordProvider keywordSource) {
        this.view = view;
        this.model = loader;
        this.keywordSource = keywordSource;
    }

    @Override
    public void onInit(Bundle savedInstanceState) {

    }

    @Override
    public void onStarted() {
        ActivityPresentTracker.getInstance().addPresent("SearchTopicsPagerPresenter");
    }

    @Override
    public void onStopped() {
        ActivityPresentTracker.getInstance().removePresent("SearchTopicsPagerPresenter");
    }

    @Override
    public void onDestroyed() {
        // The view is released first; cancelling the loader then drops its callback so results
        // arriving later no longer reach the view's listener.
        this.view.release();
        this.view = null;
        this.model.cancel();
        this.model = null;
        this.keywordSource = null;
    }

    /**
     * 搜索关键字
     *
     * @param keyword 搜索关键字
     */
    @Override
    public void search(String keyword) {
        Logger.logObject("SearchTopicsPagerPresenter", "search keyword=" + keyword);
        if (view != null) {
            // An empty keyword clears old results but still goes on to issue a request.
            if (TextUtils.isEmpty(keyword)) {
                //如果关键字为空就清除原来的数据
                view.clearResults();
            }
            // A new search always uses request type 0 and page 1.
            requestData(0, keyword, 1);
            // Called after the request has been issued, and only while the view has not been
            // destroyed.
            view.reSearch();
        }
    }

    /**
     * 请求分页
     *
     * @param requestType 请求类型
     * @param pageIndex   页码
     */
    @Override
    public void requestPage(int requestType, int pageIndex) {
        Logger.logObject("SearchTopicsPagerPresenter",
                "requestData requestType=" + requestType + " page=" + pageIndex);
        if (keywordSource != null) {
            // The keyword is not cached here; paging uses whatever the search input holds at this
            // moment.
            requestData(requestType, keywordSource.getKeyword(), pageIndex);
        }
    }

    @Override
    public void reportExposure(final RecyclerView recyclerView) {
        // 曝光事件
        SearchExposureReporter.reportExposure(recyclerView, getScene());
    }

    @Override
    public String getScene() {
        // The PageName value doubles as the exposure scene and the search_start scene.
        return PageName.search_result_topic.toString();
    }

    public void requestData(int requestType, String keyword, int pageIndex) {
        Logger.logObject("SearchTopicsPagerPresenter",
                "requestData requestType=" + requestType +
                        " keyword=" + keyword +
                        " page=" + pageIndex);
        // After onDestroyed model is null, so neither the event nor the load happens.
        if (model != null) {
            Analytics.getInstance().logEvent("search_start",
                    "scene", getScene(),
                    "time", System.currentTimeMillis());
            model.load(requestType, keyword, pageIndex);
        }
    }
}
