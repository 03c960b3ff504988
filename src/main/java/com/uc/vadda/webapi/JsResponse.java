/*
 * Wraps a 0/1 status and a string payload, and turns them into the JSON text handed back to JS
 * callbacks.
 */
package com.uc.vadda.webapi;

import org.json.JSONException;
import org.json.JSONObject;

public class JsResponse {
	/**
	 * 状态: 0,1
	 */
	int status;
	/**
	 * 传递给js的json字符串
	 */
	String data;

	public JsResponse(int status, String data) {
		this.status = status;
		this.data = data;
	}

	@Override
	public String toString() {
		// Data is stored as a string, so a JSON payload is embedded as escaped text. A null data
		// value is left out by putOpt, giving only {"status":0}.
		JSONObject jsonObj = new JSONObject();
		try {
			jsonObj.putOpt("status", status);
			jsonObj.putOpt("data", data);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return jsonObj.toString();
	}
}
