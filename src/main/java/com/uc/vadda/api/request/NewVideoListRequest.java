/*
 * Fetches a page from the new-video path. create combines page, refresh flag, slot, location and
 * an extra caller key into RequestParams and targets that path with a network-first cache and the
 * caller's hours; the RequestTask base runs it and parse delegates to UgcUtils.parseFeedPage.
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

public class NewVideoListRequest extends RequestTask {

    /**
     * Arguments are positional and key comes last, after the listener, unlike factories that end
     * with the listener.
     */
    public static NewVideoListRequest create(int hours, String flag, int page, String slot, ResultListener listener, String key) {
        RequestParams params = RequestParams.createDefault();

        params.addIntParam("page", page);
        params.addIntParam("apiver", 4);
        params.addUrlParam("refresh_flag", flag);
        params.addUrlParam("slot", slot);
        // geo is "lon,lat" taken from AppConfig at call time; a null value appears as the text
        // null.
        String geo_string = AppConfig.readValue("lon") + "," + AppConfig.readValue("lat");
        params.addUrlParam("geo", geo_string);
        String geo_time = AppConfig.readValue("location_time");
        params.addUrlParam("geo_time", geo_time);
        // key is passed through unchanged as more_param; a null key is handed to addUrlParam as
        // is.
        params.addUrlParam("more_param", key);

        RequestConfig config = new RequestConfig()
                .setUrl(ApiUrls.buildConfiguredUrl(ApiUrls.ugcNewPath))
                .setCacheMode(HttpManager.CacheMode.NETWORK_FIRST_CACHE_AFTER.setCacheHours(24))
                .setParams(params)
                .setCacheHours(hours)
                .setMethod(2)
                .setListener(listener);
        return new NewVideoListRequest(config);
    }

    public NewVideoListRequest(RequestConfig config) {
        super(config);
    }

    @Override
    protected ParsedResult parse(String responseString) throws JSONException {
        return UgcUtils.parseFeedPage(responseString);
    }
}
