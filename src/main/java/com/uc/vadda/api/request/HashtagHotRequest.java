/*
 * Fetches one page of videos under a hashtag from the hot-hashtag path. create packs the hashtag
 * id, page, slot and current location into RequestParams, wraps them with that path, a
 * network-first cache mode and the caller's listener, and hands the config to the RequestTask
 * base. parse passes the body straight to UgcUtils.parseFeedPage without caching anything itself.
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

public class HashtagHotRequest extends RequestTask {

    public static HashtagHotRequest create(int hours, String hashTagId, int page, String slot,
                                           ResultListener listener) {
        RequestParams params = RequestParams.createDefault();

        params.addIntParam("apiver", 4);
        params.addIntParam("page", page);
        params.addIntParam("apiver", 4);
        params.addUrlParam("hashtag_id", hashTagId);
        params.addUrlParam("slot", slot);
        // Longitude and latitude are joined as "lon,lat" from AppConfig when create runs, so a
        // later location change needs a new request to be sent.
        String geo_string = AppConfig.readValue("lon") + "," + AppConfig.readValue("lat");
        params.addUrlParam("geo", geo_string);
        String geo_time = AppConfig.readValue("location_time");
        params.addUrlParam("geo_time", geo_time);

        // The caller's hours go onto the config through setCacheHours, separately from the 24
        // passed to the cache mode itself.
        RequestConfig config = new RequestConfig()
                .setUrl(ApiUrls.buildConfiguredUrl(ApiUrls.hashtagHotPath))
                .setCacheMode(HttpManager.CacheMode.NETWORK_FIRST_CACHE_AFTER.setCacheHours(24))
                .setParams(params)
                .setCacheHours(hours)
                .setMethod(2)
                .setListener(listener);
        return new HashtagHotRequest(config);
    }

    public HashtagHotRequest(RequestConfig config) {
        super(config);
    }

    @Override
    protected ParsedResult parse(String responseString) throws JSONException {
        return UgcUtils.parseFeedPage(responseString);
    }
}
