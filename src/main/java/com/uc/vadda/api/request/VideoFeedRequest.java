/*
 * Fetches pages of the main video feed and records the last good response. create collects paging,
 * refresh flag, slot, location and a list of video ids to exclude, adds a developer level only in
 * developer mode, and sends them to the feed path with a network-first cache. parse runs
 * UgcUtils.parseFeedPage and, when status is 1 and the FeedState is non-empty, stores the raw text
 * through FeedCacheManager.setLatestFeedResponse for later reuse.
 */
package com.uc.vadda.api.request;

import com.uc.vadda.common.AppConfig;
import com.uc.vadda.db.dao.FeedCacheManager;
import com.uc.vadda.network.ApiUrls;
import com.uc.vadda.network.HttpManager;
import com.uc.vadda.network.RequestParams;
import com.uc.vadda.network.RequestTask;
import com.uc.vadda.network.RequestTask.ParsedResult;
import com.uc.vadda.network.RequestTask.RequestConfig;
import com.uc.vadda.network.RequestTask.ResultListener;
import com.uc.vadda.ui.ugc.FeedState;
import com.uc.vadda.ui.ugc.UgcUtils;

import org.json.JSONException;

public class VideoFeedRequest extends RequestTask {

    /**
     * The listener sits before slot and not_show_videoids in the argument order, so callers pass
     * it in that position.
     */
    public static VideoFeedRequest create(int hours, String refreshFlag, int page,
                                          ResultListener listener, String slot, String not_show_videoids) {
        RequestParams params = RequestParams.createDefault();

        params.addIntParam("page", page);
        params.addIntParam("apiver", 4);
        // The ids are wrapped in brackets exactly as given: "a,b" becomes "[a,b]" and null becomes
        // "[null]", so any separators or quoting must already be in the caller's string.
        params.addUrlParam("not_show_videoids", "[" + not_show_videoids + "]");
        params.addUrlParam("refresh_flag", refreshFlag);
        params.addUrlParam("slot", slot);
        String geo_string = AppConfig.readValue("lon") + "," + AppConfig.readValue("lat");
        params.addUrlParam("geo", geo_string);
        String geo_time = AppConfig.readValue("location_time");
        params.addUrlParam("geo_time", geo_time);

        // dev_model_level is sent only when AppConfig.developerMode is set; otherwise the
        // parameter is absent.
        if(AppConfig.developerMode)
            params.addIntParam("dev_model_level", AppConfig.devModelLevel);

        RequestConfig config = new RequestConfig()
                .setUrl(ApiUrls.buildConfiguredUrl(ApiUrls.ugcFeedPath))
                .setCacheMode(HttpManager.CacheMode.NETWORK_FIRST_CACHE_AFTER.setCacheHours(24))
                .setParams(params)
                .setCacheHours(hours)
                .setMethod(2)
                .setListener(listener);
        return new VideoFeedRequest(config);
    }

    public VideoFeedRequest(RequestConfig config) {
        super(config);
    }

    @Override
    protected ParsedResult parse(String responseString) throws JSONException {
        ParsedResult parsedResult = UgcUtils.parseFeedPage(responseString);

        // cache a successful, non-empty feed response
        if (parsedResult.status == 1 && parsedResult.data != null
                && !((FeedState)parsedResult.data).isEmpty()) {
            FeedCacheManager.getInstance().setLatestFeedResponse(responseString);
        }

        return parsedResult;
    }
}
