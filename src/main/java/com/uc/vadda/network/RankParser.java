/*
 * Turns a rank-list reply into a ParsedResult holding a RankResult. A status other than the string
 * "1" yields status 0 and no data. Otherwise the "data" field is decrypted by AesCipher and read
 * as a JSON object with a "mine" entry and a "top_list" array.
 */
package com.uc.vadda.network;

import android.text.TextUtils;

import com.uc.vadda.entity.User;
import com.uc.vadda.ui.ugc.rank.RankResult;
import com.uc.vadda.util.AesCipher;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RankParser {

	public static RequestTask.ParsedResult<RankResult> parseRankList(String text)
			throws JSONException {

		RequestTask.ParsedResult<RankResult> result = new RequestTask.ParsedResult<RankResult>();
		JSONObject object = new JSONObject(text);
		// optString gives an empty string for a missing status, which also counts as failure.
		if (!("1".equals(object.optString("status")))) {
			result.status = 0;
			return result;
		}
		result.status = 1;
		result.next = object.optInt("next");
		User mine = null;
		JSONArray jsonArray = null;
		String arrayInfo = object.optString("data");
		if (!TextUtils.isEmpty(arrayInfo)) {
			arrayInfo = AesCipher.decrypt(arrayInfo);
		}
		// If data is missing or decrypts to an empty string, status stays 1 with data left null.
		if(!TextUtils.isEmpty(arrayInfo)){
			List<User> rankList = new ArrayList<User>();
			JSONObject data = new JSONObject(arrayInfo);
			if (null != data) {
				JSONObject infoObject = data.optJSONObject("mine");
				if (null != infoObject) {
					// The caller's own entry gets no uid or follow flag, unlike the entries made
					// by parseUser.
					mine = new User();
					mine.setNickname(infoObject.optString("nickname"));
					mine.setAvatar_url(infoObject.optString("avatar_url"));
					mine.setRank(infoObject.optString("rank_num"));
					mine.setLikes(infoObject.optString("like_num"));
				}

				jsonArray = data.optJSONArray("top_list");
				if (null != jsonArray) {
					int length = jsonArray.length();
					for (int i = 0; i < length; i++) {
						// getJSONObject throws JSONException if an element is not an object, which
						// ends the whole parse.
						User usr = parseUser(jsonArray.getJSONObject(i));
						if (null != usr) {
							rankList.add(usr);
						}
					}
				}
			}
			result.data = new RankResult(mine, rankList);
		}
		return result;
	}
	
	public static User parseUser(JSONObject jsonObject){
		if (null != jsonObject) {
			User usr = new User();
			usr.setNickname(jsonObject.optString("nickname"));
			usr.setAvatar_url(jsonObject.optString("avatar_url"));
			usr.setRank(jsonObject.optString("rank_num"));
			usr.setLikes(jsonObject.optString("like_num"));
			usr.setUid(jsonObject.optString("user_id"));
			usr.setRs(jsonObject.optString("follow_flag"));
			return usr;
		}
		return null;
	}
}
