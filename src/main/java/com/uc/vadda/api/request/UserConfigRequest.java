/*
 * Fetches server configuration and extracts the comment setting from it. create builds a
 * network-only request carrying only the default parameters. parse reads the top-level status,
 * decrypts the data field with AesCipher, then pulls comment.allow_comment_user from the decrypted
 * JSON, returning status as an int and the setting as a boxed Integer in data.
 */
package com.uc.vadda.api.request;

import android.text.TextUtils;

import com.uc.vadda.network.ApiUrls;
import com.uc.vadda.network.HttpManager;
import com.uc.vadda.network.RequestParams;
import com.uc.vadda.network.RequestTask;
import com.uc.vadda.network.RequestTask.ParsedResult;
import com.uc.vadda.network.RequestTask.RequestConfig;
import com.uc.vadda.util.AesCipher;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 获取后台配置项
 */
public class UserConfigRequest extends com.uc.vadda.network.RequestTask {

    public static UserConfigRequest create(RequestTask.ResultListener listener) {
        RequestParams params = RequestParams.createDefault();

        RequestConfig config = new RequestConfig()
                    .setUrl(ApiUrls.buildConfiguredUrl("/v1/user/getconfig"))
                    .setCacheMode(HttpManager.CacheMode.NO_CACHE_ONLY_NETWORK)
                    .setParams(params)
                    .setMethod(2)
                    .setListener(listener);
        return new UserConfigRequest(config);
    }

    /**
     * Private, so create is the only way to obtain an instance.
     */
    private UserConfigRequest(RequestConfig config) {
        super(config);
    }

    @Override
    protected ParsedResult parse(String responseString) throws JSONException {
        JSONObject jsonObject = new JSONObject(responseString);
        ParsedResult result = new ParsedResult();

        result.status = parseStatus(jsonObject);
        result.data = parseAllowComment(jsonObject);

        return result;
    }

    private int parseStatus(JSONObject j) {
        // A missing or non-numeric status becomes -1.
        return j.optInt("status", -1);
    }

    private int parseAllowComment(JSONObject j) throws JSONException {
        // -1 remains when data is absent or empty or the decrypted object has no comment object; a
        // comment object lacking allow_comment_user yields 0 from optInt instead.
        int allowComment = -1;
        String data = j.optString("data");
        if (!TextUtils.isEmpty(data)) {
            data = AesCipher.decrypt(data);
            // Decrypted text that is not a JSON object throws JSONException, which propagates out
            // of parse.
            JSONObject object = new JSONObject(data);
            JSONObject commentObject = object.optJSONObject("comment");
            if (commentObject != null) {
                allowComment = commentObject.optInt("allow_comment_user");
            }
        }

        return allowComment;
    }
}
