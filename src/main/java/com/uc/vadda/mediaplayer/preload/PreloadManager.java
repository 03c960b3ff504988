/*
 * Starts and cancels stream preloads through the MediaPreload API, and keeps the URLs it has
 * submitted in an oldest-first queue. The constructor registers a statistics listener that adds
 * the network type to each upload and forwards it to analytics. It then applies any configured
 * preload options. preload rejects empty, duplicate and network-disallowed URLs, evicts the oldest
 * queued entries when over the limit, and registers the rest. clear cancels every queued URL and
 * empties the queue.
 */
package com.uc.vadda.mediaplayer.preload;

import android.text.TextUtils;

import com.UCMobile.Apollo.MediaPreload;
import com.uc.vadda.common.AppConfig;
import com.uc.vadda.common.Analytics;
import com.uc.vadda.util.log.Logger;
import com.uc.vadda.mediaplayer.core.PlayNetworkPolicy;
import com.uc.vadda.mediaplayer.network.NetworkUtil;

import java.util.HashMap;
import java.util.LinkedList;

/**
 * 视频预加载
 * 
 */
public class PreloadManager {

	private static final String TAG = PreloadManager.class.getSimpleName();

	/**
	 * URLs handed to MediaPreload, in submission order; the head is the oldest and is the first
	 * one evicted.
	 */
	private LinkedList<String> pendingUrls = new LinkedList<String>();

	private EvictionStrategy evictionStrategy = new OldestFirstEviction();

	public PreloadManager() {
		MediaPreload.SetStatisticUploadListener(new MediaPreload.IStatisticUploadListener() {

			@Override
			public boolean onUpload(HashMap<String, String> map) {
				Logger.logObject(TAG, "preload video:" + map.toString());
				// The network type is added to the library's statistics map before it is
				// forwarded, so every uploaded event carries it.
				map.put("net_type", NetworkUtil.getNetworkTypeName());
				Analytics.getInstance().logEventMap("player_apollo_upload_stat",
						map);
				return false;
			}
		});

		// A non-empty config value is passed through as a preload option; absent or empty config
		// leaves the option unset.
		String json = AppConfig.readValue("apollo_preload");
		if (!TextUtils.isEmpty(json)) {
			MediaPreload.SetOption("apollo_str", json);
		}
	}

	/**
	 * start preload
	 * 
	 * @param videoUri
	 * @return true: preload success
	 */
	public boolean preload(String videoUri) {
		if (!isValidUrl(videoUri)) {
			return false;
		}

		if (pendingUrls.contains(videoUri)) {
			return false;
		}

		if (!isNetworkAllowed()) {
			return false;
		}

		int maxPreloadCount = maxPreloadCount();
		// With a limit of 4, eviction removes size minus 4 entries. At 4 pending nothing is
		// removed; at 5 the oldest one is cancelled. So up to 5 URLs can be pending after the add
		// below.
		if (pendingUrls.size() >= maxPreloadCount) {
			evictionStrategy.evict(pendingUrls,
					pendingUrls.size() - maxPreloadCount);
		}

		Logger.logObject(TAG, "preload video:" + videoUri);
		MediaPreload.Add(videoUri, videoUri, null, new MediaPreload.IPreloadListener() {
			@Override
			public void onInfo(String uri, int status, int err) {
			}
		});

		// Recorded after Add so that eviction and clear can later cancel it by the same URI.
		pendingUrls.add(videoUri);

		return true;
	}

	/**
	 * clear cahce
	 */
	public void clear() {
		if (pendingUrls != null) {
			for (String url : pendingUrls) {
				cancelPreload(url);
			}
			// The list is emptied only after the loop, because removing entries while iterating it
			// would throw ConcurrentModificationException.
			pendingUrls.clear();
		}
	}

	private boolean isNetworkAllowed() {
		return PlayNetworkPolicy.getInstance().isApolloNetworkAllowed();
	}

	private boolean isValidUrl(String videoUri) {
		return !TextUtils.isEmpty(videoUri);
	}

	private int maxPreloadCount() {
		return 4;
	}

	private static void cancelPreload(String videoUri) {
		if (!TextUtils.isEmpty(videoUri)) {
			MediaPreload.Remove(videoUri);
		}
	}

	private static abstract class EvictionStrategy {
		abstract void evict(LinkedList<String> queue, int removeCount);
	}

	private static class OldestFirstEviction extends EvictionStrategy {
		@Override
		void evict(LinkedList<String> queue, int removeCount) {
			if (queue == null) {
				return;
			}
			// removeCount is capped at the queue length so removeFirst never runs on an empty
			// list.
			removeCount = removeCount > queue.size() ? queue.size() : removeCount;
			for (int i = 0; i < removeCount; i++) {
				// Each removed URL is also cancelled in MediaPreload, so the library's preload set
				// and this queue stay in step.
				cancelPreload(queue.removeFirst());
			}
		}

	}
}
