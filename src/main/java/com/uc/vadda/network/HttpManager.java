/*
 * Runs all HTTP traffic through one shared OkHttpClient and a disk cache, and delivers results to
 * a ResponseHandler. The cache-mode methods choose between reading the cache and calling getAsync
 * or postAsync. Network replies pass through handleResponse, which posts onData or onError to the
 * main thread and saves the body when onData returns true. Cache hits reach the handler on the
 * calling thread, and postSync blocks and never touches the cache.
 */
package com.uc.vadda.network;

import android.os.Handler;
import android.os.Looper;

import com.uc.base.async.AsyncTask2;
import com.uc.vadda.common.AppConfig;
import com.uc.vadda.util.log.Logger;
import com.uc.vadda.util.cache.DiskCache;
import com.uc.vadda.util.cache.model.CacheEntry;
import com.uc.vadda.util.StethoUtils;
import com.uc.vadda.util.StringUtils;

import java.io.File;
import java.io.IOException;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.internal.Util;

import okio.BufferedSink;
import okio.Okio;
import okio.Source;

public class HttpManager {

	/**
	 * Created lazily by getInstance; the constructor builds the client, the main-thread Handler
	 * and the cache.
	 */
	private static HttpManager instance = null;
	private static OkHttpClient client = null;
	private Handler mainHandler;
	private DiskCache cache;
	
	private HttpManager(){
		initClient();
	}
	
	public static HttpManager getInstance(){
		if(instance == null){
			synchronized (HttpManager.class) {
				if(instance == null){
					instance = new HttpManager();
				}
			}
		}
		return instance;
	}
	
	private void initClient(){
		mainHandler = new Handler(Looper.getMainLooper());
		OkHttpClient.Builder builder = new OkHttpClient.Builder();
		// Timeouts are 200 s to connect and to read and 300 s to write; a call that exceeds them
		// ends in onFailure.
		builder.connectTimeout(200, TimeUnit.SECONDS);
		builder.readTimeout(200, TimeUnit.SECONDS);
		builder.writeTimeout(300, TimeUnit.SECONDS);
		StethoUtils.addStethoInterceptor(builder);
		client = builder.build();
		initCache();
	}

	private void initCache(){
		File rootPath = new File(AppConfig.readValue("gPathCache"));
		// The DiskCache object exists before this returns, but its load from disk runs on a
		// background AsyncTask2, so reads issued right after start-up can run before loading has
		// finished.
		cache = new DiskCache(rootPath);
		AsyncTask2.fromRunnable(new Runnable() {
			
			@Override
			public void run() {
				cache.load();
			}
		}).execute();
	}
	
	public String readValidCache(String url, RequestParams params, int cacheHours){
		// The cache key is the url plus only the URL params; form params are not part of it, so
		// requests that differ only in form fields share one entry.
		url = params.appendParamsPath(url);
		CacheEntry cacheEntry = cache.get(url);
		if(cacheEntry != null && !StringUtils.isEmpty(cacheEntry.data)){
			// cacheHours is turned into milliseconds as an int: 2 hours gives 7,200,000 ms, and
			// any value above 596 overflows.
			int ms = 3600 * 1000; 
			if(cacheHours <= 0){
				// forever cache, no expire
				return new String(cacheEntry.data);
			} else {
				if(!cacheEntry.isExpired(cacheHours*ms)){
					return new String(cacheEntry.data);
				}
			}
		}
		return null;
	}
	
	public String readCache(String url, RequestParams params, int cacheHours){
		// Unlike readValidCache, an entry is returned with no check that its data is empty; the
		// callers still treat an empty string as a miss.
		url = params.appendParamsPath(url);
		CacheEntry cacheEntry = cache.get(url);
		if(cacheEntry != null){
			int ms = 3600 * 1000; 
			if(cacheHours <= 0){
				// forever cache, no expire
				return new String(cacheEntry.data);
			} else {
				if(!cacheEntry.isExpired(cacheHours*ms)){
					return new String(cacheEntry.data);
				}
			}
		}
		return null;
	}

