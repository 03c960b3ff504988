/*
 * Builds a request carrying one activity name, sent to the configured hashtag creator path with
 * network-first caching kept for 24 hours. The static create factory assembles the config, and
 * parse reads the reply with UgcUtils.parseTopicPage.
 */
package com.uc.vadda.api.request;

import com.uc.vadda.network.ApiUrls;
import com.uc.vadda.network.HttpManager;
import com.uc.vadda.network.RequestParams;
import com.uc.vadda.network.RequestTask;
import com.uc.vadda.ui.ugc.UgcUtils;

import org.json.JSONException;

/**
 * 获取活动信息请求
 *
 */
public class ActivityInfoRequest extends RequestTask {


    public static ActivityInfoRequest create(String activityName,ResultListener listener) {
        RequestParams params = RequestParams.createDefault();
        params.addUrlParam("activity_name", activityName);
        // Apart from the URL path, this config matches ActivityDetailRequest's, including the
        // 24-hour cache and method value.
        RequestTask.RequestConfig config = new RequestConfig()
                .setUrl(ApiUrls.buildConfiguredUrl(ApiUrls.hashtagCreatorPath))
                .setCacheMode(HttpManager.CacheMode.NETWORK_FIRST_CACHE_AFTER.setCacheHours(24))
                .setParams(params)
                .setMethod(2)
                .setListener(listener);
        return new ActivityInfoRequest(config);
    }


    public ActivityInfoRequest(RequestConfig config) {
        super(config);
    }


    @Override
    protected ParsedResult parse(String responseData) throws JSONException {
        // Any JSONException from parsing propagates to RequestTask.
        return UgcUtils.parseTopicPage(responseData);
    }
}
