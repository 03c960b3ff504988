/*
 * Runs the follow-feed screen. The constructor builds a grid adapter sized from half the screen
 * width and registers this presenter with the shared UgcFeedLoader. Pages are requested through
 * requestFeed or loadMore, and their results come back through onLoaded, which passes them to
 * applyFeedData. applyFeedData keeps feedItems and the adapter in step, then updates the view,
 * preloads videos and logs analytics. The request type travels inside the task as the
 * "request_type" extra, and the requesting flag allows only one request at a time. The destroyed
 * flag makes later results be logged as failures without being drawn.
 */
package com.ucweb.vmate.feed;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;

import com.uc.base.lifecycle.LifecycleComponent;
import com.uc.vadda.R;
import com.uc.vadda.common.Analytics;
import com.uc.vadda.common.PageRoutes;
import com.uc.vadda.db.dao.FeedCacheManager;
import com.uc.vadda.lifecycle.tracker.ActivityPresentTracker;
import com.uc.vadda.manager.NavigationUtils;
import com.uc.vadda.manager.login.LoginManager;
import com.uc.vadda.network.RequestTask.ParsedResult;
import com.uc.vadda.network.RequestTask.ResultListener;
import com.uc.vadda.ui.ugc.FeedState;
import com.uc.vadda.ui.ugc.UgcFollowAdapter;
import com.uc.vadda.ui.ugc.UgcUtils;
import com.uc.vadda.ui.ugc.UgcVideo;
import com.uc.vadda.ui.ugc.follow.stats.FollowFeedStats;
import com.uc.vadda.ui.ugc.topic.AbstractTopicFragment;
import com.uc.vadda.util.DeviceUtils;
import com.uc.vadda.util.NetworkUtils;
import com.uc.vadda.widgets.recyclerview.BaseRecyclerAdapter;
import com.ucweb.vmate.task.IndexedTask;
import com.ucweb.vmate.task.Task;
import com.ucweb.vmate.task.UgcFeedLoader;

import java.util.ArrayList;
import java.util.List;

public class MainFollowPresenter extends LifecycleComponent implements UgcFeedLoader.LoadListener {

    private Context context;
    private MainFollowView view;
    /**
     * Created on the constructing thread. Request start, request tracking, show tracking and
     * exposure reports are all posted here and run on that thread's looper.
     */
    private Handler handler = new Handler();
    private UgcFollowAdapter adapter;
    /**
     * Local copy of what the adapter shows. Preloading and exposure reports read this list, not
     * the adapter.
     */
    private List<UgcVideo> feedItems;
    private boolean destroyed = false;
    /**
     * Set through setRefreshPending. Only the next refresh result (type 1) clears it, and reports
     * exposure once when it does.
     */
    private boolean refreshPending;
    private UgcFeedLoader feedManager;
    /**
     * Starting value only. Every IndexedTask result replaces it with that task's progress, which
     * reportExposure passes on.
     */
    private double exposureRatio = 0.1f;
    /**
     * True from the moment a request is queued until an IndexedTask result arrives in onLoaded.
     * Meanwhile requestFeed and loadMore do nothing.
     */
    private boolean requesting;

    private AbstractTopicFragment.ScrollDirectionListener scrollListener;
    private int scrollOffset;
    private boolean scrollingUp;

    public MainFollowPresenter(Context context, MainFollowView view) {
        this.context = context;
        this.view = view;
        this.feedItems = new ArrayList<>();
        this.feedManager = UgcFeedLoader.getInstance();
        // onDestroyed removes this observer. Until then, the shared loader delivers every task
        // result here.
        this.feedManager.addObserver(this);

        int halfWidth = DeviceUtils.getScreenWidth(context) / 2;
        int widthPadding = DeviceUtils.dipToPx(3f, context);
        int cornerRadius = (int) context.getResources().getDimension(R.dimen.general_radius_3dp);
        adapter = new UgcFollowAdapter(halfWidth,widthPadding,cornerRadius);

        adapter.setOnItemClickListener(new BaseRecyclerAdapter.OnItemClickListener<UgcVideo>() {
            @Override
            public void onItemClick(View v, final UgcVideo data, int position) {
                if (data != null) {
                    // halfWidth is the width passed to the adapter. For example, a 1080 px wide
                    // screen gives 540.
                    NavigationUtils.openVideoDetailAt(data, getRefer(), false, halfWidth, position);
                }
            }
        });

        // The view's load-more layout sits after the items as the adapter footer.
        adapter.addFooterView(this.view.getLoadMoreLayout());
    }

