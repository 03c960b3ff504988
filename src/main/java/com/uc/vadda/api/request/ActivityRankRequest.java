/*
 * Builds a paged ranking request for one activity and rank id, sent to the configured activity
 * rank list path with network-first caching kept for 24 hours. create assembles the parameters and
 * config, and parse reads the reply with UgcUtils.parseTopicListPage.
 */
package com.uc.vadda.api.request;

import com.uc.vadda.network.ApiUrls;
import com.uc.vadda.network.HttpManager;
import com.uc.vadda.network.RequestParams;
import com.uc.vadda.network.RequestTask;
import com.uc.vadda.ui.ugc.UgcUtils;

import org.json.JSONException;

/**
 * 获取榜单请求
 */
public class ActivityRankRequest extends RequestTask {

    /**
     * 创建分页请求
     */
    public static ActivityRankRequest create(String activityName,String rankId, int page, int pageSize, ResultListener listener) {
        RequestParams params = RequestParams.createDefault();
        // Values are not checked: page and pageSize are sent as given, under the keys page and
        // pagesize, and rankId is passed straight to addUrlParam.
        params.addUrlParam("activity_name", activityName);
        params.addIntParam("page", page);
        params.addIntParam("pagesize", pageSize);
        params.addUrlParam("rank_id",rankId);
        RequestConfig config = new RequestConfig()
                .setUrl(ApiUrls.buildConfiguredUrl(ApiUrls.hashtagActivityRankListPath))
                .setCacheMode(HttpManager.CacheMode.NETWORK_FIRST_CACHE_AFTER.setCacheHours(24))
                .setParams(params)
                .setMethod(2)
                .setListener(listener);
        return new ActivityRankRequest(config);
    }

    public ActivityRankRequest(RequestConfig config) {
        super(config);
    }

    @Override
    protected ParsedResult parse(String responseData) throws JSONException {
        // Unlike the detail and info requests, the reply is read as a list page rather than a
        // single topic page.
        return UgcUtils.parseTopicListPage(responseData);
    }
}
