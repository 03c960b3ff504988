/*
 * Runs a search on the path in ApiUrls.searchComplexPath. create sends the page number, a fixed
 * page size of 20 and the query, using the NO_CACHE_ONLY_NETWORK mode with a caller-chosen cache
 * lifetime. parse reads the reply with UgcUtils.parseSearchResults, passing false.
 */
package com.uc.vadda.api.request;

import com.uc.vadda.network.ApiUrls;
import com.uc.vadda.network.HttpManager;
import com.uc.vadda.network.RequestParams;
import com.uc.vadda.network.RequestTask;
import com.uc.vadda.ui.ugc.UgcUtils;

import org.json.JSONException;

public class SearchUgcRequest extends RequestTask {

    public SearchUgcRequest(RequestConfig config) {
        super(config);
    }

    public static SearchUgcRequest create(int cacheHours, String query, int page, ResultListener listener) {
        RequestParams params = RequestParams.createDefault();
        params.addIntParam("page", page);
        // The page size is fixed at 20, so callers page only by number.
        params.addIntParam("pagesize", 20);
        params.addUrlParam("query", query);

        RequestConfig config = new RequestConfig()
                .setUrl(ApiUrls.buildConfiguredUrl(ApiUrls.searchComplexPath))
                .setCacheMode(HttpManager.CacheMode.NO_CACHE_ONLY_NETWORK.setCacheHours(24))
                .setParams(params)
                .setCacheHours(cacheHours)
                .setMethod(2)
                .setListener(listener);

        return new SearchUgcRequest(config);
    }

    @Override
    protected ParsedResult parse(String data) throws JSONException {
        return UgcUtils.parseSearchResults(data, false);
    }
}
