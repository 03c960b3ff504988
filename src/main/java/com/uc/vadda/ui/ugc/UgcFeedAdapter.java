/*
 * Recycler adapter for the UGC video feed that binds each UgcVideo into a UGCVideoFeedItem and
 * measures how its poster images load. Binding gives the item a shared ImageLoadingListener and
 * records the poster URL it returns. That URL keys the pending-video and start-time maps, which
 * the listener reads to mark videos loaded and to time both total loads and network-only loads.
 * Every 10 samples the adapter logs cache-hit counts and average load times, and the network
 * average also sets NetStateChangeReceiver.connectionLevel. When a bound item goes out of view,
 * recordDrawSpeed adds to draw statistics held in static fields shared by all instances and logs
 * them every 5 videos.
 */
package com.uc.vadda.ui.ugc;

import android.graphics.Bitmap;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.View;
import android.view.ViewGroup;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.uc.network.lib.NetStateChangeReceiver;
import com.uc.network.lib.NetworkType;
import com.uc.vadda.common.Analytics;
import com.uc.vadda.common.BaseApplication;
import com.uc.vadda.ui.ugc.popular.stats.PopularFeedStats;
import com.uc.vadda.util.DeviceUtils;
import com.uc.vadda.util.ImageLoaderManager;
import com.uc.vadda.widgets.item.FlUGCVideoShowLogItem;
import com.uc.vadda.widgets.item.UGCVideoFeedItem;
import com.uc.vadda.widgets.recyclerview.BaseRecyclerAdapter;
import com.ucweb.vmate.task.UgcFeedLoader;

import java.util.HashMap;
import java.util.Map;

public class UgcFeedAdapter extends BaseRecyclerAdapter<UgcVideo> {

    /**
     * These static draw-speed accumulators are shared across every adapter instance, and
     * recordDrawSpeed resets them together after each batch of 5.
     */
    private static int placeholderSize;
    private static int drawCount;
    private static int loadedArea;
    private static int totalArea;
    private static long firstDrawTime;
    private static long totalDrawTime;

    /**
     * Public static defaults in pixels. Each constructor call overwrites them with 26 dp and 80 dp
     * converted for the device.
     */
    public static int smallIconSize = 90;
    public static int largeImageSize = 240;

    private DisplayImageOptions displayOptions;
    private DisplayImageOptions fallbackOptions;
    private int cacheCount;
    private int memoryHitCount;
    private int diskHitCount;

    /**
     * Keyed by image URI. Entries leave on completion, failure or cancel, and the whole map is
     * cleared once it holds more than 500 entries.
     */
    private Map<String, Long> loadStartTimes = new HashMap<>();
    /**
     * Maps a poster URL back to its video so onLoadingComplete can set drawRecord.loaded. Two
     * videos with the same URL share one key, and the later bind wins.
     */
    private Map<String, UgcVideo> pendingItems = new HashMap<>();
    private long loadCostTotal = 0;
    private int loadCostCount = 0;
    /**
     * Holds start times only for images that were not already cached, so these samples measure
     * network fetches.
     */
    private Map<String, Long> networkStartTimes = new HashMap<>();
    private long networkCostTotal = 0;
    private int networkCostCount = 0;

    private int itemWidth;
    private int horizontalPadding;

    public UgcFeedAdapter(int width, int horizontalPadding, int radius) {
        this.itemWidth = width;
        this.horizontalPadding = horizontalPadding;
        this.displayOptions = ImageLoaderManager.buildFadeCornerOptions(0, radius);
        this.fallbackOptions = ImageLoaderManager.buildPlaceholderOptions(0);

        // These statics change for all instances and for any other code that reads them.
        smallIconSize = DeviceUtils.dipToPx(26, BaseApplication.getAppContext());
        largeImageSize = DeviceUtils.dipToPx(80, BaseApplication.getAppContext());
        placeholderSize = DeviceUtils.dipToPx(24, BaseApplication.getAppContext());
        PopularFeedStats.onFeedDisplayed();
    }

    @Override
    protected int getDataItemViewType(int position) {
        // Maps type "hashtag" to 1, "webview" to 2, and anything else, including a null item, to
        // 0.
        UgcVideo data = dataList.get(position);
        int type = 0;
        if (data != null) {
            if ("hashtag".equals(data.type)) {
                type = 1;
            } else if ("webview".equals(data.type)) {
                type = 2;
            }
        }
        return type;
    }

    @Override
    public RecyclerView.ViewHolder onCreateItemView(ViewGroup parent, int viewType) {
        // viewType is ignored, so every row gets a UGCVideoFeedItem whatever its type.
        return new FeedHolder(new UGCVideoFeedItem(parent.getContext()));
    }