    public UgcFollowAdapter getAdapter() {
        return adapter;
    }

    public void setScrollListener(AbstractTopicFragment.ScrollDirectionListener scrollListener) {
        this.scrollListener = scrollListener;
    }

    /**
     * scrollingUp tracks the current direction: true while scrolling up. The first event
     * after a direction change only flips the flag and resets the offset. Later events accumulate,
     * and the listener fires on every event once the total passes 20. Example: up 15, then 10,
     * then 8 gives 10, then 18; only the third notifies.
     */
    public void onScrollUp(int scrollDistance) {
        if (this.scrollingUp) {
            this.scrollOffset += scrollDistance;
            if (Math.abs(this.scrollOffset) > 20 && this.scrollListener != null) {
                this.scrollListener.onScrollDirectionChanged(true);
            }
        } else {
            this.scrollingUp = true;
            this.scrollOffset = 0;
        }
    }

    /**
     * Mirrors onScrollUp for the downward direction. The absolute value lets either sign count
     * toward the threshold. Example: down 5 flips the direction and resets the offset, then a move
     * of 30 gives 30 and notifies with false.
     */
    public void onScrollDown(int scrollDistance) {
        if (!this.scrollingUp) {
            this.scrollOffset += scrollDistance;
            if (Math.abs(this.scrollOffset) > 20 && this.scrollListener != null) {
                this.scrollListener.onScrollDirectionChanged(false);
            }
        } else {
            this.scrollingUp = false;
            this.scrollOffset = 0;
        }
    }

    /**
     * Notifies at once, skipping the threshold and leaving the direction state unchanged.
     */
    public void dispatchScrollDirection(boolean scrollUp) {
        if (scrollListener != null){
            this.scrollListener.onScrollDirectionChanged(scrollUp);
        }
    }

    @Override
    public void onInit(Bundle executionParams) {

    }

    @Override
    public void onStarted() {
        // The same key string must be used here and in onStopped, so the add and the remove pair
        // up.
        ActivityPresentTracker.getInstance().addPresent("MainFollowPresenter");
    }

    @Override
    public void onStopped() {
        ActivityPresentTracker.getInstance().removePresent("MainFollowPresenter");
    }

    @Override
    public void onDestroyed() {
        this.destroyed = true;

        if (this.feedManager != null) {
            this.feedManager.removeObserver(this);
            this.feedManager = null;
        }
    }

    /**
     * Only IndexedTask results are handled. Results of other task types from the shared loader are
     * ignored and leave requesting unchanged.
     */
    @Override
    public void onLoaded(List<UgcVideo> feeds, Task task) {
        if (task instanceof IndexedTask) {
            exposureRatio = task.getProgress();
            requesting = false;
            // Reads back the type stored in requestFeed: 0 for first load, 1 for refresh, 3 for
            // load more.
            int loadType = (int) task.getExtra("request_type");
            String way = task.getWay();

            // requesting is already cleared above, so the destroyed case does not block later
            // calls.
            if (!this.destroyed) {
                if (task.isSuccess()) {
                    try {
                        // feedManager is nulled only in onDestroyed, after destroyed is set, so it
                        // is non-null on this branch. The page number is looked up by the task's
                        // scene.
                        view.setNextPageNum(feedManager.getScenePage(task.getScene()));
                        applyFeedData(feeds, loadType);
                        FollowFeedStats.onDataLoaded(way, feeds);
                    } catch (Exception ex) {
                        // Any exception while applying the data still takes the view out of its
                        // loading state, based on whatever feedItems already holds.
                        showLoadedState(loadType, 0);
                        FollowFeedStats.onRequestFail("exception");
                    }
                } else {
                    showRequestFailed(loadType, 0);
                    FollowFeedStats.onRequestFail("response null");
                }
            } else {
                FollowFeedStats.onRequestFail("fragment destroy");
            }
        }
    }

