/*
 * Sends a profile edit as a multipart upload of an avatar file plus text fields, reporting upload
 * progress. The constructor swaps the inherited listener for a handler that parses the reply on a
 * new thread, then on mainHandler saves the returned User through LoginManager before passing the
 * result to the caller's ResultListener. The cancelled flag, cleared by execute before each send,
 * gates every callback.
 */
package com.uc.vadda.api.request;

import com.uc.vadda.entity.User;
import com.uc.vadda.manager.login.LoginManager;
import com.uc.vadda.network.ApiUrls;
import com.uc.vadda.network.HttpException;
import com.uc.vadda.network.HttpManager;
import com.uc.vadda.network.RequestParams;
import com.uc.vadda.network.RequestTask;
import com.uc.vadda.ui.ugc.UgcUtils;

import java.io.File;

import org.json.JSONException;

/**
 * 个人资料修改请求
 *
 */
public class UserProfileUpdateRequest extends RequestTask {

	private HttpManager.ProgressListener progressListener;

	/**
	 * 创建个人资料修改请求
	 */
	public static UserProfileUpdateRequest create(File imageFile, String nickname, String gender, String biography, String birthday,String hometownid, ResultListener listener, HttpManager.ProgressListener progressListener) {
		RequestParams params = RequestParams.createDefault();
		// The avatar part is always labeled image/png, whatever the file's actual format.
		params.setFilePart("avatar", imageFile, "image/png");
		params.addUrlParam("nickname", nickname);
		params.addUrlParam("gender", gender);
		params.addUrlParam("biography", biography);
		params.addUrlParam("birthday", birthday);
		params.addUrlParam("hometownid", hometownid);
		RequestTask.RequestConfig config = new RequestTask.RequestConfig()
				.setUrl(ApiUrls.buildConfiguredUrl(ApiUrls.modifyUserInfoPath))
				.setCacheMode(HttpManager.CacheMode.NO_CACHE_ONLY_NETWORK)
				.setParams(params)
				.setMethod(2)
				.setListener(listener);
		return new UserProfileUpdateRequest(config, progressListener);

	}

	public UserProfileUpdateRequest(RequestConfig config, HttpManager.ProgressListener progressListener) {
		super(config);
		this.progressListener = progressListener;
		// 拦截响应：解析成功后先保存用户信息，再回调
		this.listener = new HttpManager.ResponseHandler() {
			@Override
			public void onError(HttpException e) {
				// Errors reach the caller only while the task is not cancelled and a config with a
				// listener exists; otherwise they are dropped.
				if (!cancelled && UserProfileUpdateRequest.this.config != null && UserProfileUpdateRequest.this.config.getListener() != null) {
					UserProfileUpdateRequest.this.config.getListener().onError(e);
				}
			}

			@Override
			public boolean onData(final String responseData) {
				// Parsing runs on a fresh thread for each response, so onData returns true at
				// once, before the parse result is known.
				new Thread(new Runnable() {
					@Override
					public void run() {
						try {
							final ParsedResult parsed = parse(responseData);
							mainHandler.post(new Runnable() {
								@Override
								public void run() {
									// The user is saved only for status 1 with non-null data, and
									// before onSuccess, so the listener already sees the stored
									// user; other statuses still reach onSuccess.
									if (parsed != null && parsed.status == 1 && parsed.data != null) {
										LoginManager.saveUserAndNotify((User) parsed.data);
									}
									if (!cancelled && UserProfileUpdateRequest.this.config != null && UserProfileUpdateRequest.this.config.getListener() != null) {
										UserProfileUpdateRequest.this.config.getListener().onSuccess(parsed);
									}
								}
							});
						} catch (final Exception e) {
							// A failure in parse, such as a JSONException, is posted back and
							// delivered as onError on the main thread.
							mainHandler.post(new Runnable() {
								@Override
								public void run() {
									if (!cancelled && UserProfileUpdateRequest.this.config != null && UserProfileUpdateRequest.this.config.getListener() != null) {
										UserProfileUpdateRequest.this.config.getListener().onError(e);
									}
								}
							});
						}
					}
				}).start();
				return true;
			}
		};
	}

	@Override
	public RequestTask execute() {
		// Clearing cancelled lets a task that was cancelled deliver callbacks again when executed
		// anew.
		cancelled = false;
		if (config != null) {
			// Always sent as a multipart POST whatever setMethod says; progressListener gets upload
			// progress.
			HttpManager.getInstance().postMultipartAsync(config.url, config.params, listener, progressListener);
		}
		return this;
	}

	@Override
	protected ParsedResult parse(String responseData) throws JSONException {
		return UgcUtils.parseUserLogin(responseData);
	}

}
