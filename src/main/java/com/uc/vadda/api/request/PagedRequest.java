/*
 * Requests one page of the 24-hour UGC top list from the configured ugcTop24hPath and parses the
 * reply with RankParser.parseRankList. The static create factory sets the page number, cache
 * settings and listener, and the constructor passes the config to RequestTask.
 */
package com.uc.vadda.api.request;

import com.uc.vadda.network.ApiUrls;
import com.uc.vadda.network.HttpManager;
import com.uc.vadda.network.RankParser;
import com.uc.vadda.network.RequestParams;
import com.uc.vadda.network.RequestTask;

import org.json.JSONException;

/**
 * 获取24小时榜单请求
 */
public class PagedRequest extends RequestTask {

    /**
     * 创建分页请求
     */
    public static PagedRequest create(int cacheHours, int page, ResultListener listener) {
        RequestParams params = RequestParams.createDefault();
        params.addIntParam("page", page);
        // As in PagedDataRequest, the cache mode gets 24 hours and the config separately gets the
        // caller's cacheHours.
        RequestConfig config = new RequestConfig()
                .setUrl(ApiUrls.buildConfiguredUrl(ApiUrls.ugcTop24hPath))
                .setCacheMode(HttpManager.CacheMode.NETWORK_FIRST_CACHE_AFTER.setCacheHours(24))
                .setParams(params)
                .setCacheHours(cacheHours)
                .setMethod(2)
                .setListener(listener);
        return new PagedRequest(config);
    }

    public PagedRequest(RequestConfig config) {
        super(config);
    }

    @Override
    protected ParsedResult parse(String responseData) throws JSONException {
        // Any JSONException from parsing propagates to RequestTask.
        return RankParser.parseRankList(responseData);
    }
}