    public void requestFeed(final int requestType, final int index, final String way) {
        // Only one request runs at a time; onLoaded clears the flag. The view may also veto
        // the request type.
        if (!requesting) {
            // The view can refuse the request type, and then requesting stays false.
            if (view.handleState(requestType)) {
                requesting = true;

                // Plain post runs after the request start below, so trackRequest reads the page
                // number only after the request has been handed to the loader.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        trackRequest(requestType, way);
                    }
                });

                // Placed at the front of the queue, so the request starts before the tracking
                // runnable and anything else already waiting.
                handler.postAtFrontOfQueue(new Runnable() {
                    @Override
                    public void run() {
                        FollowFeedStats.onRequestStart(way);
                        IndexedTask task = new IndexedTask(getRefer(), way);
                        task.setIndex(index);
                        task.putExtra("request_type", requestType);
                        // feedManager is null once onDestroyed has run before this runnable.
                        if (feedManager != null) {
                            feedManager.requestFeed(task);
                        }
                    }
                });
            }
        }
    }

    public void loadMore(String way) {
        // A load-more (type 3, index 0) starts only when no request is running, the user is logged
        // in, the loading indicator is hidden and a network is available.
        if (!requesting && LoginManager.isLoggedIn() && view.isLoadingHidden() && NetworkUtils.isNetworkAvailable()) {
            requestFeed(3, 0, way);
        }
    }

    // tracker
    protected void trackRequest(int requestType, String way) {
        // An empty or null way logs nothing. Types other than 0, 1 and 3, such as the cache type
        // 10, log nothing either.
        if (!TextUtils.isEmpty(way)) {
            switch (requestType) {
                case 0: // 页面初始加载
                    Analytics.getInstance().logEvent("ugc_video", "action", "request_list_first",
                            "uid", UgcUtils.getLocalUid(), "refer", getRefer(), "next_page_num", getNextPageNum(), "way", way);
                    break;
                case 1: // 页面刷新
                    Analytics.getInstance().logEvent("ugc_video", "action", "request_list_refresh",
                            "uid", UgcUtils.getLocalUid(), "refer", getRefer(), "next_page_num", getNextPageNum(), "way", way);
                    break;
                case 3: // 页面加载更多
                    Analytics.getInstance().logEvent("ugc_video", "action", "request_list_more",
                            "uid", UgcUtils.getLocalUid(), "refer", getRefer(), "next_page_num", getNextPageNum(), "way", way);
                    break;
            }
        }
    }

    public void loadCachedFeed() {
        // Cached data is applied as type 10. On error nothing changes, so the view keeps its
        // current state.
        FeedCacheManager.getInstance().loadFeed(
                getRefer(),
                new ResultListener() {
                    @Override
                    public void onSuccess(ParsedResult result) {
                        if (result != null) {
                            applyFeedData(((FeedState) result.data).getVideos(), 10);
                        }
                    }

                    @Override
                    public void onError(Exception ex) {

                    }
                }
        );
    }

    // data state
    protected void applyFeedData(List<UgcVideo> feeds, int requestType) {
        // Type 10 with a list only replaces the items and shows content. Types 0 and 1 replace the
        // items, with null becoming empty, and schedule show tracking. Other types append a
        // non-null list. Type 10 with null matches none of these: nothing is added, but preloading
        // and showLoadedState(10, 0) still run.
        boolean uploadTrack = false;
        if (requestType == 10 && feeds != null) {
            feedItems.clear();
            feedItems.addAll(feeds);
            adapter.replaceAll(feedItems);
            view.showContent();
        } else {
            if (requestType == 1 || requestType == 0) {
                feedItems.clear();
                if (feeds != null) {
                    feedItems.addAll(feeds);
                }
                adapter.replaceAll(feedItems);
                uploadTrack = true;

                // Exposure is reported only for a refresh, never for a first load, even when
                // refreshPending is set.
                if (requestType == 1 && refreshPending) {
                    refreshPending = false;
                    reportExposure();
                }
            } else if (feeds != null){
                feedItems.addAll(feeds);
                adapter.appendItems(feeds);
            }

            if (view.getRecyclerView() != null) {
                int firstItem = view.getRecyclerView().getFirstVisibleItemPosition();
                preloadVideos(firstItem);
            }

            if (uploadTrack) {
                // trackShow runs 50 ms later and reads the RecyclerView as it is at that moment.
                handler.postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            trackShow();
                                        }
                                    }
                        , 50);
            }
            // Passes the size of this batch, not of the whole list. An append of 8 items to 20
            // passes 8.
            showLoadedState(requestType, feeds != null ? feeds.size() : 0);

            // upload video list
            if (feeds != null) {
                // Builds a comma-joined id list and skips null videos and empty ids. Example: ids
                // a, empty, b give "a,b". An empty batch still logs an empty string.
                int size = feeds.size();
                StringBuilder sb = new StringBuilder();
                int lastIndex = size - 1;
                for (int i = 0; i < size; i++) {
                    UgcVideo video = feeds.get(i);
                    if (video != null) {
                        if (!TextUtils.isEmpty(video.getId())) {
                            if (i == lastIndex) {
                                sb.append(video.getId());
                            } else {
                                sb.append(video.getId()).append(",");
                            }
                        }
                    }
                }

                Analytics.getInstance().logEvent("ugc_video", "action", "follow_video_rec",
                        "video_ids", sb.toString());
            }
        }
    }

    public void setRefreshPending(boolean pending) {
        this.refreshPending = pending;
    }

    public void reportExposure() {
        // Runs 200 ms later, using the latest exposureRatio and the list as it is then.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // feedItems and exposureRatio are read when the runnable runs, not when it is
                // posted.
                UgcUtils.reportExposure(view.getRecyclerView(), feedItems, exposureRatio, getRefer());
            }
        }, 200);
    }
    protected void trackShow() {
        UgcUtils.reportVisibleVideos(view.getRecyclerView(), "follow_video_show", "",
                getRefer(), false, handler);
    }
    
    public String getRefer() {
        // One constant serves as the analytics refer, the cache key and the scene key for page
        // numbers.
        return PageRoutes.PageName.UGCVideoFollow.toString();
    }

    protected void preloadVideos(int firstItem) {
        // Preloading is skipped when there is no list view or no items. The first visible position
        // is the starting point.
        if (view.getRecyclerView() != null && feedItems != null && !feedItems.isEmpty()) {
            UgcUtils.preloadVideos(firstItem, feedItems, 4);
        }
    }

    protected void showRequestFailed(int requestType, int feedSize) {
        if (context != null && feedItems != null) {
            // An empty list keeps the loading view up, with the network error shown over it.
            if (feedItems.isEmpty()) {
                view.showLoading();
            } else {
                view.showContent();
            }
            view.updateLoadingState(requestType, feedSize);
            view.showNetworkError();
        }
    }

    /**
     * Unlike showRequestFailed, an empty list shows the empty view and no network error.
     */
    protected void showLoadedState(int requestType, int feedSize) {
        if (context != null && feedItems != null){
            if (feedItems.isEmpty()) {
                view.showEmpty();
            } else {
                view.showContent();
            }
            view.updateLoadingState(requestType, feedSize);
        }
    }

    public void setNextPage(int nextPage) {
        if (feedManager != null) {
            // Stores the page under the same scene that getNextPageNum reads.
            feedManager.setScenePage(getRefer(), nextPage);
        }
    }

    private int getNextPageNum() {
        if (feedManager != null) {
            return feedManager.getScenePage(getRefer());
        }
        // Falls back to page 1 once the loader reference has been dropped in onDestroyed.
        return 1;
    }

}
