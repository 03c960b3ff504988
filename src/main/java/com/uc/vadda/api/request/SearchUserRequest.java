/*
 * Searches users by keyword. create sends the query with a page number and a fixed page size to
 * the user-search path using the network-only cache mode, and parse hands the body to
 * UgcUtils.parseFollowList with false as its second argument, so search results come back through
 * the same parser as follow lists.
 */
package com.uc.vadda.api.request;

import com.uc.vadda.network.ApiUrls;
import com.uc.vadda.network.HttpManager;
import com.uc.vadda.network.RequestParams;
import com.uc.vadda.network.RequestTask;
import com.uc.vadda.network.RequestTask.ParsedResult;
import com.uc.vadda.network.RequestTask.RequestConfig;
import com.uc.vadda.network.RequestTask.ResultListener;
import com.uc.vadda.ui.ugc.UgcUtils;

import org.json.JSONException;

/**
 * 搜索用户
 */
public class SearchUserRequest extends RequestTask {

    public static SearchUserRequest create(int hours, String keyword, int page,
                                           ResultListener listener) {
        RequestParams params = RequestParams.createDefault();
        params.addIntParam("page", page);
        // Page size is fixed at 20 whatever the caller wants; only the page number varies between
        // calls.
        params.addIntParam("pagesize", 20);
        params.addUrlParam("query", keyword);

        RequestConfig config = new RequestConfig()
                .setUrl(ApiUrls.buildConfiguredUrl(ApiUrls.searchUserPath))
                .setCacheMode(HttpManager.CacheMode.NO_CACHE_ONLY_NETWORK.setCacheHours(24))
                .setParams(params)
                .setCacheHours(hours)
                .setMethod(2)
                .setListener(listener);
        return new SearchUserRequest(config);
    }

    public SearchUserRequest(RequestConfig config) {
        super(config);
    }

    @Override
    protected ParsedResult parse(String responseString) throws JSONException {
        return UgcUtils.parseFollowList(responseString, false);
    }
}
