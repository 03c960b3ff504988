/*
 * Wraps one request. execute hands the config to HttpManager with a listener that parses each
 * reply on a new thread and reports the ParsedResult or the error to config.listener on the main
 * thread. setCancelled suppresses those reports, and the flag is checked again after parsing
 * because it may change in the meantime.
 */
package com.uc.vadda.network;

import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;

public abstract class RequestTask {
	/**
	 * 解析网络或缓存返回的内容
	 */
	protected abstract ParsedResult parse(String content) throws JSONException;
	
	protected Handler mainHandler;
	
	protected RequestConfig config;
	protected boolean cancelled;
	
	protected HttpManager.ResponseHandler listener = new HttpManager.ResponseHandler() {

		@Override
		public boolean onData(final String ret) {
			// Returns true before parsing has started, so HttpManager caches the raw reply whether
			// parse later succeeds or the task is cancelled.
			if(!cancelled){
				new Thread(new Runnable() {

					@Override
					public void run() {
						try {
							final ParsedResult result = parse(ret);
							mainHandler.post(new Runnable() {
								@Override
								public void run() {
									if(!cancelled && config != null && config.listener != null){
										// The result carries config.cacheHours, while the cache
										// lifetime used when reading comes from the CacheMode's
										// own cacheHours.
										result.cacheHours = config.cacheHours;
										config.listener.onSuccess(result);
									}
								}
							});
						} catch (final Exception e) {
							mainHandler.post(new Runnable() {
								@Override
								public void run() {
									if(!cancelled && config != null && config.listener != null){
										config.listener.onError(e);
									}
								}
							});
						}
					}
				}).start();
			}
			return true;
		}

		@Override
		public void onError(HttpException e) {
			if(!cancelled){
				if(config != null && config.listener != null){
					config.listener.onError(e);
				}
			}
		}
		
	};
	
	public RequestTask(RequestConfig config){
		mainHandler = new Handler(Looper.getMainLooper());
		this.config = config;
	}

	public RequestTask execute(){
		cancelled = false;
		// config.cacheMode must be set, because switching on a null enum throws
		// NullPointerException.
		if(config != null){
			if(config.method == 2){
				HttpManager.getInstance().postByCacheMode(config.url, config.params, config.cacheMode, listener);
			} else {
				HttpManager.getInstance().requestByCacheMode(config.url, config.params, config.cacheMode, listener);
			}
		}

		return this;
	}
	
	public void setCancelled(boolean cancelled) {
		this.cancelled = cancelled;
	}
	
	public static class RequestConfig{
		public HttpManager.CacheMode cacheMode;
		// 2 发送 POST 请求，其它值发送 GET 请求
		protected int method = 1;
		public String url = null;
		public int cacheHours = 0;
		public RequestParams params;
		public ResultListener listener;
		
		public RequestConfig setUrl(String url) {
			this.url = url;
			return this;
		}
		public RequestConfig setMethod(int method) {
			this.method = method;
			return this;
		}
		public RequestConfig setCacheHours(int cacheHours) {
			this.cacheHours = cacheHours;
			return this;
		}
		public RequestConfig setParams(RequestParams params) {
			this.params = params;
			return this;		
		}
		
		public ResultListener getListener() {
			return listener;
		}
		public RequestConfig setCacheMode(HttpManager.CacheMode cacheMode) {
			this.cacheMode = cacheMode;
			return this;	
		}
		public RequestConfig setListener(ResultListener listener) {
			this.listener = listener;
			return this;
		}
	}
	
	public static interface ResultListener{
		public void onSuccess(ParsedResult result);
		public void onError(Exception e);
	}
	
	/**
	 * RankParser uses status 1 for an accepted reply and 0 for a rejected one.
	 */
	public static class ParsedResult<T>{
		// 解析正确返回状态
		public int status;
		public T data;
		public String extra;
		public String message;
		public int next;
		public int cacheHours;
	}

}
