/*
 * Loads a page of an uploader's video feed along with location values from AppConfig. create reads
 * the stored lon, lat and location_time values each time it is called. It adds them next to the
 * uploader id, page, refresh flag and slot. It then builds a NETWORK_FIRST_CACHE_AFTER config with
 * the caller's cache lifetime, and parse reads the body with UgcUtils.parseFeedList.
 */
package com.uc.vadda.api.request;

import com.uc.vadda.common.AppConfig;
import com.uc.vadda.network.ApiUrls;
import com.uc.vadda.network.HttpManager;
import com.uc.vadda.network.RequestParams;
import com.uc.vadda.network.RequestTask;
import com.uc.vadda.ui.ugc.UgcUtils;

import org.json.JSONException;

public class UploaderFeedRequest extends RequestTask {

    public UploaderFeedRequest(RequestConfig config) {
        super(config);
    }

    public static UploaderFeedRequest create(int cacheHours, String refreshFlag, String uploaderUid, int page,
                                             String slot, ResultListener listener) {
        RequestParams params = RequestParams.createDefault();
        params.addUrlParam("uploader_uid", uploaderUid);
        params.addIntParam("page", page);
        params.addUrlParam("refresh_flag", refreshFlag);
        params.addUrlParam("slot", slot);
        // geo is longitude then latitude joined by a comma, so lon 77.5 and lat 12.9 give
        // "77.5,12.9". The stored strings are used without reformatting.
        params.addUrlParam("geo", AppConfig.readValue("lon") + "," + AppConfig.readValue("lat"));
        params.addUrlParam("geo_time", AppConfig.readValue("location_time"));

        // Network first, falling back to a cached copy; cacheHours then overrides the 24 hours set on
        // the mode.
        RequestConfig config = new RequestConfig()
                .setUrl(ApiUrls.buildConfiguredUrl(ApiUrls.ugcVideoListPath))
                .setCacheMode(HttpManager.CacheMode.NETWORK_FIRST_CACHE_AFTER.setCacheHours(24))
                .setParams(params)
                .setCacheHours(cacheHours)
                .setMethod(2)
                .setListener(listener);

        return new UploaderFeedRequest(config);
    }

    @Override
    protected ParsedResult parse(String data) throws JSONException {
        return UgcUtils.parseFeedList(data);
    }
}