	public void requestByCacheMode(final String url, final RequestParams params, CacheMode cacheMode, final ResponseHandler handler){
		switch (cacheMode) {
		// Cache only: a hit or the "no cache data" error reaches the handler at once, on this
		// thread.
		case ONLY_CACHE_NO_NETWORK:
			getFromCache(url, params, cacheMode.cacheHours, handler);
			break;
		case CACHE_FIRST_NETWORK_AFTER:
			String cache = readValidCache(url, params, cacheMode.cacheHours);
			// On a hit the handler gets the cached body here and no request is sent; only a miss
			// goes to the network.
			if(!StringUtils.isEmpty(cache)){
				if(handler != null){
					handler.onData(cache);
				}
			} else {
				// The wrapper passes onData's return value through, so the handler still decides
				// whether the reply is cached.
				getAsync(url, params, new ResponseHandler() {
					
					@Override
					public void onError(HttpException e) {
						if(handler != null){
							handler.onError(e);
						}
					}
					
					@Override
					public boolean onData(String data) {
						if(handler != null){
							return handler.onData(data);
						}
						return false;
					}
				});
			}
			break;
		case NETWORK_FIRST_CACHE_AFTER:
			getAsync(url, params, new ResponseHandler() {
				
				@Override
				public void onError(HttpException e) {
					Logger.logTaggedWithThrowable(this, "submitRequest error mode:NETWORK_FIRST_CACHE_AFTER", e);
					// The network error is only logged; the handler then sees the cached data or
					// the "no cache data" error instead.
					getFromCache(url, params, cacheMode.cacheHours, handler);
				}
				
				@Override
				public boolean onData(String data) {
					if(handler != null){
						return handler.onData(data);
					}
					return false;
				}
			});
			break;
		case NO_CACHE_ONLY_NETWORK:
			// Even in this mode handleResponse writes the reply to the cache when the handler's
			// onData returns true.
			getAsync(url, params, handler);
			break;
		}
		
	}

	/**
	 * Same dispatch as requestByCacheMode, but requests go out as form POSTs and entries are read
	 * through readCache, which skips the empty-data check on the entry.
	 */
	public void postByCacheMode(final String url, final RequestParams params, CacheMode cacheMode, final ResponseHandler handler){
		switch (cacheMode) {
		case ONLY_CACHE_NO_NETWORK:
			getFromCacheUnchecked(url, params, cacheMode.cacheHours, handler);
			break;
		case CACHE_FIRST_NETWORK_AFTER:
			String cache = readCache(url, params, cacheMode.cacheHours);
			if(!StringUtils.isEmpty(cache)){
				if(handler != null){
					handler.onData(cache);
				}
			} else {
				postAsync(url, params, new ResponseHandler() {
					
					@Override
					public void onError(HttpException e) {
						if(handler != null){
							handler.onError(e);
						}
					}
					
					@Override
					public boolean onData(String data) {
						if(handler != null){
							return handler.onData(data);
						}
						return false;
					}
				});
			}
			break;
		case NETWORK_FIRST_CACHE_AFTER:
			postAsync(url, params, new ResponseHandler() {
				
				@Override
				public void onError(HttpException e) {
					Logger.logTaggedWithThrowable(this, "submitRequest error mode:NETWORK_FIRST_CACHE_AFTER", e);
					getFromCacheUnchecked(url, params, cacheMode.cacheHours, handler);
				}
				
				@Override
				public boolean onData(String data) {
					if(handler != null){
						return handler.onData(data);
					}
					return false;
				}
			});
			break;
		case NO_CACHE_ONLY_NETWORK:
			postAsync(url, params, handler);
			break;
		}
		
	}

