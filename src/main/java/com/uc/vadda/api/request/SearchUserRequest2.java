/*
 * Searches on the path in ApiUrls.searchHashtagPath. It sends the page number, a fixed page size
 * of 20 and the query, with the NO_CACHE_ONLY_NETWORK mode and a caller-chosen cache lifetime. The
 * reply is read by UgcUtils.parseTagList, the parser SearchTagRequest also uses, so results come
 * back as a tag list.
 */
package com.uc.vadda.api.request;

import com.uc.vadda.network.ApiUrls;
import com.uc.vadda.network.HttpManager;
import com.uc.vadda.network.RequestParams;
import com.uc.vadda.network.RequestTask;
import com.uc.vadda.ui.ugc.UgcUtils;

import org.json.JSONException;

public class SearchUserRequest2 extends RequestTask {

    public SearchUserRequest2(RequestConfig config) {
        super(config);
    }

    public static SearchUserRequest2 create(int cacheHours, String query, int page, ResultListener listener) {
        RequestParams params = RequestParams.createDefault();
        // page is passed through unchanged, so the caller chooses the numbering and advances it.
        params.addIntParam("page", page);
        params.addIntParam("pagesize", 20);
        params.addUrlParam("query", query);

        // The cacheHours argument goes to setCacheHours and replaces the 24 given to the cache mode.
        RequestConfig config = new RequestConfig()
                .setUrl(ApiUrls.buildConfiguredUrl(ApiUrls.searchHashtagPath))
                .setCacheMode(HttpManager.CacheMode.NO_CACHE_ONLY_NETWORK.setCacheHours(24))
                .setParams(params)
                .setCacheHours(cacheHours)
                .setMethod(2)
                .setListener(listener);

        return new SearchUserRequest2(config);
    }

    @Override
    protected ParsedResult parse(String data) throws JSONException {
        return UgcUtils.parseTagList(data);
    }
}
