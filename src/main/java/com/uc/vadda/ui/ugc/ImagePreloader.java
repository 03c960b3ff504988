/*
 * Warms the image loader's disk cache with cover images for the videos that follow a given list
 * position, and only on 3G, 4G or Wi-Fi. The preload call picks the covers and skips any URL that
 * is already loading or already in the memory cache. It then starts each remaining load with one
 * shared listener, which drops the URL from the in-flight list whatever the outcome. All state is
 * static and shared by every caller.
 */
package com.uc.vadda.ui.ugc;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.uc.network.lib.NetStateChangeReceiver;
import com.uc.network.lib.NetworkType;
import com.uc.vadda.util.ImageLoaderManager;

import java.util.LinkedList;
import java.util.List;

public class ImagePreloader {

	/**
	 * Guards initOptions so the shared options are built only once.
	 */
	private static boolean initialized;
	private static DisplayImageOptions imageOptions;
	/**
	 * URLs whose load was started and has not yet completed, failed or been cancelled; checked so
	 * the same cover is not requested twice.
	 */
	private static LinkedList<String> preloadList = new LinkedList<>();
    private static int preloadCount;
    /**
     * Highest position preloaded from so far; this class only ever raises it.
     */
    public static int preloadPosition;

    private static void initOptions(Context context) {
        if (!initialized) {
            initialized = true;
            // Disk-only caching: preloaded covers are stored on disk without filling the memory
            // cache.
            imageOptions = new DisplayImageOptions.Builder()
                            .cacheOnDisk(true)
                            .cacheInMemory(false)
                            .build();
        }
    }

	public static void preload(final Context context, final int position, int count, final List<UgcVideo> videoList, int itemWidth) {

	    if (context == null || videoList == null) {
	        return;
	    }

	    // Only forward movement triggers a preload; a call for an earlier position returns at
	    // once.
	    if (preloadPosition > position) {
	        return;
	    }

		boolean available = NetStateChangeReceiver.currentNetworkType == NetworkType.NETWORK_4G
				|| NetStateChangeReceiver.currentNetworkType == NetworkType.NETWORK_3G
				|| NetStateChangeReceiver.currentNetworkType == NetworkType.NETWORK_WIFI;
		if (available) {
			preloadCount = count;
            preloadPosition = position;
            initOptions(context);
            int index = 0;
            // Requests the items after position, at most count of them, and never goes past the
            // last list index. With position 5, count 3 and 20 videos it fetches 6, 7 and 8; with
            // 8 videos it fetches 6 and 7. index grows before the skip checks, so a skipped URL
            // still uses up one of the count slots.
            while (position + index < videoList.size() - 1 && index < preloadCount) {
				index++;
				UgcVideo video = videoList.get(position + index);
                final String url = UgcUtils.buildDefaultCoverUrl(video);
				if (preloadList.contains(url)) {
					continue;
				}
				if (ImageLoaderManager.isInMemoryCache(url)) {
					continue;
				}
                preloadList.add(url);
                ImageLoaderManager.getInstance().loadImage(url, imageOptions, loadingListener);

			}
		}
	}

    /**
     * Once the in-flight list grows past this cap, the whole list is cleared rather than trimmed,
     * so its URLs stop being recognised as loading.
     */
    private final static int MAX_PRELOAD_COUNT = 500;
    private static void trimPreloadedUrls() {
        if (preloadList.size() > MAX_PRELOAD_COUNT) {
            preloadList.clear();
        }
    }

    private static ImageLoadingListener loadingListener = new ImageLoadingListener() {
        @Override
        public void onLoadingStarted(String imageUri, View view) {

        }

        @Override
        public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
            // Every outcome removes the URL, so a failed cover can be requested again by a later
            // preload.
            preloadList.remove(imageUri);
            trimPreloadedUrls();
        }

        @Override
        public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
            preloadList.remove(imageUri);
            trimPreloadedUrls();
        }

        @Override
        public void onLoadingCancelled(String imageUri, View view) {
            preloadList.remove(imageUri);
            trimPreloadedUrls();
        }
    };
}