    @Override
    public void onBindItemView(RecyclerView.ViewHolder holder, int position) {
        if (dataList != null && (holder instanceof FeedHolder || holder instanceof PlaceholderHolder)) {
            UgcVideo video = dataList.get(position);
            if (video != null) {
                UgcFeedLoader.getInstance().removeSeenId(video.getId());
                // Created only on the first bind, so a rebind after recycling keeps the original
                // start time.
                if (video.drawRecord == null) {
                    video.drawRecord = new UgcVideo.DrawRecord();
                    video.drawRecord.startTime = System.currentTimeMillis();
                }
                // bindItem returns the poster URL it requested. That URL links the listener's
                // callbacks back to this video.
                String posterUrl = ((FeedHolder) holder).item.bindItem(video, itemWidth, horizontalPadding, position, displayOptions, fallbackOptions, imageListener);
                pendingItems.put(posterUrl, video);
                countCachedImage(posterUrl);
                PopularFeedStats.onItemUrlResolved(video.getId(), posterUrl);
            }
        }
    }

    private void trimLoadTimes() {
        // Clearing everything instead of evicting old entries bounds memory, but it also drops
        // timings for loads still in flight.
        if (loadStartTimes.size() > 500) {
            loadStartTimes.clear();
        }
    }

    private void trimNetworkTimes() {
        if (networkStartTimes.size() > 500) {
            networkStartTimes.clear();
        }
    }

    /**
     * Counts each non-empty URL, noting whether it is in the memory cache or, if not, on disk.
     * Every 10th counted URL logs the three counts and resets them, for example total 10 with 6
     * memory and 2 disk hits.
     */
    private void countCachedImage(String url) {
        if (!TextUtils.isEmpty(url)) {
            ++cacheCount;
            if (ImageLoaderManager.isInMemoryCache(url)) {
                memoryHitCount++;
            } else if (ImageLoaderManager.isOnDiskCache(url)) {
                diskHitCount++;
            }

            if (cacheCount > 0 && cacheCount % 10 == 0) {
                Analytics.getInstance().logEvent("ugc_feed_image_cache", "total", cacheCount, "memory", memoryHitCount, "disk", diskHitCount);
                cacheCount = 0;
                memoryHitCount = 0;
                diskHitCount = 0;
            }
        }
    }

    private ImageLoadingListener imageListener = new ImageLoadingListener() {
        @Override
        public void onLoadingStarted(String imageUri, View view) {
            PopularFeedStats.onImageStart(imageUri);
            loadStartTimes.put(imageUri, System.currentTimeMillis());
            if (!ImageLoaderManager.isImageCached(imageUri)) { // 非本地缓存,记录网络开始时间
                networkStartTimes.put(imageUri, System.currentTimeMillis());
            }
        }

        @Override
        public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
            PopularFeedStats.onImageFail(imageUri, failReason);
            // Removes the pending entry and the load start so a failed URL is never marked loaded.
            // Any network start entry is left in place.
            pendingItems.remove(imageUri);
            loadStartTimes.remove(imageUri);
            trimLoadTimes();
            trimNetworkTimes();
        }

        @Override
        public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
            PopularFeedStats.onImageSuccess(imageUri);
            // Only a video whose drawRecord exists is marked loaded and removed from pendingItems.
            UgcVideo video = pendingItems.get(imageUri);
            if (video != null && video.drawRecord != null) {
                video.drawRecord.loaded = true;
                pendingItems.remove(imageUri);
            }
            Long startTime = loadStartTimes.get(imageUri);
            if (startTime != null) {
                loadStartTimes.remove(imageUri);
                trimLoadTimes();
                final long costMillis = System.currentTimeMillis() - startTime;
                // Samples of 0 ms, and samples of 30 s (half of MINUTE_IN_MILLIS) or more, are
                // discarded.
                if (costMillis > 0 && costMillis < DateUtils.MINUTE_IN_MILLIS / 2) {
                    ++loadCostCount;
                    loadCostTotal += costMillis;
                }

                // The count resets as soon as it reaches 10, so here exactly 10 samples are summed
                // and total / 10 is their mean in milliseconds.
                if (loadCostCount != 0 && loadCostCount % 10 == 0) {
                    Analytics.getInstance().logEvent("ugc_feed_imagetime", "time", loadCostTotal / 10);
                    loadCostCount = 0;
                    loadCostTotal = 0;
                }
            }

