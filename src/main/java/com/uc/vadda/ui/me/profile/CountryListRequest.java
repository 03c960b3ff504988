/*
 * Builds and parses the country list request. create targets the configured country-list path with
 * default params, caching cache-first then network. parseCountries flattens the grouped JSON reply
 * into one list in which each group key becomes an index header followed by its country entries,
 * the shape CountryAdapter renders.
 */
package com.uc.vadda.ui.me.profile;

import android.text.TextUtils;

import com.uc.vadda.entity.Country;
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

public class CountryListRequest extends RequestTask {
    public CountryListRequest(RequestTask.RequestConfig config) {
        super(config);
    }

    public static CountryListRequest create(int cacheHours, RequestTask.ResultListener listener) {
        RequestParams params = RequestParams.createDefault();

        RequestTask.RequestConfig config = new RequestTask.RequestConfig()
                .setUrl(ApiUrls.buildConfiguredUrl(ApiUrls.geoCountryListPath))
                .setCacheMode(HttpManager.CacheMode.CACHE_FIRST_NETWORK_AFTER.setCacheHours(720))
                .setParams(params)
                .setCacheHours(cacheHours)
                .setMethod(2)
                .setListener(listener);

        return new CountryListRequest(config);
    }

    @Override
    protected ParsedResult parse(String result) throws JSONException {
        return parseCountries(result);
    }

    /**
     * Any status other than 1, including a missing one, gives status 0 with null data and no
     * message. Malformed JSON, or a group value that is not an array, throws JSONException out of
     * parse.
     */
    public static ParsedResult<List<Country>> parseCountries(String json) throws JSONException {
        ParsedResult<List<Country>> parsedResult = new ParsedResult<>();

        JSONObject jsonObject = new JSONObject(json);
        String status = jsonObject.optString("status");
        if (!"1".equals(status)) {
            parsedResult.status = 0;
        } else {
            parsedResult.status = 1;

            String dataString = jsonObject.optString("data");
            List<Country> list = new ArrayList<>();
            // Empty or missing data on success yields an empty list, never null.
            if (!TextUtils.isEmpty(dataString)) {
                JSONObject dataObject = new JSONObject(dataString);
                Iterator<String> keys = dataObject.keys();
                // Groups are appended in the order keys() yields them. For example, data {A: [two
                // country objects]} produces three items: an index header with index A, then two
                // country entries that also carry index A.
                while (keys.hasNext()) {
                    String key = keys.next();
                    Country indexCountry = new Country();
                    indexCountry.itemType = Country.ITEM_TYPE_INDEX;
                    indexCountry.index = key;
                    list.add(indexCountry);

                    JSONArray jsonArray = dataObject.getJSONArray(key);
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject itemObject = jsonArray.getJSONObject(i);
                        Country country = new Country();
                        country.itemType = Country.ITEM_TYPE_COUNTRY;
                        country.index = key;
                        country.id = itemObject.optString("id");
                        country.name = itemObject.optString("name");
                        // Missing fields become empty strings through optString.
                        country.code = itemObject.optString("code");

                        list.add(country);
                    }
                }
            }

            parsedResult.data = list;
        }

        return parsedResult;
    }
}
