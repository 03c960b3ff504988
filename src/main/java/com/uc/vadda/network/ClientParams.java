/*
 * Extends the common fields with client and setting values and signs the form on every getParams
 * call. The signature is an MD5 over the sorted parameter string plus a fixed key. It is rebuilt
 * on each call, so later edits to the params show up in it.
 */
package com.uc.vadda.network;

import com.uc.base.util.UrlParamBuilder;
import com.uc.falcon.FalconManager;
import com.uc.vadda.common.AppConfig;
import com.uc.vadda.util.MD5Utils;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class ClientParams extends AppParams{
	public ClientParams(){
	}

	@Override
	public RequestParams addAppParams() {
		super.addAppParams();
		// A new random uuid is made on each call, so two calls on one object send different
		// values.
		addFormParam("uuid", String.valueOf(UUID.randomUUID()));
		addFormParam("falcon_ver", String.valueOf(FalconManager.getVersionCode()));
		// putAll bypasses addFormParam's checks and overwrites any earlier key of the same name.
		formParams.putAll(UrlParamBuilder.buildParamMap());
		// Values read here overwrite same-named entries from buildParamMap, and a null reading
		// leaves the earlier entry in place.
		putSettingParams("clientid","appver","network_type","appid","country","osver","language","uid","ticket","gid","location","lat","lon");
		return this;
	}

	private void putSettingParams(String... args){
		String value;
		for(String arg : args){
			value = AppConfig.readValue(arg);
			if(value != null){
				addFormParam(arg, value);
			}
		}
	}
	@Override
	public String appendParamsToUrl(String url) {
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

	@Override
	public Map<String, String> getParams() {
		// The old sign must go first, or buildParamString would fold it into the input of the new
		// signature.
		if(formParams.containsKey("sign")){
			formParams.remove("sign");
		}
		String sign = buildSign();
		formParams.put("sign", sign);
		Map<String, String> result = new HashMap<String, String>();
		result.putAll(urlParams);
		result.putAll(formParams);
		return result;
	}
	
	private String buildSign(){
		String key = "YOUR_SIGN_KEY";
		String sb = buildParamString() + "&" + key;
		return MD5Utils.md5(sb);
	}
}
