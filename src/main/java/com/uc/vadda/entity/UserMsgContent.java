/*
 * Turns the text of a user notice from JSON into fields that can only be read; there are no
 * setters, so parseFromJson is the only way values get in.
 */
package com.uc.vadda.entity;

import java.io.Serializable;

import org.json.JSONObject;

/**
 * The text part of a user notice: title, description and subtype.
 */
public class UserMsgContent implements Serializable {

	private static final long serialVersionUID = 1L;
	private int subtype;
	private String title;
	private String desc;

	public int getSubtype() {
		return subtype;
	}

	public String getTitle() {
		return title;
	}

	public String getDesc() {
		return desc;
	}

	/**
	 * Missing keys give 0 for subtype and an empty string for title and desc, as optInt and
	 * optString default; json itself must not be null.
	 */
	public static UserMsgContent parseFromJson(JSONObject json) {
		UserMsgContent content = new UserMsgContent();
		content.subtype = json.optInt("subtype");
		content.title = json.optString("title");
		content.desc = json.optString("desc");
		return content;
	}
}