            Long networkStartTime = networkStartTimes.get(imageUri);
            if (networkStartTime != null) {
                networkStartTimes.remove(imageUri);
                trimNetworkTimes();
                final long networkCostTime = System.currentTimeMillis() - networkStartTime;
                if (networkCostTime > 0 && networkCostTime < DateUtils.MINUTE_IN_MILLIS / 2) {
                    ++networkCostCount;
                    networkCostTotal += networkCostTime;
                }

                if (networkCostCount != 0 && networkCostCount % 10 == 0) {
                    // A mean above 10 s sets level 1 whatever the network type. Otherwise 4G or
                    // Wi-Fi set 3, 3G or 2G set 2, and other types leave the level unchanged. For
                    // example, 12,000 ms over 10 samples on Wi-Fi averages 1,200 ms and sets 3.
                    if (networkCostTotal / 10 > 10 * DateUtils.SECOND_IN_MILLIS) {
                        NetStateChangeReceiver.connectionLevel = 1; // 弱网
                    } else if (NetStateChangeReceiver.currentNetworkType == NetworkType.NETWORK_4G
                            || NetStateChangeReceiver.currentNetworkType == NetworkType.NETWORK_WIFI) {
                        NetStateChangeReceiver.connectionLevel = 3; // 4g,wifi
                    } else if (NetStateChangeReceiver.currentNetworkType == NetworkType.NETWORK_3G
                            || NetStateChangeReceiver.currentNetworkType == NetworkType.NETWORK_2G) {
                        NetStateChangeReceiver.connectionLevel = 2; // 3g,2g
                    }
                    Analytics.getInstance().logEvent("ugc_feed_imagenetworktime", "time", networkCostTotal / 10);
                    networkCostCount = 0;
                    networkCostTotal = 0;
                }
            }
        }

        @Override
        public void onLoadingCancelled(String imageUri, View view) {
            // Drops both timings for the URI but keeps the pendingItems entry, so a later
            // completion for the same URL can still mark the video loaded.
            PopularFeedStats.onImageCancel(imageUri);
            loadStartTimes.remove(imageUri);
            networkStartTimes.remove(imageUri);
            trimNetworkTimes();
        }
    };

    private static class PlaceholderHolder extends RecyclerView.ViewHolder {
        protected PlaceholderHolder() {
            super(null);
        }
    }

    private static class FeedHolder extends RecyclerView.ViewHolder {
        public UGCVideoFeedItem item;

        public FeedHolder(View itemView) {
            super(itemView);
            this.item = (UGCVideoFeedItem) itemView;
            // Only going invisible records a video's draw speed; becoming visible does nothing.
            this.item.setItemVisibilityChangeListener(new FlUGCVideoShowLogItem.VisibilityListener() {
                @Override
                public void onVisibilityChanged(boolean visible) {
                    if (!visible) {
                        if (item.getUGCVideoByLog() != null) {
                            recordDrawSpeed(item.getUGCVideoByLog());
                        }
                    }
                }
            });
        }
    }

    /**
     * Runs at most once per DrawRecord, because recorded is set before the span check; a video
     * skipped for a span over 30 s is therefore never counted later. Each counted video adds a 24
     * dp placeholder square plus its poster area to totalArea, and adds to loadedArea only the
     * parts flagged drawn and loaded. Every 5th video logs loadedArea as a percentage of totalArea
     * with two decimals, plus the time from the batch's first start to this video's end, then
     * resets all accumulators.
     */
    private static void recordDrawSpeed(UgcVideo video) {
        if (!video.drawRecord.recorded) {
            video.drawRecord.recorded = true;
            if (video.drawRecord.endTime - video.drawRecord.startTime > DateUtils.MINUTE_IN_MILLIS / 2) {
                return;
            }

            if (firstDrawTime == 0) {
                firstDrawTime = video.drawRecord.startTime;
            }

            ++drawCount;
            // Poster dimensions come from the video's data, not from the laid-out view. With 0
            // width or height, only the placeholder counts.
            final int posterArea = video.getPosterWidth() * video.getPosterHeight();
            totalArea += placeholderSize * placeholderSize + posterArea;

            if (video.drawRecord.drawn) {
                loadedArea += placeholderSize * placeholderSize;
            }
            if (video.drawRecord.loaded) {
                loadedArea += posterArea;
            }

            if (totalArea > 0 && drawCount % 5 == 0) {
                totalDrawTime = video.drawRecord.endTime - firstDrawTime;
                // For example: placeholder 72 px (5,184 px²), posters 300x400 (120,000 px²), 5
                // videos all drawn and 3 loaded. That gives 385,920 / 625,920 and logs "61.66".
                float percentage = loadedArea * 100.0F / totalArea;
                Analytics.getInstance().logEvent("feed_item_draw_speed", "rate", String.format("%.2f", percentage), "total_time", totalDrawTime);
                firstDrawTime = 0;
                totalDrawTime = 0;
                drawCount = 0;
                loadedArea = 0;
                totalArea = 0;
            }
        }
    }
}
