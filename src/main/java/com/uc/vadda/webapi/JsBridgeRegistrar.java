/*
 * Connects the JS bridge to the client. It registers itself as the handler for every whitelisted
 * name, rejects names outside the whitelist, answers get_api_list directly and passes every other
 * call to JsApiHandler with the Context it was given.
 */
package com.uc.vadda.webapi;

import android.content.Context;

import com.uc.jsbridge.BridgeWebView;
import com.uc.jsbridge.JsHandler;
import com.uc.jsbridge.ResponseCallback;

import java.util.HashSet;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * js桥命名客户端对外提供的api接口
 *
 * JsBridgeRegistrar
 */
public class JsBridgeRegistrar implements JsHandler {
	private Context context;
	private JsApiWhitelist whitelist;
	private JsApiHandler handler;

	public JsBridgeRegistrar(Context context) {
		this.context = context;
		whitelist = new JsApiWhitelist();
		handler = new JsApiHandler();
	}

	/**
	 * 注册到js对象，这样就可以在js中调用了
	 * 
	 * @param webView
	 *            java与js交互视图
	 */
	public void registerHandlers(BridgeWebView webView) {
		// A null web view is ignored silently, and nothing is registered.
		if(webView == null)
			return;
		
		// Every name shares this single handler instance, so handle must branch on the method
		// name.
		HashSet<String> apiNames=whitelist.apiNames;
		for (String method : apiNames)
			webView.registerHandler(method, this);
	}

	@Override
	public void handle(String method, String jsonStr, ResponseCallback callback) {
		// This is checked on every call, so a name that reached the bridge without being
		// whitelisted is answered with status 0 and "invalid method".
		if (!whitelist.isAllowed(method)) {
			callback.onResponse(new JsResponse(0, "invalid method").toString());
			return;
		}
		if("get_api_list".equals(method)){
			JSONObject jsonObj = new JSONObject();
			try {
				// api_ver is fixed at 1. The names come from a HashSet, so their order in api_list
				// is unspecified and can differ between runs.
				jsonObj.putOpt("api_ver", 1);
				JSONArray api_list = new JSONArray();
				for (String apiname:whitelist.apiNames) {
					api_list.put(apiname);
				}
				jsonObj.putOpt("api_list", api_list);
				callback.onResponse(new JsResponse(1, jsonObj.toString()).toString());
			} catch (JSONException e) {
				e.printStackTrace();
				callback.onResponse(new JsResponse(0, e.getMessage()).toString());
			}
			
		}else{
			// The stored Context is passed on, and ugc_fblogin requires it to be an Activity.
			handler.handle(context, method, jsonStr, callback);
		}
	}
}
