/*
 * Holds the set of API names that JS may call. The set is filled once in the constructor, and
 * JsBridgeRegistrar both registers it and checks calls against it.
 */
package com.uc.vadda.webapi;

import java.util.HashSet;

/**
 * 可供js调用的api名称白名单
 */
public class JsApiWhitelist {
	/**
	 * Package-private so that JsBridgeRegistrar can iterate it directly. Adding a name here
	 * exposes it to JS even before JsApiHandler has a branch for it.
	 */
	HashSet<String> apiNames = new HashSet<String>();
	
	JsApiWhitelist(){
		registerApis();
	}
	/**
	 * 这里添加注册所有可供js调用的api名称
	 */
	private void registerApis(){
		// APIs:
		apiNames.add("get_api_list");
		// get_api_list is answered by JsBridgeRegistrar itself, while the names from here on are
		// dispatched to JsApiHandler.
		apiNames.add("get_client_data");
		apiNames.add("ugc_record");
		apiNames.add("ugc_share");
		apiNames.add("check_install");
		apiNames.add("ugc_play");
		apiNames.add("ugc_user");
		apiNames.add("get_fblogin_status");
		apiNames.add("ugc_fblogin");
		apiNames.add("ugc_back");
	}
	/**
	 * 是否支持此api
	 * @param api_name
	 * @return
	 */
	public boolean isAllowed(String api_name){
		return apiNames.contains(api_name);
	}
}
