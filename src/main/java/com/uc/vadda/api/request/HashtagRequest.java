/*
 * Fetches the details of one hashtag by id, using the NETWORK_FIRST_CACHE_AFTER mode with 24 hours
 * set on it. The reply is parsed as a single feed item by UgcUtils.parseSingleFeedItem.
 */
package com.uc.vadda.api.request;

import com.uc.vadda.network.ApiUrls;
import com.uc.vadda.network.HttpManager;
import com.uc.vadda.network.RequestParams;
import com.uc.vadda.network.RequestTask;
import com.uc.vadda.ui.ugc.UgcUtils;

import org.json.JSONException;

public class HashtagRequest extends RequestTask {

    public HashtagRequest(RequestConfig config) {
        super(config);
    }

    public static HashtagRequest create(String tagId, ResultListener listener) {
        RequestParams params = RequestParams.createDefault();
        // The tag id is sent as hashtag_id, and no paging parameters are added for a single item.
        params.addUrlParam("hashtag_id", tagId);

        RequestConfig config = new RequestConfig()
                .setUrl(ApiUrls.buildConfiguredUrl(ApiUrls.hashtagDetailPath))
                .setCacheMode(HttpManager.CacheMode.NETWORK_FIRST_CACHE_AFTER.setCacheHours(24))
                .setParams(params)
                .setMethod(2)
                .setListener(listener);

        return new HashtagRequest(config);
    }

    @Override
    protected ParsedResult parse(String data) throws JSONException {
        return UgcUtils.parseSingleFeedItem(data);
    }
}
