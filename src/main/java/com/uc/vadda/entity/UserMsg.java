/*
 * Builds a user message from server JSON by reading the header fields into the Msg base, then two
 * lists of users, a feed video and a content block. parseFromJson is the only entry point. Every
 * sub-part is optional. A part whose key is absent stays null on the entity rather than becoming
 * empty.
 */
package com.uc.vadda.entity;

import com.uc.vadda.ui.ugc.UgcUtils;
import com.uc.vadda.ui.ugc.UgcVideo;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 用户消息
 */
public class UserMsg extends Msg implements Serializable {

	private static final long serialVersionUID = 5969886641393958215L;
	private List<User> listUser;
	private List<User> listRefUser;
	private UgcVideo item;
	private UserMsgContent content;
	
	public List<User> getListUser() {
		return listUser;
	}
	public void setListUser(List<User> listUser) {
		this.listUser = listUser;
	}

	public UgcVideo getItem() {
		return item;
	}
	public void setItem(UgcVideo item) {
		this.item = item;
	}
	
	public List<User> getListRefUser() {
		return listRefUser;
	}
	public void setListRefUser(List<User> listRefUser) {
		this.listRefUser = listRefUser;
	}
	
	public UserMsgContent getContent() {
		return content;
	}
	public void setContent(UserMsgContent content) {
		this.content = content;
	}
	
	/**
	 * Returns null only for a null argument. Otherwise it always returns an entity, even when
	 * every nested part is missing or fails to parse.
	 */
	public static UserMsg parseFromJson(JSONObject jsonObj){
		if(jsonObj == null) return null;
		UserMsg entity = new UserMsg();
		entity.setMtype(jsonObj.optInt("mtype"));
		entity.setSeq(jsonObj.optString("seq"));
		entity.setCtime(jsonObj.optString("ctime"));
		// When "user" is present, the list is always set, possibly empty. Entries for which
		// User.parseFromJson returns null are dropped, so three array entries with one unparsable
		// entry give a list of two.
		JSONArray arrUserJson = jsonObj.optJSONArray("user");
		if (arrUserJson != null) {
			User userTmp = null;
			List<User> listUserTmp = new ArrayList<User>();
			for(int i = 0; i < arrUserJson.length(); i ++) {
				userTmp = User.parseFromJson(arrUserJson.optJSONObject(i));
				if(userTmp != null) {
					listUserTmp.add(userTmp);
				}
			}
			entity.setListUser(listUserTmp);
		}
		
		// Same rule as the "user" list, kept as a separate list of referenced users.
		JSONArray arrRefUserJson = jsonObj.optJSONArray("refuser");
		if (arrRefUserJson != null) {
			User refUserTmp = null;
			List<User> listRefUserTmp = new ArrayList<User>();
			for(int i = 0; i < arrRefUserJson.length(); i ++) {
				refUserTmp = User.parseFromJson(arrRefUserJson.optJSONObject(i));
				if(refUserTmp != null) {
					listRefUserTmp.add(refUserTmp);
				}
			}
			entity.setListRefUser(listRefUserTmp);
		}
		
		JSONObject itemJson = jsonObj.optJSONObject("item");
        // A failure while parsing the item is printed and swallowed, leaving item null while the
        // rest of the message still loads.
        if (itemJson != null) {
        	try {
        		UgcVideo ugcVideo = UgcUtils.parseFeedItem("", itemJson);
        		entity.setItem(ugcVideo);
        	} catch (Exception e) {
				e.printStackTrace();
			}
        }
		
        JSONObject contentJson = jsonObj.optJSONObject("content");
        // Content parsing is guarded the same way, so a bad content block leaves content null
        // instead of failing the whole message.
        if(contentJson != null) {
        	try {
        		UserMsgContent content = UserMsgContent.parseFromJson(contentJson);
        		entity.setContent(content);
        	} catch (Exception e) {
				e.printStackTrace();
			}
        }
		return entity;
	}
	
}
