/*
 * Serves named requests from web page scripts, mostly by collecting device and app data or opening
 * native screens, and answers each through a ResponseCallback. One method checks the request name
 * against a fixed set of strings, parses the optional JSON argument string where that request
 * needs it, and reports back as the string form of a JsResponse. That response carries 1 for
 * success and 0 for failure. Requests tied to login or sharing answer later, from their own
 * listeners, rather than before the method returns.
 */
package com.uc.vadda.webapi;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import com.uc.jsbridge.ResponseCallback;
import com.uc.vadda.common.AppConfig;
import com.uc.vadda.common.PageRoutes;
import com.uc.vadda.entity.User;
import com.uc.vadda.manager.NavigationUtils;
import com.uc.vadda.manager.ResultCallback;
import com.uc.vadda.manager.ShareManager;
import com.uc.vadda.manager.login.LoginCallback;
import com.uc.vadda.manager.login.LoginManager;
import com.uc.vadda.util.DensityUtil;
import com.uc.vadda.util.DeviceInfo;
import com.uc.vadda.util.DeviceUtils;
import com.uc.vadda.util.NetworkUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 供js调用的api实现
 */
public class JsApiHandler {
	
	/**
	 * An unknown api_name falls through every branch, so the callback is never invoked. The
	 * ugc_back request also gives no response.
	 */
	public void handle(final Context context, String api_name, String jsonStr, final ResponseCallback callback) {
		if("get_client_data".equals(api_name)){
			// data
			JSONObject jsonObj = new JSONObject();
			try {
				// putOpt leaves a key out when its value is null, so the page gets no entry for
				// any config value that was never stored.
				jsonObj.putOpt("clientid", AppConfig.readValue("clientid"));
				jsonObj.putOpt("uid", AppConfig.readValue("uid"));
				jsonObj.putOpt("utdid", AppConfig.readValue("utdid"));
				jsonObj.putOpt("ticket", AppConfig.readValue("ticket"));
				jsonObj.putOpt("appver", AppConfig.readValue("appver"));
				jsonObj.putOpt("appid", AppConfig.readValue("appid"));
				jsonObj.putOpt("brand", Build.BRAND);
				jsonObj.putOpt("model", Build.MODEL);
				jsonObj.putOpt("mac_addr", AppConfig.readValue("mac_address"));
				jsonObj.putOpt("screen_width", DensityUtil.getScreenWidth(context));
				jsonObj.putOpt("screen_height", DensityUtil.getScreenHeight(context));
				jsonObj.putOpt("cpu", DeviceInfo.getCpuInfo());
				jsonObj.putOpt("ram", DeviceInfo.getRamInfo());
				jsonObj.putOpt("network_type", NetworkUtils.getNetworkType(context));
				jsonObj.putOpt("country", AppConfig.readValue("country"));
				jsonObj.putOpt("location", AppConfig.readValue("location"));
				jsonObj.putOpt("ip", NetworkUtils.getIpAddress(true));
				// The SDK level goes in as an integer, not as the release name.
				jsonObj.putOpt("os_ver", Build.VERSION.SDK_INT);
				jsonObj.putOpt("gps_longitude", AppConfig.readValue("lon"));
				jsonObj.putOpt("gps_latitude", AppConfig.readValue("lat"));
				// The gathered fields travel as a JSON string inside the response, so the page
				// must parse them a second time.
				callback.onResponse(new JsResponse(1, jsonObj.toString()).toString());
			} catch (JSONException e) {
				e.printStackTrace();
				callback.onResponse(new JsResponse(0, e.getMessage()).toString());
			}
		}else if("ugc_record".equals(api_name)){
			// A missing or unreadable argument leaves the prefix empty, and the recorder still
			// opens with it.
			String prefix = "";
			if(!TextUtils.isEmpty(jsonStr)){
				try {
					JSONObject jsonObj = new JSONObject(jsonStr);
					prefix = jsonObj.optString("prefix");
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			// Success here depends only on whether the recorder screen could be opened, not on
			// whether anything was recorded.
			boolean success = NavigationUtils.openVideoRecordWithMusic(context, prefix,
                    PageRoutes.PageName.web_view.toString(), null);
			// response 
			callback.onResponse(new JsResponse(success?1:0, "").toString());
		}else if("ugc_share".equals(api_name)){
			if(TextUtils.isEmpty(jsonStr)){
				callback.onResponse(new JsResponse(0, "").toString());
			}else{
				try {
					JSONObject jsonObj = new JSONObject(jsonStr);
					// getString throws when href is missing, so the request ends in the catch
					// below with code 0 and no dialog is shown.
					String shareUrl = jsonObj.getString("href");
					
					// No response is sent when the dialog opens. The page hears back only once
					// ResultCallback fires, and then gets the chosen platform's enum name as data.
					ShareManager shareManager = new ShareManager(context,ShareManager.ShareTarget.webview, "ugc_webview", shareUrl,"",
							new ResultCallback() {
								@Override
								public void onResult(ShareManager.SharePlatform ret) {
									// response 
									callback.onResponse(new JsResponse(1, ret.name()).toString());
								}
					});

					//share information
					shareManager.setFacebookText(jsonObj.optString("fbdescr"));
					shareManager.setTwitterText(jsonObj.optString("twitterdescr"));
					shareManager.setDefaultText(jsonObj.optString("othersdescr"));
					shareManager.showDialog();
				} catch (JSONException e) {
					callback.onResponse(new JsResponse(0, "").toString());
				}
			}
		}else if("check_install".equals(api_name)){
			String packageName = "";
			try {
				// Unlike ugc_share, this branch does not check for an empty argument first. A
				// parse failure is logged and leaves packageName empty, which gives code 0 below.
				JSONObject jsonObj = new JSONObject(jsonStr);
				packageName = jsonObj.optString("package_name");
			} catch (JSONException e) {
				e.printStackTrace();
			}
			if(TextUtils.isEmpty(packageName)){
				callback.onResponse(new JsResponse(0, "").toString());
			}else {
				boolean installed = DeviceUtils.isPackageInstalled(context, packageName);
				callback.onResponse(new JsResponse(installed?1:0, "").toString());
			}
		}else if("ugc_play".equals(api_name)){
			String videoID = "";
			try {
				JSONObject jsonObj = new JSONObject(jsonStr);
				// Works the same way as check_install. A missing video_id, or JSON that cannot be
				// parsed, ends in code 0 and no navigation takes place.
				videoID = jsonObj.optString("video_id");
			} catch (JSONException e) {
				e.printStackTrace();
			}
			if(TextUtils.isEmpty(videoID)){
				callback.onResponse(new JsResponse(0, "").toString());
			}else {
				// Code 1 only means the detail screen was requested with this id, not that the
				// video exists.
				NavigationUtils.openVideoDetailById(videoID, PageRoutes.PageName.web_view.toString());
				callback.onResponse(new JsResponse(1, "").toString());
			}
		}else if("ugc_user".equals(api_name)){
			String userId = "";
			try {
				JSONObject jsonObj = new JSONObject(jsonStr);
				userId = jsonObj.optString("user_id");
			} catch (JSONException e) {
				e.printStackTrace();
			}
			if(TextUtils.isEmpty(userId)){
				callback.onResponse(new JsResponse(0, "").toString());
			}else {
				// The answer is sent right after the profile screen is requested, whatever it then
				// shows.
				NavigationUtils.openUserInfo(context, userId, PageRoutes.PageName.web_view.toString());
                callback.onResponse(new JsResponse(1, "").toString());
            }
		}else if("get_fblogin_status".equals(api_name)){
			if(LoginManager.isLoggedIn()){
			    /*
                "openid": string,
                "nickname":  string
                "avatar":  string
                "email":  string
                */
				String data = "";
				try {
					User user = LoginManager.getCurrentUser();
					JSONObject jobj = new JSONObject();
					jobj.putOpt("openid", user.getUid());
					jobj.putOpt("nickname", user.getNickname());
					jobj.putOpt("avatar", user.getAvatar_url());
					// The email key is always present but empty.
					jobj.putOpt("email", "");
					data = jobj.toString();
				} catch (JSONException e) {
					e.printStackTrace();
				}
				// If building the JSON fails, the page still gets code 1, but with empty data.
				callback.onResponse(new JsResponse(1, data).toString());
			}else
				callback.onResponse(new JsResponse(0, "").toString());
		}else if("ugc_fblogin".equals(api_name)){
			// A user who is already logged in gets code 1 at once, with no new authorization.
			if(LoginManager.isLoggedIn()) {
                callback.onResponse(new JsResponse(1, "").toString());
            }else{
				//fb登录
				Activity activity=(Activity)context;
				// The context must be an Activity for this cast to work. The answer arrives later
				// from whichever of the three listener methods fires.
				LoginManager.startAuthorize(activity, "facebook", "webview", null, new LoginCallback() {
					
					@Override
					public void onSuccess() {
						// response 
						callback.onResponse(new JsResponse(1, "").toString());
					}
					
					@Override
					public void onFailure() {
						// response 
						callback.onResponse(new JsResponse(0, "").toString());
					}
					
					// Cancelling gets the same code 0 as a failure, so the page cannot tell them
					// apart.
					@Override
					public void onCancel() {
						// response
						callback.onResponse(new JsResponse(0, "").toString());
					}
				});
			}
		}else if("ugc_back".equals(api_name)){
			// Closes the hosting screen only when the context is an Activity. Any other context
			// does nothing.
			if(context instanceof Activity){
				((Activity) context).finish();
			}
		}
	}
	
}
