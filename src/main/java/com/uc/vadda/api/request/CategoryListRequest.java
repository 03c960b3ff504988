/*
 * Fetches recommended hashtag categories and flattens them into one list for display. create sends
 * the default parameters to ApiUrls.searchHashtagRecoPath with the NETWORK_FIRST_CACHE_AFTER mode
 * set to 24 hours. parse delegates to the public static parseCategories, which other code can also
 * call on a stored body. The reply's data field is a string decrypted with AesCipher before it is
 * read as a JSON array of groups.
 */
package com.uc.vadda.api.request;

import android.text.TextUtils;

import com.uc.vadda.network.ApiUrls;
import com.uc.vadda.network.HttpManager;
import com.uc.vadda.network.RequestParams;
import com.uc.vadda.network.RequestTask;
import com.uc.vadda.ui.ugc.UGCSearchEntity;
import com.uc.vadda.ui.ugc.UgcUtils;
import com.uc.vadda.util.AesCipher;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CategoryListRequest extends RequestTask {

    public CategoryListRequest(RequestConfig config) {
        super(config);
    }

    public static CategoryListRequest create(ResultListener listener) {
        RequestParams params = RequestParams.createDefault();

        RequestConfig config = new RequestConfig()
                .setUrl(ApiUrls.buildConfiguredUrl(ApiUrls.searchHashtagRecoPath))
                .setCacheMode(HttpManager.CacheMode.NETWORK_FIRST_CACHE_AFTER.setCacheHours(24))
                .setParams(params)
                .setMethod(2)
                .setListener(listener);

        return new CategoryListRequest(config);
    }

    @Override
    protected ParsedResult parse(String data) throws JSONException {
        return parseCategories(data);
    }

    public static ParsedResult<List<UGCSearchEntity>> parseCategories(String data) throws JSONException {
        ParsedResult<List<UGCSearchEntity>> result = new ParsedResult<>();
        JSONObject json = new JSONObject(data);

        // Status is read as a string, so both "1" and the number 1 count as success. Anything else
        // sets status 0 and leaves data unset.
        if (!"1".equals(json.optString("status"))) {
            result.status = 0;
        } else {
            result.status = 1;
            result.next = json.optInt("next");
            String groups = json.optString("data");
            // Decryption runs only on a non-empty string. If it yields an empty string, status is
            // still 1 but data is left unset.
            if (!TextUtils.isEmpty(groups)) {
                groups = AesCipher.decrypt(groups);
            }
            if (!TextUtils.isEmpty(groups)) {
                // Each group becomes a header entry with index 1, followed by its tags with index
                // 0, hidden, and desc set to the group name. For example, group A with tags t1 and
                // t2 plus group B with none gives [A, t1, t2, B]. Tags for which parseTag returns
                // null are skipped, and an empty array gives an empty list.
                List<UGCSearchEntity> groupList = new ArrayList<>();
                JSONArray groupArray = new JSONArray(groups);
                for (int i = 0; i < groupArray.length(); i++) {
                    JSONObject obj = groupArray.optJSONObject(i);
                    UGCSearchEntity group = new UGCSearchEntity();
                    group.index = 1;
                    group.name = obj.optString("name");
                    group.setText(obj.optString("type"));
                    groupList.add(group);
                    JSONArray tags = obj.optJSONArray("list");
                    for (int j = 0; tags != null && j < tags.length(); j++) {
                        UGCSearchEntity tag = UgcUtils.parseTag(tags.optJSONObject(j));
                        if (tag != null) {
                            tag.index = 0;
                            tag.hidden = true;
                            tag.desc = group.name;
                            groupList.add(tag);
                        }
                    }
                }
                result.data = groupList;
            }
        }

        return result;
    }
}
