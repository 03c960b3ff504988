/*
 * Reads on/off switches for delete options from the JSON stored under the
 * config_hashtag_delete_param app config key; each public check looks up one key.
 */
package com.uc.vadda.ui.ugc.hashtag;

import android.text.TextUtils;

import com.uc.vadda.common.AppConfig;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 删除选项的配置开关
 **/
public class HashtagDeletePermissions {
    public static boolean isConfigFlagEnabled(String key) {
        String json = AppConfig.readValue("config_hashtag_delete_param");
        if (!TextUtils.isEmpty(json)) {
            try {
                JSONObject object = new JSONObject(json);
                // A key counts as enabled only when it is present with the value "1":
                // {"can_del_music":"1"} enables music deletion, while "0", a missing key, empty
                // config or malformed JSON all give false.
                if (object != null && object.has(key) && "1".equals(object.optString(key))) {
                    return true;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return false;
    }

    /**
     * 是否允许删除话题
     */
    public static boolean canDeleteTopic() {
        return isConfigFlagEnabled("can_del_topic");
    }

    /**
     * 是否允许删除背景音乐
     */
    public static boolean canDeleteMusic() {
        return isConfigFlagEnabled("can_del_music");
    }

    /**
     * 是否允许删除合拍
     */
    public static boolean canDeleteDuetWith() {
        return isConfigFlagEnabled("can_del_duetwith");
    }
}