	/**
	 * Reports through the handler synchronously; an expired, missing or empty entry becomes an
	 * HttpException with code 0.
	 */
	public void getFromCache(String url, RequestParams params, int cacheHours, ResponseHandler handler){
		String cache = readValidCache(url, params, cacheHours);
		if(!StringUtils.isEmpty(cache)){
			if(handler != null){
				handler.onData(cache);
			}
		} else {
			if(handler != null){
				handler.onError(new HttpException("no cache data"));
			}
		}
	}

	public void getFromCacheUnchecked(String url, RequestParams params, int cacheHours, ResponseHandler handler){
		String cache = readCache(url, params, cacheHours);
		if(!StringUtils.isEmpty(cache)){
			if(handler != null){
				handler.onData(cache);
			}
		} else {
			if(handler != null){
				handler.onError(new HttpException("no cache data"));
			}
		}
	}

	/**
	 * Blocks the calling thread, so it cannot run on the Android main thread, and the reply is
	 * never cached.
	 */
	public String postSync(String url, RequestParams params) throws HttpException{
		Map<String, String> paramMap = params.getParams();
        FormBody.Builder builder = new FormBody.Builder();
        Set<Map.Entry<String, String>> entrySet = paramMap.entrySet();
        for (Map.Entry<String, String> pair : entrySet) {
            // Each merged param becomes a form field; for ClientParams, getParams also adds a
            // fresh sign.
            builder.add(pair.getKey(), pair.getValue());
        }
        
        Logger.logObject("OKHttp", "submitPostRequest url = " + url);
        final Request request = new Request.Builder().url(url).post(builder.build()).build();
        try {
        	final Response response = client.newCall(request).execute();
            if (!response.isSuccessful()) {
                throw new HttpException(response.code(), response.message());
            }
            return response.body().string();
        } catch (IOException e) {
        	// HttpException is itself an IOException, so the one thrown above lands here and is
        	// rethrown as is with its code; other IO errors are wrapped with code 0.
        	if(e instanceof HttpException){
        		throw (HttpException)e;
        	} else {
        		throw new HttpException(e);
        	}
        }
	}

	public void getAsync(final String url, final RequestParams params, final ResponseHandler handler){
		// Every param goes into the query string, while the log line shows the bare url.
		String paramUrl = params.appendParamsToUrl(url);
        Logger.logObject("OKHttp", "submitRequest url = " + url);
        final Request request = new Request.Builder().url(paramUrl).build();
        // OkHttp runs these callbacks on its own threads; notifyFailure and handleResponse move
        // the handler calls to the main thread.
        client.newCall(request).enqueue(new Callback() {
            @Override public void onFailure(Call call, final IOException e) {
            	notifyFailure(e, handler);
            }

            @Override public void onResponse(Call call, final Response response) {
                handleResponse(response, url, params, handler);
            }
        });
	}

	public void postAsync(final String url, final RequestParams params, final ResponseHandler handler){
		// All params go into the form body and the url is sent unchanged.
		Map<String, String> paramMap = params.getParams();
        FormBody.Builder builder = new FormBody.Builder();
        Set<Map.Entry<String, String>> entrySet = paramMap.entrySet();
        for (Map.Entry<String, String> pair : entrySet) {
            builder.add(pair.getKey(), pair.getValue());
        }
        final Request request = new Request.Builder().url(url).post(builder.build()).build();
        Logger.logObject("OKHttp", "submitPostRequest url = " + url);
        client.newCall(request).enqueue(new Callback() {
            @Override public void onFailure(Call call, final IOException e) {
            	notifyFailure(e, handler);
            }

            @Override public void onResponse(Call call, final Response response) {
                handleResponse(response, url, params, handler);
            }
        });
	}

