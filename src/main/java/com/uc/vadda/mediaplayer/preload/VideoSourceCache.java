/*
 * Resolves video IDs to playable stream URLs with YoutubeParser and caches each result for five
 * hours, keyed by ID in a concurrent map. An entry is created as pending when a parse starts.
 * storeSource marks it ready, stamps the expiry and invokes the callback stored with it, while a
 * failed parse removes it. requestSource serves ready, unexpired entries from the cache and starts
 * a new parse for absent or expired ones when native play is enabled. It ignores requests whose
 * parse is still pending.
 */
package com.uc.vadda.mediaplayer.preload;

import android.os.SystemClock;
import android.text.TextUtils;

import com.uc.vadda.common.Analytics;
import com.uc.vadda.util.log.Logger;
import com.uc.vadda.mediaplayer.core.PlayNetworkPolicy;
import com.uc.vadda.mediaplayer.core.PlayResults.PlayResult;

import java.util.concurrent.ConcurrentHashMap;

/**
 * 视频播放地址获取和缓存。
 */
public class VideoSourceCache {

	/**
	 * Per-ID record; callback is the one passed by the request that created the entry.
	 */
	private static class CacheEntry {
		public String videoId;
		public String source;
		public Callback2<String> callback;
		// 是否已解析完成。pending时，callback需要下载完再回调。
		public boolean ready = false;
		// 过期时间
		public long expireTime = 0;

		/**
		 * Uses uptime, the same clock used when expireTime is set; the initial 0 reads as expired,
		 * but isValid checks ready first.
		 */
		public boolean isExpired() {
			return SystemClock.uptimeMillis() > expireTime;
		}
	}

	private static final String TAG = VideoSourceCache.class.getSimpleName();
	/**
	 * 5 * 60 * 60 * 1000 = 18,000,000 ms, i.e. five hours.
	 */
	private final long expireMillis = 5 * 60 * 60 * 1000;
	private ConcurrentHashMap<String, CacheEntry> entries = new ConcurrentHashMap<String, CacheEntry>();

	/**
	 * 获取视频真实资源
	 * 
	 * @param videoId
	 * @param callback
	 * @return true 第一次获取资源，否则不是第一次获取资源。
	 */
	public boolean requestSource(String videoId, Callback2 callback) {
		CacheEntry entry = entries.get(videoId);
		if (isValid(entry)) {
			Logger.logObject(TAG, "preload isValid true");
			// A ready entry is replayed through the callback stored on it. With no stored
			// callback, the call falls through and returns false.
			if (entry.callback != null) {
				entry.callback.onResult(entry.source);
				return false;
			}
		} else if (!isPending(entry)
				&& PlayNetworkPolicy.getInstance().isNativePlayEnabled()) {
			Logger.logObject(TAG, "preload executeParseRequest");
			if (entry != null) {
				// Here a non-null entry can only be ready but expired, since pending and valid
				// entries are excluded above.
				entries.remove(videoId); // 清除已过期的entry
			}
			CacheEntry newEntry = new CacheEntry();
			newEntry.videoId = videoId;
			newEntry.callback = callback;
			// Stored before startParse, because parse can report failure synchronously and
			// removeEntry or storeSource must find the entry.
			entries.put(videoId, newEntry);
			startParse(videoId);
			return true;
		}
		return false;
	}

	/**
	 * parse
	 * 
	 * @param videoId
	 */
	public void startParse(final String videoId) {
		Logger.logObject(TAG, "executeParseRequest videoId = " + videoId);
		// Wall-clock start time, captured by both parser callbacks to report how long parsing
		// took.
		long begin = System.currentTimeMillis();
		YoutubeParser parser = new YoutubeParser() {
			@Override
			public void onParseSuccess(String videoId, String source) {
				long time = System.currentTimeMillis() - begin;// 解析需要时间
				Logger.logObject(TAG, "parse success, videoId=" + videoId
						+ ";source=" + source);
				// Stored even when source is null or empty. Such an entry becomes ready and is
				// served from the cache until it expires; only the analytics event differs.
				storeSource(videoId, source);
				if(!TextUtils.isEmpty(source)){
					Analytics.getInstance().logEvent("preload_parse",
							"action","succ",
							"video_id", videoId,
							"used_time",time);
				}else{
					Analytics.getInstance().logEvent("preload_parse",
							"action","fail",
							"video_id", videoId,
							"err_code", PlayResult.RESULT_CANNOT_CATCH_SOURCE.ordinal(),
							"used_time", time);
				}
			}

			@Override
			public void onParseFailed(String videoId, PlayResult result) {
				long time = System.currentTimeMillis() - begin;// 解析需要时间
				Logger.logObject(TAG, "parse source fail, videoId=" + videoId);
				// Removing the entry lets a later requestSource start a fresh parse instead of
				// treating the ID as pending.
				removeEntry(videoId);
				Analytics.getInstance().logEvent("preload_parse",
						"action","fail",
						"video_id", videoId,
						"err_code", result.ordinal(),
						"used_time", time);
			}
		};
		parser.parse(videoId);
		Analytics.getInstance().logEvent("preload_parse",
				"action","begin",
				"video_id", videoId);
	}

	/**
	 * store source
	 * @param videoId
	 * @param source
	 */
	private void storeSource(String videoId, String source) {
		// Results for IDs already dropped by removeEntry or clearAll are discarded here.
		if (TextUtils.isEmpty(videoId) || !entries.containsKey(videoId)) {
			return;
		}
		CacheEntry entry = entries.get(videoId);
		if (entry != null) {
			entry.ready = true;
			entry.source = source;
			entry.expireTime = SystemClock.uptimeMillis() + expireMillis;
			if (entry.callback != null) {
				entry.callback.onResult(source);
			}
		}
	}

	private boolean isValid(CacheEntry entry) {
		return entry != null && entry.ready && !entry.isExpired();
	}

	private boolean isPending(CacheEntry entry) {
		return entry != null && !entry.ready;
	}

	/**
	 * 删除entry(仍在进行的解析回调时entry已不存在，结果不会再被保存)
	 * @param videoId
	 */
	public void removeEntry(String videoId) {
		if (TextUtils.isEmpty(videoId) || !entries.containsKey(videoId)) {
			return;
		}
		entries.remove(videoId);
	}

	/**
	 * 清除所有entry(仍在进行的解析回调时entry已不存在，结果不会再被保存)
	 */
	public void clearAll(){
		entries.clear();
	}

}
