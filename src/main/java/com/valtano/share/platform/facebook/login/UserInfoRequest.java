/*
 * Fetches a Facebook user profile with a GET request and turns the JSON response into a UserInfo
 * whose platform type is Facebook. ShareRequest passes the response text to parseResponse, which
 * hands it to parseUserInfo. The static create factory is the entry point the login handler uses.
 */
package com.valtano.share.platform.facebook.login;

import com.valtano.share.bean.UserInfo;
import com.valtano.share.net.ShareRequest;
import com.valtano.share.net.ShareResponse;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * <p> 该网络请求接口类主要是用来获取Facebook用户信息的.
 */
public class UserInfoRequest extends ShareRequest {

    @Override
    protected Object parseResponse(ShareResponse response, String responseText) throws JSONException {
        return parseUserInfo(response, responseText);
    }

    public UserInfoRequest(int method, String url, ShareRequest.ResponseListener listener) {
        super(method, url, listener);
    }

    public static UserInfoRequest create(String url, ResponseListener<UserInfo> listener) {
        return new UserInfoRequest(GET, url, listener);
    }

    /**
     * The id, name and birthday fields use optString, so a missing field becomes an empty string
     * rather than an exception. Gender maps male to "0" and female to "1", and any other value
     * leaves gender unset. The url under picture.data becomes the avatar URL.
     */
    protected UserInfo parseUserInfo(ShareResponse response, String responseText) throws JSONException {
        JSONObject json = new JSONObject(responseText);

        UserInfo info = new UserInfo();
        info.setUserId(json.optString("id"));
        info.setName(json.optString("name"));

        //性别 男为0，女为1
        String genderValue = json.optString("gender");
        if ("male".equals(genderValue)) {
            info.setGender("0");
        } else if ("female".equals(genderValue)) {
            info.setGender("1");
        }
        info.setBirthday(json.optString("birthday"));

        JSONObject picture = json.getJSONObject("picture");
        if (picture != null) {
            JSONObject data = picture.getJSONObject("data");
            if (data != null) {
                info.setAvatarUrl(data.optString("url"));
            }
        }

        info.setPlatformType("Facebook");

        return info;
    }
}
