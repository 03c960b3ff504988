/*
 * Drives a feed list. requestList asks the loader for a page, onLoaded receives it, and updateList
 * merges it into items and the adapter and tells FeedListView which state to show. Lifecycle hooks
 * toggle stats and presence tracking, save seen ids and the latest cached response on stop, and
 * detach from the loader and EventBus on destroy. Item clicks route each entry by its type. Scroll
 * deltas become direction callbacks, and analytics events record requests, repeats,
 * recommendations and exposure. The loading flag, the destroyed flag and repeatRetry order these
 * calls.
 */
package com.ucweb.vmate.feed;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ActivityOptionsCompat;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;

import com.uc.base.lifecycle.LifecycleComponent;
import com.uc.base.route.Router;
import com.uc.vadda.api.request.VideoDetailRequest;
import com.uc.vadda.network.RequestTask.ParsedResult;
import com.uc.vadda.network.RequestTask.ResultListener;
import com.uc.vadda.common.Analytics;
import com.uc.vadda.common.AppConfig;
import com.uc.vadda.common.PageRoutes;
import com.uc.vadda.db.dao.FeedCacheManager;
import com.uc.vadda.entity.event.UGCVideoDislikeEvent;
import com.uc.vadda.entity.event.UGCVideoLikeEvent;
import com.uc.vadda.lifecycle.tracker.ActivityPresentTracker;
import com.uc.vadda.manager.NavigationUtils;
import com.uc.vadda.router.api.RouterManager;
import com.uc.vadda.ui.ugc.FeedState;
import com.uc.vadda.ui.ugc.ImagePreloader;
import com.uc.vadda.ui.ugc.UgcFeedAdapter;
import com.uc.vadda.ui.ugc.UgcUtils;
import com.uc.vadda.ui.ugc.UgcVideo;
import com.uc.vadda.ui.ugc.popular.stats.PopularFeedStats;
import com.uc.vadda.ui.ugc.topic.AbstractTopicFragment;
import com.uc.vadda.ui.ugc.topic.TopicLauncher;
import com.uc.vadda.util.NetworkUtils;
import com.uc.vadda.widgets.recyclerview.BaseRecyclerAdapter;
import com.ucweb.vmate.task.IndexedTask;
import com.ucweb.vmate.task.Task;
import com.ucweb.vmate.task.UgcFeedLoader;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class FeedListPresenter extends LifecycleComponent implements UgcFeedLoader.LoadListener {
    /**
     * Created with the no-argument constructor, so it posts to the looper of the thread that
     * builds the presenter; the feed request and every deferred report run there.
     */
    protected Handler handler = new Handler();
    /**
     * Working copy of the feed. updateList pushes it into the adapter with replaceAll, or appends
     * the same page to both, so the two stay in step.
     */
    protected List<UgcVideo> items;
    protected UgcFeedAdapter adapter;
    /**
     * Set to null in onDestroyed; requestList and removeSeenId check for null, so calls after
     * destruction send nothing to the loader.
     */
    private UgcFeedLoader dataManager;
    private Context context;
    /**
     * Last seen-id string written to AppConfig, kept so persistState can skip writing an identical
     * value.
     */
    private String notShowIds;
    private FeedListView feedListView;
    protected boolean scrollingUp;
    private boolean destroyed = false;
    /**
     * Set by requestList and cleared only by a non-indexed onLoaded, so a second requestList call
     * made while a request is pending does nothing.
     */
    protected boolean loading;
    /**
     * Starting exposure ratio passed to UgcUtils.reportExposure. Each non-indexed load replaces it
     * with the task's progress.
     */
    protected double exposureRatio = 0.10000000149011612d;
    /**
     * Holds 0 or 1. Set to 1 when a whole page was filtered out as repeats; removeRepeated then
     * skips filtering once and resets it.
     */
    protected int repeatRetry = 0;
    protected int scrollDistance;
    protected AbstractTopicFragment.ScrollDirectionListener scrollListener;

    public void setScrollListener(AbstractTopicFragment.ScrollDirectionListener scrollListener) {
        this.scrollListener = scrollListener;
    }

    /**
     * The first call after scrollingUp was cleared only arms the tracker and drops dy. Later calls
     * add dy and report once the total passes 20. For example, calls of 10, 15, 10 first arm, then
     * reach totals of 15 and 25, so only the third call reports true. Every call after that
     * reports again.
     */
    public void handleScrollUp(RecyclerView recyclerView, int dy) {
        if (this.scrollingUp) {
            this.scrollDistance += dy;
            if (Math.abs(this.scrollDistance) > 20 && this.scrollListener != null) {
                this.scrollListener.onScrollDirectionChanged(true);
            }
        } else {
            this.scrollingUp = true;
            this.scrollDistance = 0;
        }
    }

    /**
     * Mirror of handleScrollUp. A call while scrollingUp is set only disarms and drops dy.
     * Otherwise dy accumulates and false is reported once the total passes 20.
     */
    public void handleScrollDown(RecyclerView recyclerView, int dy) {
        if (this.scrollingUp) {
            this.scrollingUp = false;
            this.scrollDistance = 0;
            return;
        }
        this.scrollDistance += dy;
        if (Math.abs(this.scrollDistance) > 20 && this.scrollListener != null) {
            this.scrollListener.onScrollDirectionChanged(false);
        }
    }

    /**
     * Sends the direction straight to the listener, without the 20-pixel total the scroll handlers
     * need.
     */
    public void dispatchScrollDirection(boolean scrollUp) {
        if (this.scrollListener != null) {
            this.scrollListener.onScrollDirectionChanged(scrollUp);
        }
    }

    /**
     * Rebuilds the list from the cached feed, keeping only video entries whose id occurs in the
     * seen-id string that persistState wrote. Nothing changes when that string is empty, when the
     * load fails or when no entry matches.
     */
    public void loadNotShownVideos() {
        final String readValue = AppConfig.readValue("feed_not_show_ids");
        if (!TextUtils.isEmpty(readValue)) {
            FeedCacheManager.getInstance().loadFeed(getRefer(), new ResultListener() {
                @Override
                public void onSuccess(ParsedResult parsedResult) {
                    if (parsedResult != null) {
                        if (!TextUtils.isEmpty(readValue)) {
                            List<UgcVideo> videos = ((FeedState) parsedResult.data).getVideos();
                            List<UgcVideo> tempVideos = new ArrayList<>();
                            for (int i = 0; i < videos.size(); i++) {
                                // The test is a substring search in the stored string, so an id
                                // matches if it appears anywhere in it.
                                if ("video".equals(videos.get(i).type) && readValue.contains(videos.get(i).getId())) {
                                    tempVideos.add(videos.get(i));
                                }
                            }
                            if (!tempVideos.isEmpty()) {
                                // Type 10 makes updateList replace the whole list and skip
                                // preloading and analytics.
                                FeedListPresenter.this.updateList(tempVideos, 10);
                            }
                        }
                    }
                }

                @Override
                public void onError(Exception exception) {
                }
            });
        }
    }

    /**
     * Registers with the loader returned by UgcFeedLoader.getInstance() and with EventBus, and
     * sizes the adapter from the view's item width, offset and radius. onDestroyed undoes both
     * registrations.
     */
    public FeedListPresenter(Context context, FeedListView feedListView) {
        this.context = context;
        this.feedListView = feedListView;
        this.dataManager = UgcFeedLoader.getInstance();
        this.dataManager.addObserver(this);
        this.adapter = new UgcFeedAdapter(feedListView.getItemWidth(), feedListView.getItemWidthOffset(), feedListView.getItemRadius());
        this.adapter.setOnItemClickListener(new BaseRecyclerAdapter.OnItemClickListener<UgcVideo>() {
            @Override
            public void onItemClick(View view, UgcVideo ugcVideo, int pos) {
                if (ugcVideo != null) {
                    if ("hashtag".equals(ugcVideo.type)) {
                        TopicLauncher.launchTopic(FeedListPresenter.this.context, ugcVideo, FeedListPresenter.this.getRefer());
                    } else if ("webview".equals(ugcVideo.type)) {
                        NavigationUtils.openWebView(FeedListPresenter.this.context, ugcVideo.getUrl(), ugcVideo.getId(), ugcVideo.getTitle(), true, FeedListPresenter.this.getRefer());
                    } else if ("operation".equals(ugcVideo.type)) {
                        Router.route(FeedListPresenter.this.context, ugcVideo.type, ugcVideo.getId(), FeedListPresenter.this.getRefer());
                    } else {
                        // Only this branch removes the id from the loader's seen ids; the other
                        // types leave them as they are.
                        FeedListPresenter.this.removeSeenId(ugcVideo.getId());
                        // The detail screen scales up from the tapped view's bounds, starting at
                        // its top-left corner.
                        ActivityOptionsCompat options = ActivityOptionsCompat.makeScaleUpAnimation(view, 0, 0, view.getWidth(), view.getHeight());
                        Bundle bundle = new Bundle();
                        bundle.putSerializable("video_data", ugcVideo);
                        bundle.putString("activity_id", "");
                        bundle.putString("refer", FeedListPresenter.this.getRefer());
                        bundle.putBoolean("enter_from_author", false);
                        bundle.putInt("video_img_width", FeedListPresenter.this.feedListView.getItemWidth());
                        bundle.putInt("video_data_positon", pos);
                        RouterManager.getPostcard("/VideoDetail").withBundle(bundle).withDefaults().withOptions(options.toBundle()).navigate();
                    }
                }
            }
        });
        adapter.addFooterView(feedListView.getLoadMoreLayout());
        items = new ArrayList<>();
        // Registering last means the event handlers run only after items exists.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onInit(Bundle bundle) {
        // Resets the flag that onLoaded checks before it touches the view.
        destroyed = false;
    }

    @Override
    public void onStarted() {
        PopularFeedStats.enable();
        ActivityPresentTracker.getInstance().addPresent("FeedListPresenter");
    }

    @Override
    public void onStopped() {
        // Runs before the stats are disabled, so the seen ids and the latest feed response are
        // saved on every stop.
        persistState();
        PopularFeedStats.disable();
        ActivityPresentTracker.getInstance().removePresent("FeedListPresenter");
    }

    @Override
    public void onDestroyed() {
        destroyed = true;
        EventBus.getDefault().unregister(this);
        if (dataManager != null) {
            dataManager.removeObserver(this);
            // Dropping the reference makes requestList and removeSeenId skip the loader from now
            // on.
            dataManager = null;
        }
    }

    @Override
    public void onLoaded(List<UgcVideo> list, Task task) {
        // Indexed tasks are ignored entirely: no field or view changes.
        if (task instanceof IndexedTask) {
            return;
        }
        // The task's progress becomes the ratio that the next delayed exposure report reads.
        this.exposureRatio = task.getProgress();
        // Cleared before updateList, so a repeat retry that updateList starts through loadMore is
        // not blocked by the loading check in requestList.
        this.loading = false;
        // Stored by requestList as a boxed int; the cast unboxes it.
        int requestType = (Integer) task.getExtra("request_type");
        String way = task.getWay();
        if (task.isSuccess()) {
            // A successful result that arrives after destruction is dropped and counted as a
            // failure, and the view is left alone.
            if (destroyed) {
                PopularFeedStats.onRequestFail("fragment destroy");
                return;
            }
            try {
                // Runs before updateList so the page is compared with the list as it stood before
                // this page was added.
                reportRepeatVideos(list);
                updateList(list, requestType);
                autoPlayFirstVideo(requestType, way, list);
                PopularFeedStats.onDataLoaded(way, list);
                return;
            } catch (Exception e) {
                PopularFeedStats.onRequestFail("exception");
                if (items == null || items.isEmpty()) {
                    feedListView.showEmpty();
                } else {
                    feedListView.showContent();
                }
                feedListView.onRequestFinished(requestType, 0);
                return;
            }
        }
        // On failure the view shows an error only when it has nothing to show; an existing list
        // stays visible, and the network error is signalled in both cases.
        if (!destroyed) {
            if (items == null || items.isEmpty()) {
                feedListView.showError();
            } else {
                feedListView.showContent();
            }
            feedListView.onRequestFinished(requestType, 0);
            feedListView.showNetworkError();
        }
        // Logged even after destruction, unlike the view updates above.
        PopularFeedStats.onRequestFail(task.getMessage());
    }

    public void removeSeenId(String id) {
        if (dataManager != null) {
            dataManager.removeSeenId(id);
        }
    }

    /**
     * Does nothing while a request is pending or when the view's handleState rejects the type.
     * reportRequest logs 0 as a first load, 1 as a refresh and 3 as more, and loadMore sends 3.
     */
    public void requestList(final int requestType, final String way) {
        if (!loading && feedListView.handleState(requestType)) {
            loading = true;
            handler.post(new Runnable() {
                @Override
                public void run() {
                    FeedListPresenter.this.reportRequest(requestType, way);
                }
            });
            // A normal first load starts over, so the loader's seen ids are cleared before the new
            // task is sent.
            if (requestType == 0 && "normal".equals(way)) {
                dataManager.clearSeenIds();
            }
            // postAtFrontOfQueue puts the feed request ahead of the reportRequest runnable posted
            // above, so the request starts before its analytics event is logged.
            handler.postAtFrontOfQueue(new Runnable() {
                @Override
                public void run() {
                    PopularFeedStats.onRequestStart(way);
                    Task task = new Task(FeedListPresenter.this.getRefer(), way);
                    task.putExtra("request_type", requestType);
                    // After onDestroyed the loader is null and the task is never sent.
                    if (FeedListPresenter.this.dataManager != null) {
                        FeedListPresenter.this.dataManager.requestFeed(task);
                    }
                }
            });
        }
    }

    /**
     * Types 0, 1 and 3 log request_list_first, request_list_refresh and request_list_more; any
     * other type or an empty way logs nothing. next_page_num is always 1.
     */
    protected void reportRequest(int requestType, String way) {
        if (!TextUtils.isEmpty(way)) {
            String refer = getRefer();
            switch (requestType) {
                case 0:
                    Analytics.getInstance().logEvent("ugc_video", "action", "request_list_first", "uid", UgcUtils.getLocalUid(), "refer", refer, "next_page_num", 1, "way", way);
                    return;
                case 1:
                    Analytics.getInstance().logEvent("ugc_video", "action", "request_list_refresh", "uid", UgcUtils.getLocalUid(), "refer", refer, "next_page_num", 1, "way", way);
                    return;
                case 3:
                    Analytics.getInstance().logEvent("ugc_video", "action", "request_list_more", "uid", UgcUtils.getLocalUid(), "refer", refer, "next_page_num", 1, "way", way);
                    return;
                default:
                    return;
            }
        }
    }

    /**
     * This page name is the refer in every report and also the key under which persistState and
     * loadNotShownVideos use the feed cache.
     */
    public String getRefer() {
        return PageRoutes.PageName.UGCVideoFeed.toString();
    }

    public boolean isLoading() {
        return loading;
    }

    public UgcFeedAdapter getAdapter() {
        return adapter;
    }

    /**
     * Writes the seen ids only when the joined string differs from the last one written. A pending
     * latest response is applied to the feed and then cleared, so it is applied only once.
     */
    private void persistState() {
        // Writing only on change avoids a config write on each stop when the seen ids are
        // unchanged.
        if (notShowIds == null || !notShowIds.equals(dataManager.joinSeenIds())) {
            notShowIds = dataManager.joinSeenIds();
            AppConfig.writeValue("feed_not_show_ids", notShowIds);
        }
        String latestResponse = FeedCacheManager.getInstance().getLatestFeedResponse();
        if (!TextUtils.isEmpty(latestResponse)) {
            FeedCacheManager.getInstance().replaceFeed(PageRoutes.PageName.UGCVideoFeed.toString(), 0, latestResponse);
            FeedCacheManager.getInstance().setLatestFeedResponse("");
        }
    }

    /**
     * Opens one video automatically, only for request type 0, way normal and a non-empty page,
     * while the auto_play flag is still false.
     */
    private void autoPlayFirstVideo(int reqType, String way, List<UgcVideo> items) {
        if (!AppConfig.getBoolean("auto_play", false) && reqType == 0 && "normal".equals(way) && items != null && !items.isEmpty()) {
            // Both flags are set before the search, so even a page with no video uses up the
            // single automatic play.
            AppConfig.putBoolean("auto_play", true);
            AppConfig.putBoolean("auto_play_video", true);
            int i = 0;
            // Skips null and non-video entries; for a page of hashtag, null, video, video it opens
            // index 2 and passes 2 as the position.
            while (i < items.size()) {
                UgcVideo ugcVideo = items.get(i);
                if (ugcVideo == null || !"video".equals(ugcVideo.type)) {
                    i++;
                } else {
                    NavigationUtils.openVideoDetailAt(ugcVideo, getRefer(), false, feedListView.getItemWidth(), i);
                    return;
                }
            }
        }
    }

    /**
     * Logs how many ids of the new page also appear near the end of the current list; nothing is
     * logged when either list is empty.
     */
    private void reportRepeatVideos(List<UgcVideo> list) {
        if (items != null && !items.isEmpty() && list != null && !list.isEmpty()) {
            List<String> pageIds = new ArrayList<>();
            List<String> recentIds = new ArrayList<>();
            int count = 0;
            // Ids of the last (up to 100) loaded videos
            for (int i = this.items.size() - 1; i > 0; i--) {
                recentIds.add(items.get(i).getId());
                if (++count >= 100) {
                    break;
                }
            }
            for (int i = 0; i < list.size(); i++) {
                pageIds.add(list.get(i).getId());
            }
            HashMap<String, Integer> countDuplicates = UgcUtils.countDuplicates(pageIds, recentIds);
            int repeatCount;
            // The count is the sum of the map's values over entries whose key and value are both
            // non-null; an empty map gives 0.
            if (countDuplicates.size() > 0) {
                repeatCount = 0;
                for (Map.Entry<String, Integer> entry : countDuplicates.entrySet()) {
                    Object key = entry.getKey();
                    Object value = entry.getValue();
                    if (key != null && value != null) {
                        repeatCount += Integer.valueOf(value.toString());
                    }
                }
            } else {
                repeatCount = 0;
            }
            // The event is logged even when the count is 0, with an empty repeatids string.
            Analytics.getInstance().logEvent("video_feed_repeat", "repeat", repeatCount, "repeatids", repeatCount > 0 ? countDuplicates.toString() : "");
        }
    }

    /**
     * requestType is the request type. Type 10 replaces everything, with no reports and no recommendation
     * log. Type 1 clears and then appends. Type 0 appends. All other types append after repeats
     * are filtered out. Only types 0 and 1 rebuild the adapter and schedule the feed-show report.
     */
    private void updateList(List<UgcVideo> list, int requestType) {
        boolean showFeed;
        // Used by loadNotShownVideos: the cached entries become the whole list without preloading,
        // exposure or recommendation logs.
        if (requestType == 10) {
            items.clear();
            items.addAll(list);
            adapter.replaceAll(items);
            feedListView.showContent();
            return;
        }
        // Type 1 empties the list first, so a refresh shows only the new page; type 0 keeps
        // existing entries and appends.
        if (requestType == 1 || requestType == 0) {
            if (requestType == 1) {
                items.clear();
            }
            if (list != null) {
                items.addAll(list);
            }
            adapter.replaceAll(items);
            reportExposure();
            showFeed = true;
        } else {
            if (list != null) {
                // removeRepeated trims list in place, so items.addAll, the adapter and the count
                // below see only new entries.
                if (removeRepeated(items, list)) {
                    // A page that is all repeats ends the request with 0 items and asks for one
                    // more page. Because repeatRetry is now 1, that next page is appended
                    // unfiltered, so retries never chain.
                    this.repeatRetry = 1;
                    if (items == null || items.isEmpty()) {
                        feedListView.showEmpty();
                    } else {
                        feedListView.showContent();
                    }
                    feedListView.onRequestFinished(requestType, 0);
                    loadMore("repeat_retry");
                    return;
                }
                items.addAll(list);
                adapter.appendItems(list);
            }
            showFeed = false;
        }
        // Preloading starts from the first visible row, after the adapter already holds the new
        // items.
        if (feedListView.getRecyclerView() != null) {
            preloadVideos(feedListView.getRecyclerView().getFirstVisibleItemPosition());
            preloadImages();
        }
        if (showFeed) {
            // Only first loads and refreshes schedule the feed-show report; appended pages do not.
            this.handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    FeedListPresenter.this.reportFeedShow();
                }
            }, 50L);
        }
        // For an appended page of 10 with 3 repeats removed, the count passed to the view is 7.
        int loadedCount = list != null ? list.size() : 0;
        if (items == null || items.isEmpty()) {
            feedListView.showEmpty();
        } else {
            feedListView.showContent();
        }
        feedListView.onRequestFinished(requestType, loadedCount);
        // Logs the new page's ids joined by commas, skipping null entries and empty ids; every
        // type except 10 reaches this point.
        if (list != null) {
            int size = list.size();
            int lastIndex = size - 1;
            String videoIds = "";
            for (int i = 0; i < size; i++) {
                UgcVideo ugcVideo = list.get(i);
                if (ugcVideo != null) {
                    if (!TextUtils.isEmpty(ugcVideo.getId())) {
                        if (i == lastIndex) {
                            videoIds = videoIds + ugcVideo.getId();
                        } else {
                            videoIds = videoIds + ugcVideo.getId() + ",";
                        }
                    }
                }
            }
            Analytics.getInstance().logEvent("ugc_video", "action", "feed_video_rec", "video_ids", videoIds);
        }
    }

    /**
     * The exposure report runs 200 ms later and reads items and exposureRatio at that moment, not
     * when the runnable was posted.
     */
    public void reportExposure() {
        this.handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                UgcUtils.reportExposure(FeedListPresenter.this.feedListView.getRecyclerView(), FeedListPresenter.this.items, FeedListPresenter.this.exposureRatio, FeedListPresenter.this.getRefer());
            }
        }, 200L);
    }

    // Drops from page the videos already among the last (up to 100) entries of loaded; true when nothing is left
    private boolean removeRepeated(List<UgcVideo> loaded, List<UgcVideo> page) {
        // A retry page passes once without filtering and the flag is reset, so the following page
        // is filtered again.
        if (this.repeatRetry == 1) {
            this.repeatRetry = 0;
            return false;
        } else if (loaded == null || loaded.isEmpty() || page == null || page.isEmpty()) {
            return false;
        } else {
            int i;
            List<Integer> repeatIndexes = new ArrayList<>();
            for (i = 0; i < page.size(); i++) {
                // The scan restarts from the last loaded entry for each page entry.
                int loadedIndex = loaded.size() - 1;
                int compared = 0;
                // Each entry is compared with at most 100 entries from the end of loaded, never
                // with index 0, and only with entries of type video. page entries with empty ids
                // are never treated as repeats.
                while (compared < 100 && loadedIndex > 0) {
                    if (loadedIndex >= 0 && loadedIndex <= loaded.size() - 1 && "video".equals(loaded.get(loadedIndex).type) && !TextUtils.isEmpty(page.get(i).getId()) && page.get(i).getId().equals(loaded.get(loadedIndex).getId())) {
                        repeatIndexes.add(i);
                        break;
                    } else {
                        compared++;
                        loadedIndex--;
                    }
                }
            }
            // repeatIndexes is ascending and each removal shifts later entries left by one, so
            // subtracting i finds them: repeats at 1 and 3 remove index 1, then index 3 - 1 = 2.
            for (i = 0; i < repeatIndexes.size(); i++) {
                int index = repeatIndexes.get(i) - i;
                if (index >= 0 && index < page.size()) {
                    page.remove(index);
                }
            }
            // Partial repeats are removed from page in place. The result is true only when all of
            // page was repeated.
            return page.size() == 0;
        }
    }

    /**
     * Sends a type 3 request only when the loading bar is hidden and the network is available;
     * otherwise the call is dropped.
     */
    public void loadMore(String way) {
        if (feedListView.isLoadingBarHidden()) {
            if (NetworkUtils.isNetworkAvailable()) {
                requestList(3, way);
            }
        }
    }

    /**
     * Skipped while there is no recycler view or no items.
     */
    public void preloadVideos(int position) {
        if (feedListView.getRecyclerView() != null && items != null && !items.isEmpty()) {
            UgcUtils.preloadVideos(position, items, 4);
        }
    }

    /**
     * Starts from the last visible row and passes the visible count and item width to
     * ImagePreloader.
     */
    public void preloadImages() {
        if (feedListView.getRecyclerView() != null && items != null && !items.isEmpty()) {
            ImagePreloader.preload(context, feedListView.getRecyclerView().getLastVisibleItemPosition(), feedListView.getRecyclerView().getVisibleItemCount(), items, feedListView.getItemWidth());
        }
    }

    /**
     * Reports the visible rows as feed_video_show under this page's refer, passing this handler
     * along.
     */
    public void reportFeedShow() {
        UgcUtils.reportVisibleVideos(feedListView.getRecyclerView(), "feed_video_show", "", getRefer(), true, this.handler);
    }

    public void updateWithItems(List<UgcVideo> list) {
        UgcUtils.prependNewItems(items, feedListView.getRecyclerView(), adapter, list, null);
    }

    public void removeVideo(String id) {
        UgcUtils.removeItemById(items, feedListView.getRecyclerView(), adapter, id);
    }

    /**
     * Fetches details for the first entry only, copies the fetched fields onto it and then inserts
     * the whole list. The list is inserted even when the request fails, the result is null or
     * copying throws, in which case the first entry keeps its old fields.
     */
    public void syncVideoDetail(final List<UgcVideo> list) {
        if (list != null && !list.isEmpty()) {
            VideoDetailRequest.create(list.get(0).getId(), new ResultListener() {
                @Override
                public void onSuccess(ParsedResult parsedResult) {
                    if (parsedResult != null) {
                        try {
                            UgcVideo ugcVideo = (UgcVideo) parsedResult.data;
                            if (ugcVideo != null) {
                                list.get(0).setUploaderName(ugcVideo.getUploaderName());
                                list.get(0).setComments(ugcVideo.getComments());
                                list.get(0).setRelatedVideos(ugcVideo.getRelatedVideos());
                                list.get(0).setPopularVideos(ugcVideo.getPopularVideos());
                                list.get(0).setMergeStatus(ugcVideo.getMergeStatus());
                                list.get(0).setMergeVideoId(ugcVideo.getMergeVideoId());
                                list.get(0).setMergeVideoUid(ugcVideo.getMergeVideoUid());
                                list.get(0).setMergeVideoUrl(ugcVideo.getMergeVideoUrl());
                                list.get(0).setMergeStatusMsg(ugcVideo.getMergeStatusMsg());
                                list.get(0).setMediaItem(ugcVideo.getMediaItem());
                            }
                        } catch (Exception e) {
                        }
                    }
                    UgcUtils.insertItems(items, feedListView.getRecyclerView(), adapter, list, null);
                }

                @Override
                public void onError(Exception exception) {
                    UgcUtils.insertItems(items, feedListView.getRecyclerView(), adapter, list, null);
                }
            }).execute();
        }
    }

    /**
     * Copies the like count and flag onto the first entry with the same id and stops there.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onUGCVideoLikeEventMainThread(UGCVideoLikeEvent uGCVideoLikeEvent) {
        try {
            if (items != null && items.size() > 0 && uGCVideoLikeEvent != null && uGCVideoLikeEvent.mUGCVideo != null) {
                int size = items.size();
                for (int i = 0; i < size; i++) {
                    UgcVideo ugcVideo = items.get(i);
                    if (ugcVideo != null && ugcVideo.getId().equals(uGCVideoLikeEvent.mUGCVideo.getId())) {
                        ugcVideo.setLikeNum(uGCVideoLikeEvent.mUGCVideo.getLikeNum());
                        ugcVideo.setLikeFlag(uGCVideoLikeEvent.mUGCVideo.getLikeFlag());
                        int firstVisibleItemPosition = feedListView.getRecyclerView().getFirstVisibleItemPosition();
                        int lastVisibleItemPosition = feedListView.getRecyclerView().getLastVisibleItemPosition();
                        // Redraws only when the entry lies within one row of the visible range:
                        // with rows 4 to 9 visible, entries 3 to 9 redraw. Any exception in this
                        // handler is swallowed.
                        if (i >= firstVisibleItemPosition - 1 && i < lastVisibleItemPosition + 1) {
                            adapter.notifyDataSetChanged();
                        }
                        return;
                    }
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * Removes the disliked video from the list and adapter by its id.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onUGCVideoLikeEventMainThread(UGCVideoDislikeEvent uGCVideoDislikeEvent) {
        removeVideo(uGCVideoDislikeEvent.videoID);
    }
}