	public void postMultipartAsync(final String url, final RequestParams params, 
			final ResponseHandler handler, final ProgressListener listener){
		// All params become text parts, followed by the file and stream parts when set; progress
		// goes to listener as bytes are written.
		RequestBody requestBody = buildMultipartBody(params, listener);
        final Request request = new Request.Builder().url(url).post(requestBody).build();
        Logger.logObject("OKHttp", "submitPostRequest url = " + url);
        client.newCall(request).enqueue(new Callback() {
            @Override public void onFailure(Call call, final IOException e) {
            	notifyFailure(e, handler);
            }

            @Override public void onResponse(Call call, final Response response) {
                handleResponse(response, url, params, handler);
            }
        });
	}
	
	private void notifyFailure(IOException e, final ResponseHandler handler) {
		// Transport failures carry code 0, since no status was received.
		final HttpException httpException = new HttpException(e);
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				if (handler != null) {
					handler.onError(httpException);
				}
			}
		});
	}
	
	private void handleResponse(Response response, final String url,
			final RequestParams params, final ResponseHandler handler) {
		if (response.isSuccessful()) {
			try {
				// The body is read on OkHttp's thread, so the main thread only gets the finished
				// string.
				final String result = response.body().string();
				if (handler != null) {
					mainHandler.post(new Runnable() {
						@Override
						public void run() {
							if (handler != null) {
								// onData's return value is the caching switch: true stores the
								// reply under the key that readValidCache and readCache look up.
								boolean cacheFlag = handler.onData(result);
								if (cacheFlag) {
									// cache the response only when the handler accepts it
									String cacheUrl = params.appendParamsPath(url);
									saveToCache(cacheUrl, result);
								}
							}
						}
					});
				}
			} catch (IOException e) {
				// A body that fails to read still reports the status code of the successful reply.
				final HttpException httpException = new HttpException(response.code(), e);
				if (handler != null) {
					mainHandler.post(new Runnable() {
						@Override
						public void run() {
							if (handler != null) {
								handler.onError(httpException);
							}
						}
					});
				}
			}
		} else {
			// Non-2xx replies report the status code and reason phrase, and nothing is cached.
			final HttpException httpException = new HttpException(response.code(), response.message());
			if (handler != null) {
				mainHandler.post(new Runnable() {
					@Override
					public void run() {
						if (handler != null) {
							handler.onError(httpException);
						}
					}
				});
			}
		}
	}

	private MultipartBody buildMultipartBody(RequestParams params,
			final ProgressListener listener) {
		MultipartBody.Builder builder = new MultipartBody.Builder().setType(MultipartBody.FORM);
		// Text parts come from getParams, so for ClientParams they include the sign.
		for (Map.Entry<String, String> pair : params.getParams().entrySet()) {
			builder.addFormDataPart(pair.getKey(), pair.getValue());
		}
		final RequestParams.FilePart filePart = params.getFilePart();
		if (filePart != null) {
			RequestBody fileBody = new RequestBody() {
				@Override
				public MediaType contentType() {
					return MediaType.parse(filePart.mimeType);
				}

				@Override
				public long contentLength() {
					return filePart.file.length();
				}

				@Override
				public void writeTo(BufferedSink sink) throws IOException {
					Source source = null;
					try {
						source = Okio.source(filePart.file);
						long length = contentLength();
						long total = 0L;
						long progress = 8192L;
						// Reads up to 8192 bytes per pass and reports the running total after
						// each; for a 20000-byte file whose reads return full amounts, onProgress
						// sees 8192, 16384 and 20000.
						for (long readCount; (readCount = source.read(sink.buffer(), progress)) != -1;) {
							total = total + readCount;
							// Passes filled buffer segments on to the underlying sink as they
							// complete, so the whole file is not held in memory.
							sink.emitCompleteSegments();
							if (listener != null) {
								listener.onProgress(length, total);
							}
						}
					} finally {
						// The file source is closed even when a read or write throws.
						Util.closeQuietly(source);
					}
				}
			};
			builder.addFormDataPart(filePart.fieldName, filePart.file.getPath(), fileBody);
		}
		final RequestParams.StreamPart streamPart = params.getStreamPart();
		if (streamPart != null) {
			RequestBody fileBody = new RequestBody() {
				@Override
				public MediaType contentType() {
					return MediaType.parse(streamPart.mimeType);
				}

				@Override
				public long contentLength() {
					long length = 0L;
					try {
						// A positive declared length wins. Otherwise the length is unknown (-1), as
						// available() only tells what can be read without blocking.
						length = streamPart.length > 0 ? streamPart.length : -1;
					} catch (Exception e) {
					}
					return length;
				}

				@Override
				public void writeTo(BufferedSink sink) throws IOException {
					Source source = null;
					try {
						source = Okio.source(streamPart.stream);
						long length = contentLength();
						long total = 0L;
						long progress = 8192L;
						// Reads are clamped to what remains of a known length. For length 20000 the
						// reads are 8192, 8192 and then 3616. An unknown length reads to the end.
						if (length > 0 && length < progress) {
							progress = length;
						}
						for (long readCount; (readCount = source.read(sink.buffer(), progress)) != -1
								&& progress > 0;) {
							total = total + readCount;
							sink.emitCompleteSegments();
							if (listener != null) {
								// With an unknown length, onProgress gets -1 as the total.
								listener.onProgress(length, total);
							}
							// Stops at the declared length, so stream bytes beyond it are not
							// sent.
							if (streamPart.length > 0 && total >= streamPart.length) {
								break;
							}
							if (length > 0 && length - total < progress) {
								progress = length - total;
							}
						}
					} finally {
						Util.closeQuietly(source);
					}
				}
			};
			builder.addFormDataPart(streamPart.fieldName, streamPart.fileName, fileBody);
		}
		return builder.build();
	}

	/**
	 * Called only from handleResponse, so every cached reply gets an expireTime of now plus
	 * 300,000 ms.
	 */
	private void saveToCache(final String url, final String data){
		// cache 5 minutes
		saveToCacheWithTtl(url, data, 5 * 60 * 1000L);
	}
	
	/**
	 * expireTime and updatedTime are both set to now plus ttl; the body is stored as bytes in the
	 * platform default charset and read back with new String by the cache readers.
	 */
	private void saveToCacheWithTtl(final String url, final String data, final long ttl){
		CacheEntry cacheEntry = new CacheEntry();
		cacheEntry.size = data.length();
		cacheEntry.createdTime = System.currentTimeMillis();
		cacheEntry.expireTime = System.currentTimeMillis() + ttl;
		cacheEntry.updatedTime = System.currentTimeMillis() + ttl;
		cacheEntry.data = data.toString().getBytes();
		cache.put(url, cacheEntry);
	}
	
	/**
	 * onData's return value tells handleResponse whether to cache the reply; onError gets every
	 * failure, including cache misses from the cache-only paths.
	 */
	public interface ResponseHandler{
		public boolean onData(String data);
		public void onError(HttpException e);
	}

	/** The ResponseHandler that the login requests name. */
	public interface BaseResponseHandler extends ResponseHandler {
	}

	/**
	 * A progress listener is a full ResponseHandler, but the multipart body only calls onProgress,
	 * with the declared length and the bytes written so far.
	 */
	public interface ProgressListener extends ResponseHandler {
		void onProgress(long length, long progress);
	}

	/**
	 * Enum constants are single shared objects, so setCacheHours changes cacheHours for every
	 * later use of that constant anywhere in the app.
	 */
	public enum CacheMode{
		NO_CACHE_ONLY_NETWORK,//只用网络，不读缓存
		ONLY_CACHE_NO_NETWORK,//只用缓存，不用网络
		CACHE_FIRST_NETWORK_AFTER,//先用缓存，后用网络（更新缓存） 
		NETWORK_FIRST_CACHE_AFTER,//先用网络，后用缓存（网络连不上时） 
		;
		
		public int cacheHours = 0;//默认为，永不过期
		public CacheMode setCacheHours(int cacheHours) {
			this.cacheHours = cacheHours;
			return this;
		}
	}
	
}
