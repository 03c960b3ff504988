/*
 * Sends one integer, allow_comment_user, to the /v1/user/updateconfig path with the
 * NO_CACHE_ONLY_NETWORK mode, then reads the value back from the reply. parse takes the status
 * code first. It then decrypts the data field with AesCipher and looks for the value inside a
 * comment object, returning it as the result data.
 */
package com.uc.vadda.api.request;

import android.text.TextUtils;

import com.uc.vadda.network.ApiUrls;
import com.uc.vadda.network.HttpManager;
import com.uc.vadda.network.RequestParams;
import com.uc.vadda.network.RequestTask;
import com.uc.vadda.util.AesCipher;

import org.json.JSONException;
import org.json.JSONObject;

public class UpdateCommentConfigRequest extends RequestTask {
    public static UpdateCommentConfigRequest create(int allowCommentUser, ResultListener listener) {
        RequestParams params = RequestParams.createDefault();
        params.addIntParam("allow_comment_user", allowCommentUser);

        RequestConfig config = new RequestConfig()
                .setUrl(ApiUrls.buildConfiguredUrl("/v1/user/updateconfig"))
                .setCacheMode(HttpManager.CacheMode.NO_CACHE_ONLY_NETWORK)
                .setParams(params)
                .setMethod(2)
                .setListener(listener);
        return new UpdateCommentConfigRequest(config);
    }

    private UpdateCommentConfigRequest(RequestConfig config) {
        super(config);
    }

    @Override
    protected ParsedResult parse(String data) throws JSONException {
        ParsedResult result = new ParsedResult();
        JSONObject object = new JSONObject(data);
        result.status = parseStatus(object);
        result.data = parseAllowCommentUser(object);
        return result;
    }

    private int parseStatus(JSONObject object) {
        // Yields -1 when status is missing or not numeric.
        return object.optInt("status", -1);
    }

    private int parseAllowCommentUser(JSONObject object) throws JSONException {
        String payload = object.optString("data");
        // The result stays -1 when data is empty or the decrypted JSON has no comment object, and
        // a comment object without allow_comment_user gives 0. Example: decrypted
        // {"comment":{"allow_comment_user":2}} returns 2.
        int allowCommentUser = -1;
        if (!TextUtils.isEmpty(payload)) {
            String decrypted = AesCipher.decrypt(payload);
            // If the decrypted text is not a JSON object, the JSONException escapes parse rather
            // than producing -1.
            JSONObject decryptedObj = new JSONObject(decrypted);
            JSONObject commentObject = decryptedObj.optJSONObject("comment");
            if (commentObject != null) {
                allowCommentUser = commentObject.optInt("allow_comment_user");
            }
        }
        return allowCommentUser;
    }
}
