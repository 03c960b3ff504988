/*
 * Fetches one page from the hashtag ranking path for a given hashtag id. create assembles page,
 * hashtag, slot and location parameters, points the config at the ranking path with a
 * network-first cache mode and the caller's hours, and returns a task for the RequestTask base to
 * run. parse hands the body to UgcUtils.parseFeedPage and returns its result unchanged.
 */
package com.uc.vadda.api.request;

import com.uc.vadda.common.AppConfig;
import com.uc.vadda.network.ApiUrls;
import com.uc.vadda.network.HttpManager;
import com.uc.vadda.network.RequestParams;
import com.uc.vadda.network.RequestTask;
import com.uc.vadda.network.RequestTask.ParsedResult;
import com.uc.vadda.network.RequestTask.RequestConfig;
import com.uc.vadda.network.RequestTask.ResultListener;
import com.uc.vadda.ui.ugc.UgcUtils;

import org.json.JSONException;

public class HashtagRankRequest extends RequestTask {

    public static HashtagRankRequest create(int hours, String hashtagId, int page, String slot,
                                            ResultListener listener) {
        RequestParams params = RequestParams.createDefault();

        params.addIntParam("page", page);
        params.addIntParam("apiver", 4);
        params.addUrlParam("hashtag_id", hashtagId);
        params.addUrlParam("slot", slot);
        // geo is sent as "lon,lat" with values read from AppConfig at this moment, and geo_time
        // carries the stored location_time value beside it.
        String geo_string = AppConfig.readValue("lon") + "," + AppConfig.readValue("lat");
        params.addUrlParam("geo", geo_string);
        String geo_time = AppConfig.readValue("location_time");
        params.addUrlParam("geo_time", geo_time);

        RequestConfig config = new RequestConfig()
                .setUrl(ApiUrls.buildConfiguredUrl(ApiUrls.hashtagRankPath))
                .setCacheMode(HttpManager.CacheMode.NETWORK_FIRST_CACHE_AFTER.setCacheHours(24))
                .setParams(params)
                .setCacheHours(hours)
                .setMethod(2)
                .setListener(listener);
        return new HashtagRankRequest(config);
    }

    public HashtagRankRequest(RequestConfig config) {
        super(config);
    }

    @Override
    protected ParsedResult parse(String responseString) throws JSONException {
        // No cache write happens here, unlike the followed-video and main feed requests; the
        // result goes straight back to the base class.
        return UgcUtils.parseFeedPage(responseString);
    }

}
