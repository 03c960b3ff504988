/*
 * Builds and parses the request for a country's provinces and cities. create sends countryid as a
 * URL parameter to the configured geo path, caching cache-first then network. parse turns the JSON
 * reply into a ProvinceCityList whose province list and list of city lists run in parallel.
 */
package com.uc.vadda.ui.me.profile;

import android.text.TextUtils;

import com.uc.vadda.entity.City;
import com.uc.vadda.entity.Province;
import com.uc.vadda.entity.ProvinceCityList;
import com.uc.vadda.network.ApiUrls;
import com.uc.vadda.network.HttpManager;
import com.uc.vadda.network.RequestParams;
import com.uc.vadda.network.RequestTask;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CityListRequest extends RequestTask {
    public CityListRequest(RequestTask.RequestConfig config) {
        super(config);
    }

    /**
     * The caller's cacheHours is set on the config after the cache mode has been given 720 hours
     * of its own.
     */
    public static CityListRequest create(int cacheHours, String countryId, RequestTask.ResultListener listener) {
        RequestParams params = RequestParams.createDefault();
        params.addUrlParam("countryid", countryId);
        RequestTask.RequestConfig config = new RequestTask.RequestConfig()
                .setUrl(ApiUrls.buildConfiguredUrl(ApiUrls.geoProvinceCityPath))
                .setCacheMode(HttpManager.CacheMode.CACHE_FIRST_NETWORK_AFTER.setCacheHours(720))
                .setParams(params)
                .setCacheHours(cacheHours)
                .setMethod(2)
                .setListener(listener);

        return new CityListRequest(config);
    }

    @Override
    protected RequestTask.ParsedResult parse(String result) throws JSONException {
        return parseCities(result);
    }

    /**
     * Status 1 means success. Any other status, including a missing one that optString turns into
     * an empty string, yields status 0 with errmsg as the message, or an empty message when errmsg
     * is absent. Malformed JSON, or a province value that is not an array, throws JSONException.
     */
    public static ParsedResult<ProvinceCityList> parseCities(String json) throws JSONException {
        ParsedResult<ProvinceCityList> parsedResult = new ParsedResult<>();

        JSONObject jsonObject = new JSONObject(json);
        String status = jsonObject.optString("status");
        if (!"1".equals(status)) {
            parsedResult.status = 0;
            if (jsonObject.has("errmsg")) {
                parsedResult.message = jsonObject.optString("errmsg");
            }else{
                parsedResult.message = "";
            }
        } else {
            parsedResult.status = 1;

            String dataString = jsonObject.optString("data");
            ProvinceCityList provinceCityList = new ProvinceCityList();
            List<Province> provinceList = new ArrayList<>();
            ArrayList<ArrayList<City>> cityArrayList = new ArrayList<>();
            // A success with empty or missing data still returns an empty ProvinceCityList rather
            // than null data.
            if (!TextUtils.isEmpty(dataString)) {
                JSONObject dataObject = new JSONObject(dataString);
                Iterator<String> keys = dataObject.keys();
                // Each data key is a province name mapped to an array of cities. For example, {P:
                // [{id: 7, name: C}]} gives provinceList [P] and cityArrayList [[C]], and province
                // P's cityList is the same list object as entry 0 of cityArrayList.
                while (keys.hasNext()) {
                    String provinceName = keys.next();
                    //build cityList
                    Province province = new Province();
                    province.name = provinceName;
                    ArrayList<City> cityList = new ArrayList<>();

                    JSONArray jsonArray = dataObject.getJSONArray(provinceName);
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject itemObject = jsonArray.getJSONObject(i);
                        City city = new City();
                        // A missing id or name becomes an empty string through optString.
                        city.id = itemObject.optString("id");
                        city.name = itemObject.optString("name");
                        cityList.add(city);
                    }
                    province.cityList = cityList;
                    provinceList.add(province);
                    cityArrayList.add(cityList);
                }
            }
            provinceCityList.provinceList = provinceList;
            provinceCityList.cityArrayList = cityArrayList;
            parsedResult.data = provinceCityList;
        }

        return parsedResult;
    }
}
