/*
 * Holds one platform's user profile and token; toJsonString renders the profile fields under short
 * keys, and toString prefixes that JSON with "UserInfo", so the token appears in neither.
 */
package com.valtano.share.bean;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A user as a sign-in platform reports it. Gender is "0" male, "1" female, empty when unknown.
 */
public class UserInfo {
    private String userId;
    private String name;
    private String gender;
    private String birthday;
    private String avatarUrl;
    private String email;
    /**
     * Kept out of the JSON output; only getToken exposes it.
     */
    private String token;
    private String platformType;

    public String getUserId() { return userId; }
    public void setUserId(String userId) { this.userId = userId; }
    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public String getGender() { return gender; }
    public void setGender(String gender) { this.gender = gender; }
    public void setBirthday(String birthday) { this.birthday = birthday; }
    public void setAvatarUrl(String avatarUrl) { this.avatarUrl = avatarUrl; }
    public void setEmail(String email) { this.email = email; }
    public String getToken() { return token; }
    public void setToken(String token) { this.token = token; }
    public void setPlatformType(String platformType) { this.platformType = platformType; }

    /** The profile fields (not the token) as JSON; unset fields are left out. */
    public String toJsonString() {
        JSONObject json = new JSONObject();
        try {
            // putOpt skips a null value, so an unset field leaves its key out, while an empty
            // string, such as an unknown gender, is still written. Example: with only userId "7"
            // and name "A" set, the result is {"id":"7","name":"A"}.
            json.putOpt("id", userId);
            json.putOpt("name", name);
            json.putOpt("gender", gender);
            json.putOpt("birthday", birthday);
            json.putOpt("avatar", avatarUrl);
            json.putOpt("email", email);
            json.putOpt("platform", platformType);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json.toString();
    }

    @Override
    public String toString() {
        return "UserInfo" + toJsonString();
    }
}
