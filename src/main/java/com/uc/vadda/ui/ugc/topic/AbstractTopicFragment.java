/*
 * Base for a two-column staggered video list inside a topic page. onActivityCreated builds the
 * status view, grid, footer spinner and pull-to-refresh, then starts the first load through the
 * abstract loadVideos. Subclasses run each request with a load type (0 first load or retry, 1 pull
 * refresh, 3 load more): they call handleLoadMoreState before the request and onVideosLoaded or
 * onLoadFailed after it. nextPage, loading and videoList are state shared by these steps; nextPage
 * 0 means no further page, and loading blocks overlapping requests. When scrolling stops,
 * shown-video and exposure reports and preloading run, and vertical scrolls become direction
 * events for an outside listener.
 */
package com.uc.vadda.ui.ugc.topic;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.uc.base.route.Router;
import com.uc.vadda.R;
import com.uc.vadda.common.Analytics;
import com.uc.vadda.entity.event.UGCVideoLikeEvent;
import com.uc.vadda.manager.NavigationUtils;
import com.uc.vadda.ui.ugc.BaseUgcFragment;
import com.uc.vadda.ui.ugc.UgcUtils;
import com.uc.vadda.ui.ugc.UgcVideo;
import com.uc.vadda.util.DeviceUtils;
import com.uc.vadda.util.NetworkUtils;
import com.uc.vadda.widgets.PullRefreshLayout;
import com.uc.vadda.widgets.ScrollHelper;
import com.uc.vadda.widgets.item.UgcVideoItemCallback;
import com.uc.vadda.widgets.recyclerview.BaseRecyclerAdapter;
import com.uc.vadda.widgets.recyclerview.RecyclerViewWithHeaderAndFooter;
import com.uc.vadda.widgets.recyclerview.SafeStaggeredGridLayoutManager;
import com.uc.vadda.widgets.recyclerview.decoration.UniformSpacingDecoration;
import com.uc.vadda.widgets.statelayout.MultipleStatusView;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public abstract class AbstractTopicFragment extends BaseUgcFragment implements ScrollHelper.ScrollableProvider {
    /**
     * Set in onActivityCreated and null before then; onLoadSucceeded and onLoadFailed do nothing
     * while it is null.
     */
    protected Activity activity;
    /**
     * Read from the "ugc_topic_id" argument; stays null when the fragment has no arguments.
     */
    protected String topicId;
    protected String topicRefer;

    protected View rootView;
    protected PullRefreshLayout refreshLayout;
    protected RecyclerViewWithHeaderAndFooter recyclerView;
    protected RecyclerView.LayoutManager layoutManager;
    protected TopicListAdapter videoAdapter;

    protected MultipleStatusView statusView;
    /**
     * Footer added to the adapter; loadingView is the spinner inside it, and tryLoadMore treats a
     * VISIBLE spinner as a load-more already running.
     */
    protected View loadingMoreView;
    protected View loadingView;

    /**
     * Mirrors the adapter's items: replaced on load types 0 and 1 and appended on other types, so
     * index i here is item i in the adapter.
     */
    protected List<UgcVideo> videoList;
    /**
     * Page number sent with the next request. Types 0 and 1 reset it to 1, subclasses overwrite it
     * from each response, and 0 stops further load-more.
     */
    protected int nextPage = 1;
    protected boolean pendingRefresh;
    /**
     * True while a request is in flight; retry taps, pull refresh and tryLoadMore all check it and
     * do nothing while it is set.
     */
    protected boolean loading;
    protected LayoutInflater layoutInflater;
    /**
     * Created at field initialisation, so it is bound to the looper of the thread that constructs
     * the fragment. It carries every delayed or posted task in this class.
     */
    protected Handler handler4 = new Handler();
    /** Share of an item that must be on screen to count as shown; 0 takes UgcUtils' floor. */
    protected double threshold;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Kept so onActivityCreated can inflate the load-more footer with the same inflater.
        layoutInflater = inflater;
        rootView = layoutInflater.inflate(R.layout.ugc_video_topic_fragment, container, false);
        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        Bundle arguments = getArguments();
        if (arguments != null) {
            topicId = arguments.getString("ugc_topic_id");
            topicRefer = arguments.getString("ugc_topic_refer");
        }

        activity = getActivity();
        videoList = new ArrayList<>();

        statusView = rootView.findViewById(R.id.state_layout);
        // The empty and error callbacks wire retry taps that reload as type 0, which shows the
        // loading state and restarts from page 1.
        statusView.setOnMultipleStatusListener(new MultipleStatusView.StatusListener() {
            @Override
            public void onEmptyView(View empty) {
                TextView tvMessage = empty.findViewById(R.id.tv_message);
                tvMessage.setText(R.string.ugc_author_video_empty);

                empty.findViewById(R.id.img_empty).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (loading) {
                            return;
                        }
                        loadVideos(0, "retry");
                    }
                });
                empty.findViewById(R.id.tv_message).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (loading) {
                            return;
                        }
                        loadVideos(0, "retry");
                    }
                });
            }

            @Override
            public void onErrorView(View error) {
                error.findViewById(R.id.tv_retry).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (loading) {
                            return;
                        }
                        loadVideos(0, "retry");
                    }
                });
            }

            @Override
            public void onContentView(View content) {
                refreshLayout = rootView.findViewById(R.id.pullRefreshLayout);
                recyclerView = rootView.findViewById(R.id.rv_ugc_videos);
            }
        });
        // refreshLayout and recyclerView are assigned only in onContentView, so the content state
        // must be shown before the lines below use them; the content state is the one left
        // showing.
        statusView.showEmpty();
        statusView.showError();
        statusView.showContent();

        // Inflated without a parent; it gets its place in the list through addFooterView further
        // down.
        loadingMoreView = layoutInflater.inflate(R.layout.loading_more_lottie, null);
        loadingView = loadingMoreView.findViewById(R.id.loading_view);
        final int spanCount = 2;
        layoutManager = new SafeStaggeredGridLayoutManager(spanCount, 1);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.addItemDecoration(new UniformSpacingDecoration(2, DeviceUtils.dipToPx(1.0F, activity)));
        RecyclerView.ItemAnimator itemAnimator = new android.support.v7.widget.DefaultItemAnimator();
        itemAnimator.setAddDuration(300L);
        recyclerView.setItemAnimator(itemAnimator);
        recyclerView.setHasFixedSize(true);

        // Each column is half the screen width, e.g. 1080 px / 2 = 540 px; the same width goes to
        // the adapter and to the detail page on click.
        final int itemWidth = DeviceUtils.getScreenWidth(activity) / spanCount;
        int spacing = DeviceUtils.dipToPx(3.0F, activity);
        final int cornerRadius = (int) getResources().getDimension(R.dimen.general_radius_3dp);
        videoAdapter = new TopicListAdapter(itemWidth, spacing, cornerRadius);
        
        videoAdapter.setOnItemClickListener(new BaseRecyclerAdapter.OnItemClickListener<UgcVideo>() {
            @Override
            public void onItemClick(View itemView, UgcVideo ugcVideo, int position) {
                // Picks the target by item type: "webview" opens a web page using the id for both
                // id arguments, "operation" routes by type and id, and any other type opens the
                // video detail at this position.
                if (ugcVideo != null) {
                    if ("webview".equals(ugcVideo.type)) {
                        NavigationUtils.openWebView(activity, ugcVideo.getId(), ugcVideo.getId(), ugcVideo.getTitle(), true, getPageTitle());
                    } else if ("operation".equals(ugcVideo.type)) {
                        Router.route(activity, ugcVideo.type, ugcVideo.getId(), getPageTitle());
                    } else {
                        NavigationUtils.openVideoDetailAt(ugcVideo, getPageTitle(), false, itemWidth, position);
                    }
                }
            }
        });

        videoAdapter.addFooterView(loadingMoreView);
        recyclerView.setAdapter(videoAdapter);

        recyclerView.setOnScrollCallback(new RecyclerViewWithHeaderAndFooter.OnScrollCallback() {
            @Override
            public void onScrollStateChanged(RecyclerView view, int newState) {
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    reportShownVideos();
                    reportExposure();
                    // Captured now so the preload, which runs 10 ms later, uses the position where
                    // scrolling stopped.
                    final int firstVisibleItemPosition = recyclerView.getFirstVisibleItemPosition();
                    handler4.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            preloadVideos(firstVisibleItemPosition);
                        }
                    }, 10);
                }
            }

            @Override
            public void onScrolled(RecyclerView view, int dx, int dy) {

            }

            @Override
            public void onReachBottom() {
                tryLoadMore("scroll_to_bottom");
            }

            @Override
            public void onItemCountChanged() {

            }

            @Override
            public void onScrolledUp(RecyclerView view, int dy) {
                // Counts distance only while the direction stays the same. The first event after a
                // reversal just flips the flag and zeroes the offset. Once the total passes 20 px,
                // every further event notifies the listener; e.g. ups of 8, 8, 8 give 8, 16, 24,
                // and the third one fires.
                if (scrolledUp) {
                    scrollOffset += dy;
                    if (Math.abs(scrollOffset) > 20) {
                        if (scrollListener != null) {
                            scrollListener.onScrollDirectionChanged(true);
                        }
                    }
                } else {
                    scrolledUp = true;
                    scrollOffset = 0;
                }

            }

            @Override
            public void onReachTop() {

            }

            @Override
            public void onScrolledDown(RecyclerView view, int dy) {
                if (!scrolledUp) {
                    scrollOffset += dy;
                    if (Math.abs(scrollOffset) > 20) {
                        if (scrollListener != null) {
                            scrollListener.onScrollDirectionChanged(false);
                        }
                    }
                } else {
                    scrolledUp = false;
                    scrollOffset = 0;
                }
            }
        });

        // A pull while a request is running only stops the spinner; otherwise it reloads as type 1
        // from page 1.
        refreshLayout.setRunnable(new Runnable() {
            @Override
            public void run() {
                if (loading) {
                    refreshLayout.stopRefreshing();
                    return;
                }
                loadVideos(1, "pull");
            }
        });

        loadVideos(0, "normal");
    }

    protected abstract void loadVideos(int type, String way);

    /**
     * Returns false only for load-more (type 3) when nextPage is 0, and hides the footer in that
     * case. Types 0 and 1 reset nextPage to 1, type 0 also shows the loading state, and any other
     * type leaves nextPage unchanged.
     */
    protected boolean handleLoadMoreState(int type) {
        int nextState = nextPage;
        switch (type) {
            case 0:
                if (statusView != null) {
                    statusView.showLoading();
                }
                // reset next page state
                nextState = 1;
                break;
            case 3:
                if (nextPage == 0) {
                    if (loadingView != null) {
                        loadingView.setVisibility(View.GONE);
                    }
                    if (loadingMoreView != null) {
                        loadingMoreView.setVisibility(View.GONE);
                    }
                    return false;
                }

                if (loadingView != null) {
                    loadingView.setVisibility(View.VISIBLE);
                }
                if (loadingMoreView != null) {
                    loadingMoreView.setVisibility(View.VISIBLE);
                }
                break;
            case 1:
                // reset next page state
                nextState = 1;
                break;
        }
        nextPage = nextState;
        return true;
    }

    /**
     * Types 0 and 1 stop the pull spinner, type 3 only continues, and any other type returns at
     * once. The footer then hides 100 ms later when no page remains; otherwise it stays visible
     * with an INVISIBLE spinner, which lets tryLoadMore start again.
     */
    protected void finishLoading(int type, int size) {
        boolean handled = false;
        switch (type) {
            case 0:
                if (refreshLayout != null) {
                    refreshLayout.stopRefreshing();
                }
                handled = true;
                break;
            case 1:
                if (refreshLayout != null) {
                    refreshLayout.stopRefreshing();
                }
                handled = true;
                break;
            case 3:
                handled = true;
                break;

        }
        if (!handled) {
            return;
        }
        if (nextPage == 0) {
            if (loadingView != null) {
                loadingView.setVisibility(View.INVISIBLE);
            }

            handler4.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (loadingView != null) {
                        loadingView.setVisibility(View.GONE);
                    }
                    if (loadingMoreView != null) {
                        loadingMoreView.setVisibility(View.GONE);
                    }
                }
            }, 100);

        } else {
            if (loadingView != null) {
                loadingView.setVisibility(View.INVISIBLE);
            }
            if (loadingMoreView != null) {
                loadingMoreView.setVisibility(View.VISIBLE);
            }
        }
    }
    
    /**
     * The state page depends on the whole list, not on this batch: an empty page that follows
     * earlier pages still shows content.
     */
    protected void onLoadSucceeded(int type, int size) {
        if (activity == null || videoList == null || statusView == null) {
            return;
        }
        if (videoList.isEmpty()) {
            statusView.showEmpty();
        } else {
            statusView.showContent();
        }
        finishLoading(type, size);
    }

    /**
     * The error page appears only when nothing has been loaded yet; with items already listed,
     * they stay on screen and a network-error toast is shown instead.
     */
    protected void onLoadFailed(int type, int size) {
        if (activity == null || videoList == null || statusView == null) {
            return;
        }
        if (videoList.isEmpty()) {
            statusView.showError();
        } else {
            statusView.showContent();
        }
        finishLoading(type, size);
        Toast.makeText(getContext(), R.string.g_network_error, Toast.LENGTH_SHORT).show();
    }

    public interface ScrollDirectionListener {
        public void onScrollDirectionChanged(boolean scrollUp);
    }

    /**
     * Direction-tracking state for the scroll callback: the last direction and the distance
     * scrolled in it.
     */
    private ScrollDirectionListener scrollListener;
    private int scrollOffset;
    private boolean scrolledUp;

    /**
     * Types 0 and 1 replace the list (a null batch clears it), and other types append a non-null
     * batch. Either way exposure is reported, preload runs from the first visible position, and
     * onLoadSucceeded updates the status view and footer.
     */
    protected void onVideosLoaded(List<UgcVideo> datas, int loadType) {
        boolean newData = loadType == 1 || loadType == 0;

        if (!newData) {
            if (datas != null) {
                videoList.addAll(datas);
                videoAdapter.appendItems(datas);
                reportExposure();
            }
        } else {
            videoList.clear();
            if (datas != null) {
                videoList.addAll(datas);
            }

            videoAdapter.replaceAll(videoList);
            reportExposure();
        }

        if (recyclerView != null) {
            preloadVideos(recyclerView.getFirstVisibleItemPosition());
        }

        // Only fresh lists schedule a shown-video report here, 50 ms later; appended pages are
        // reported when scrolling next stops.
        if (newData) {
            handler4.postDelayed(new Runnable() {
                @Override
                public void run() {
                    reportShownVideos();
                }
            }, 50);
        }

        onLoadSucceeded(loadType, datas == null ? 0 : datas.size());

        // Joins the batch's ids with commas and skips null videos and empty ids; e.g. ids a, b, c
        // give "a,b,c".
        if (datas != null) {
            String videoIds = "";
            int size = datas.size();
            for (int i = 0; i < size; i++) {
                UgcVideo video = datas.get(i);
                if (video != null) {
                    if (TextUtils.isEmpty(video.getId())) {
                        continue;
                    }

                    if (i == (size - 1)) {
                        videoIds = videoIds + video.getId();
                    } else {
                        videoIds = videoIds + video.getId() + ",";
                    }
                }
            }

            reportVideoIds(videoIds);
        }
    }
    
    protected abstract void reportVideoIds(String videoIds);

    /**
     * Logs nothing when way is empty or the type is not 0, 1 or 3; next_page_num is whatever
     * nextPage holds when this runs.
     */
    protected void reportListRequest(int type, String way) {
        if (TextUtils.isEmpty(way)) {
            return;
        }
        switch (type) {
            case 0:
                Analytics.getInstance().logEvent("ugc_video",
                        "action", "request_list_first",
                        "uid", UgcUtils.getLocalUid(),
                        "refer", topicRefer,
                        "next_page_num", nextPage,
                        "way", way
                );
                break;
            case 1:
                Analytics.getInstance().logEvent("ugc_video",
                        "action", "request_list_refresh",
                        "uid", UgcUtils.getLocalUid(),
                        "refer", topicRefer,
                        "next_page_num", nextPage,
                        "way", way
                );
                break;
            case 3:
                Analytics.getInstance().logEvent("ugc_video",
                        "action", "request_list_more",
                        "uid", UgcUtils.getLocalUid(),
                        "refer", topicRefer,
                        "next_page_num", nextPage,
                        "way", way
                );
                break;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        applyPendingRefresh();
    }

    /**
     * On resume, refills the adapter from videoList if a refresh was flagged while the fragment
     * was in the background, then clears the flag.
     */
    protected void applyPendingRefresh() {
        if (pendingRefresh && videoAdapter != null) {
            videoAdapter.replaceAll(videoList);
            pendingRefresh = false;
        }
    }

    /**
     * Skips the load when a request is running, when the footer spinner is missing or VISIBLE, or
     * when no network is available; otherwise loads the next page as type 3.
     */
    protected void tryLoadMore(String way) {
        boolean inLoading = loadingView == null || loadingView.getVisibility() == View.VISIBLE;
        if (loading || inLoading) {
            return;
        }
        boolean hasNetwork = NetworkUtils.isNetworkAvailable();
        if (!hasNetwork) {
            return;
        }

        loadVideos(3, way);
    }

    /**
     * Delegates to UgcUtils with the current list; does nothing before the list view exists or
     * while the list is empty.
     */
    protected void preloadVideos(int firstVisibleItemPosition) {
        if (recyclerView == null || videoList == null || videoList.isEmpty()) {
            return;
        }
        UgcUtils.preloadVideos(firstVisibleItemPosition, videoList, 4);
    }

    protected abstract void reportVideoShow(String videoIds, String abTags, String zipp);

    /**
     * Walks only the attached child views, so only items currently laid out are reported. Each
     * item view not yet flagged is reported once; the three comma-joined strings keep the same
     * order, so entry n of each belongs to the same video.
     */
    protected void reportShownVideos() {
        if (recyclerView == null || recyclerView.getChildCount() <= 0) {
            return;
        }
        try {
            final StringBuffer videoIds = new StringBuffer();
            final StringBuffer zipp = new StringBuffer();
            final StringBuffer abTags = new StringBuffer();
            boolean hasChild = false;

            int count = recyclerView.getChildCount();
            boolean isFirst = true;
            for (int i = 0; i < count; i++) {
                View child = recyclerView.getChildAt(i);
                if (child == null) {
                    continue;
                }
                if (child instanceof UgcVideoItemCallback) {
                    UgcVideoItemCallback callback = (UgcVideoItemCallback) child;
                    if (callback.isItemShown()) {
                        continue;
                    }
                    // The flag is set before the log-video check, so a child with no log video is
                    // marked shown and never reported.
                    callback.setShowFlag(true);
                    UgcVideo videoLog = callback.getUGCVideoByLog();
                    if (videoLog == null) {
                        continue;
                    }
                    if (isFirst) {
                        isFirst = false;
                        videoIds.append(callback.getVideoId());
                        zipp.append(videoLog.extraB);
                        abTags.append(videoLog.extraA);
                    } else {
                        videoIds.append(",");
                        videoIds.append(callback.getVideoId());
                        zipp.append(",");
                        zipp.append(videoLog.extraB);
                        abTags.append(",");
                        abTags.append(videoLog.extraA);
                    }
                    hasChild = true;
                }
            }
            if (!hasChild) {
                return;
            }
            // Posted so reportVideoShow runs after this pass ends, on the handler's thread.
            handler4.post(new Runnable() {
                @Override
                public void run() {
                    reportVideoShow(videoIds.toString(), abTags.toString(), zipp.toString());
                }
            });

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        try {
            // Clears the Fragment field mChildFragmentManager on this instance after
            // super.onDetach(). If no such field exists, the exception is printed and ignored.
            Field childFragmentManager = Fragment.class.getDeclaredField("mChildFragmentManager");
            childFragmentManager.setAccessible(true);
            childFragmentManager.set(this, null);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onUGCVideoLikeEventMainThread(UGCVideoLikeEvent event) {
        try {
            if (videoList == null || videoList.size() <= 0
                    || event == null || event.mUGCVideo == null) {
                return;
            }
            int size = videoList.size();
            for (int i = 0; i < size; i++) {
                UgcVideo ugcVideo = videoList.get(i);
                if (ugcVideo != null && ugcVideo.getId().equals(event.mUGCVideo.getId())) {
                    ugcVideo.setLikeNum(event.mUGCVideo.getLikeNum());
                    ugcVideo.setLikeFlag(event.mUGCVideo.getLikeFlag());
                    int start = recyclerView.getFirstVisibleItemPosition();
                    int end = recyclerView.getLastVisibleItemPosition();
                    if (i >= start - 1 && i < end + 1) {
                        videoAdapter.notifyDataSetChanged();
                    }
                    break;
                }
            }
        } catch (Exception e) {

        }
    }

    @Override
    public View getScrollableView() {
        return recyclerView;
    }

    @Override
    public void setTopicListener(ScrollDirectionListener listener) {
        scrollListener = listener;
    }
}
