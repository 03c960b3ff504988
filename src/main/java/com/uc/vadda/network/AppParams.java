/*
 * Collects the common request fields as form params and turns them into either a merged map or a
 * query string. addAppParams must run first to fill the maps, because getParams and
 * appendParamsToUrl only read what RequestParams already holds.
 */
package com.uc.vadda.network;

import com.uc.base.util.UrlParamBuilder;
import com.uc.vadda.common.AppConfig;

import java.util.HashMap;
import java.util.Map;

public class AppParams extends RequestParams{
	public AppParams() {
	}

	/**
	 * Each call stamps _tm with the current time in milliseconds, so a reused object keeps the
	 * time of its last call. The uc_lang, appver, country, admin and city values come from
	 * AppConfig.readValue.
	 */
	public RequestParams addAppParams(){
		addFormParam("app", "vmate_app");
		addFormParam("_tm", String.valueOf(System.currentTimeMillis()));
		addFormParam("lang", AppConfig.readValue("uc_lang"));
		addFormParam("set_lang", AppConfig.readValue("uc_lang"));
		addFormParam("ver", AppConfig.readValue("appver"));
		addFormParam("sver", "beta");
		addFormParam("ct_lang", AppConfig.readValue("uc_lang"));
		addFormParam("entry", "app");
		addFormParam("entry1", "");
		addFormParam("entry2", "");
		addFormParam("appname", "vmate_app");
		addFormParam("iflow_login", "0");
		addFormParam("at1", "");
		addFormParam("at2", "");
		addFormParam("at2", "");
		addFormParam("login_status", "0");
		addFormParam("na", AppConfig.readValue("country"));
		addFormParam("prov", AppConfig.readValue("admin"));
		addFormParam("city", AppConfig.readValue("city"));
		addFormParam("isp", "");
		addFormParam("adapter", "vmate");
		return this;
	}
	
	public Map<String, String> getParams(){
		Map<String, String> result = new HashMap<String, String>();
		// URL params go in first, so a form param with the same key overwrites them.
		result.putAll(urlParams);
		result.putAll(formParams);
		return result;
	}
	
	public String appendParamsToUrl(String url){
		url = url + "?" + UrlParamBuilder.buildUcParams();
		String paramString = buildParamString();
		if(paramString != null && paramString.length() > 0){
			if(url.indexOf("?") == -1){
				url = url + "?" + paramString;
			} else {
				url = url + "&" + paramString;
			}
		}
		return url;
	}

}
