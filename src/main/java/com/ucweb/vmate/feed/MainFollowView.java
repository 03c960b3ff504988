/*
 * Shows the follow tab's video feed as a two-column grid inside a status layout that switches
 * between content, empty and error views, and sends loading, paging, scrolling and refresh work to
 * a MainFollowPresenter. onFinishInflate runs initView, which needs the status layout's content
 * view before it configures the list, pull-to-refresh and scroll callbacks, then registers for
 * EventBus. The pageNum field is shared by handleState, updateLoadingState and setNextPageNum,
 * with 0 hiding the load-more footer. Like, follow and login events update items or request the
 * feed again, and onDetachedFromWindow unregisters the view and destroys the presenter.
 */
package com.ucweb.vmate.feed;

import android.content.Context;
import android.os.Handler;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Toast;

import com.uc.vadda.R;
import com.uc.vadda.common.Analytics;
import com.uc.vadda.common.BaseApplication;
import com.uc.vadda.common.PageRoutes;
import com.uc.vadda.entity.event.UGCFollowEvent;
import com.uc.vadda.entity.event.UGCVideoLikeEvent;
import com.uc.vadda.entity.event.UserEvent;
import com.uc.vadda.language.widget.Button;
import com.uc.vadda.language.widget.TextView;
import com.uc.vadda.manager.login.LoginManager;
import com.uc.vadda.ui.ugc.UgcVideo;
import com.uc.vadda.ui.ugc.follow.stats.FollowFeedStats;
import com.uc.vadda.util.DeviceUtils;
import com.uc.vadda.util.NetworkUtils;
import com.uc.vadda.widgets.PullRefreshLayout;
import com.uc.vadda.widgets.recyclerview.RecyclerViewWithHeaderAndFooter;
import com.uc.vadda.widgets.recyclerview.SafeStaggeredGridLayoutManager;
import com.uc.vadda.widgets.recyclerview.decoration.UniformSpacingDecoration;
import com.uc.vadda.widgets.statelayout.MultipleStatusView;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class MainFollowView extends MultipleStatusView implements MainPageLayout.TabItem2, FeedActions {

    /**
     * Next page to load; handleState resets it to 1 for request types 0 and 1, and 0 makes the
     * footer logic treat the feed as having no further pages.
     */
    protected int pageNum = 1;
    /**
     * Set to true only by unregisterEventBus when the view detaches.
     */
    protected boolean destroyed;
    protected boolean refreshing;
    protected List<UgcVideo> items;
    protected Context context;
    protected LayoutInflater inflater;
    protected RecyclerViewWithHeaderAndFooter recyclerView;
    protected PullRefreshLayout refreshLayout;
    protected View loadingView;//加载的loading图标
    protected View loadMoreView;//loading view容器
    protected View emptyView;
    /**
     * Created with the view, so delayed tasks run on the looper of the thread that constructs it.
     */
    protected Handler handler = new Handler();
    protected RecyclerView.LayoutManager layoutManager;
    protected MultipleStatusView statusLayout;
    /**
     * Cleared on the first onPageShown even when logged out, so later login changes go through
     * onUserEventMainThread instead.
     */
    private boolean firstLoad = true;
    /**
     * True between onPageShown and onPageHidden; onVisibilityChanged checks it so a hidden tab
     * does not start the presenter.
     */
    private boolean visible;
    private MainFollowPresenter presenter;
    private FollowCallback callback;
    /**
     * Set when a follow event arrives while the callback asks for the refresh to be deferred, and
     * cleared when one is handled at once.
     */
    private boolean followRefreshPending;
    /**
     * Posted by the scroll callback when the list goes idle and removed when scrolling resumes.
     */
    private Runnable idleScrollUpTask = new Runnable() {
        @Override
        public void run() {
            presenter.dispatchScrollDirection(true);
        }
    };

    public MainFollowView(Context context) {
        super(context);
    }

    public MainFollowView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MainFollowView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        initView();
    }

    public MainFollowView setCallback(FollowCallback callback) {
        this.callback = callback;
        return this;
    }

    /**
     * Must run before any other method that reads the views, because recyclerView and
     * refreshLayout are assigned only in onContentView and emptyView only in onEmptyView.
     */
    public void initView() {
        context = getContext();
        items = new ArrayList<>();
        inflater = LayoutInflater.from(getContext());
        loadMoreView = inflater.inflate(R.layout.loading_more_lottie, null);
        loadingView = loadMoreView.findViewById(R.id.loading_view);
        presenter = new MainFollowPresenter(getContext(), this);

        statusLayout = (MultipleStatusView) findViewById(R.id.state_layout);
        statusLayout.setOnMultipleStatusListener(new MultipleStatusView.StatusListener() {
            @Override
            public void onEmptyView(View emptyView) {
                MainFollowView.this.emptyView = emptyView;
                setEmptyStatus(emptyView);
                // The empty view's button has two roles: when logged in it hands the retry to the
                // callback, and when logged out it starts a Facebook login from the top activity
                // and logs the popup.
                emptyView.findViewById(R.id.tv_retry).setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (LoginManager.isLoggedIn()) {
                            if (callback != null) callback.onRetry();
                        } else if (BaseApplication.getInstance().getTopActivity() != null) {
                            LoginManager.authorizeWithPlatform(BaseApplication.getInstance().getTopActivity(), "facebook", "video_follow", null);
                            Analytics.getInstance().logEvent("user_popup", "from", "video_follow", "type", "facebook");
                        }
                    }
                });
            }

            @Override
            public void onErrorView(View errorView) {
                errorView.findViewById(R.id.tv_retry).setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Ignored while a refresh is in progress or when logged out; otherwise it
                        // reloads from the first page with request type 0, which also hides the
                        // empty view.
                        if (!refreshing && LoginManager.isLoggedIn()) presenter.requestFeed(0, 0, "retry");
                    }
                });
            }

            @Override
            public void onContentView(View contentView) {
                refreshLayout = (PullRefreshLayout) findViewById(R.id.pullRefreshLayout);
                recyclerView = (RecyclerViewWithHeaderAndFooter) findViewById(R.id.rv_ugc_videos);
            }
        });

        // showContent comes first so onContentView assigns refreshLayout and recyclerView, which
        // the setup below dereferences; showEmpty then leaves the empty state showing until a
        // request changes it.
        statusLayout.showContent();
        statusLayout.showEmpty();

        layoutManager = new SafeStaggeredGridLayoutManager(2, LinearLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(layoutManager);
        // 1 dp of spacing, converted to pixels for this device, between the two columns and
        // between items.
        recyclerView.addItemDecoration(new UniformSpacingDecoration(2, DeviceUtils.dipToPx(1.0F, context)));
        RecyclerView.ItemAnimator animator = new DefaultItemAnimator();
        animator.setAddDuration(300L);
        recyclerView.setItemAnimator(animator);
        recyclerView.setHasFixedSize(true);
        recyclerView.setAdapter(presenter.getAdapter());

        recyclerView.setOnScrollCallback(new RecyclerViewWithHeaderAndFooter.OnScrollCallback() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int state) {
                if (state == RecyclerView.SCROLL_STATE_IDLE) {
                    presenter.trackShow();
                    presenter.reportExposure();
                    // The first visible position is captured now so the preload 10 ms later uses
                    // the position at which the list stopped.
                    final int firstPosition = MainFollowView.this.recyclerView.getFirstVisibleItemPosition();
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            presenter.preloadVideos(firstPosition);
                        }
                    }, 10);
                    // Any non-idle scroll state removes this task, so dispatchScrollDirection(true)
                    // runs only after the list stays idle for 5000 ms.
                    handler.postDelayed(idleScrollUpTask, 5000);
                } else {
                    handler.removeCallbacks(idleScrollUpTask);
                }
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            }

            @Override
            public void onReachTop() {
            }

            @Override
            public void onReachBottom() {
                // Reaching the bottom asks the presenter for the next page, tagged as a scroll
                // load.
                presenter.loadMore("scroll_to_bottom");
            }

            @Override
            public void onItemCountChanged() {
            }

            @Override
            public void onScrolledUp(RecyclerView recyclerView, int dy) {
                presenter.onScrollUp(dy);
            }

            @Override
            public void onScrolledDown(RecyclerView recyclerView, int dy) {
                presenter.onScrollDown(dy);
            }
        });

        refreshLayout.setRunnable(new Runnable() {
            @Override
            public void run() {

                // With no refresh running and a logged-in user, the pull marks a refresh as
                // pending and requests page 1 with type 1; otherwise the spinner is stopped at
                // once so it does not stay shown.
                if (!refreshing && LoginManager.isLoggedIn()) {
                    presenter.setRefreshPending(true);
                    presenter.requestFeed(1, 0, "pull");
                } else {
                    refreshLayout.stopRefreshing();
                }
            }
        });

        EventBus.getDefault().register(this);
    }

    public MainFollowPresenter getPresenter() {
        return presenter;
    }

    /**
     * Maps a request type to setup before loading and returns whether loading should go on: types
     * 0 and 1 restart paging at page 1, and type 3 (load more) shows the footer unless pageNum is
     * 0. For example, type 3 with pageNum 0 hides both footer views and returns false.
     */
    protected boolean handleState(int requestType) {
        boolean enabled = true;
        switch (requestType) {
            case 0:
                if (null != statusLayout) {
                    statusLayout.hideEmpty();
                }
                pageNum = 1;
                presenter.setNextPage(pageNum);
                break;
            case 1:
                pageNum = 1;
                presenter.setNextPage(pageNum);
                break;
            case 3:
                if (loadingView != null) loadingView.setVisibility(VISIBLE);
                if (pageNum == 0) {
                    if (loadingView != null)loadingView.setVisibility(GONE);
                    if (loadMoreView != null)loadMoreView.setVisibility(GONE);
                    enabled = false;
                } else {
                    if (loadingView != null)loadingView.setVisibility(VISIBLE);
                    if (loadMoreView != null)loadMoreView.setVisibility(VISIBLE);
                    enabled = true;
                }
                break;
            default:
                enabled = true;
                break;
        }

        return enabled;
    }

    /**
     * Ends the loading UI for a finished request: types 0 and 1 stop the pull spinner and type 3
     * hides the footer spinner. For any of these types, an empty result (itemSize 0) with pageNum
     * 0 hides the footer entirely, while every other case keeps the footer but hides its spinner.
     */
    protected void updateLoadingState(int requestType, int itemSize) {
        boolean handled = true;
        switch (requestType) {
            case 0:
                if (null != refreshLayout) refreshLayout.stopRefreshing();
                break;
            case 1:
                if (null != refreshLayout) refreshLayout.stopRefreshing();
                break;
            case 3:
                if (loadingView != null) loadingView.setVisibility(INVISIBLE);
                break;
            default:
                handled = false;
                break;
        }

        if (handled) {
            if (itemSize <= 0 && pageNum == 0) {
                if (loadingView != null) loadingView.setVisibility(GONE);
                if (loadMoreView != null) loadMoreView.setVisibility(GONE);
            } else {
                if (loadingView != null) loadingView.setVisibility(INVISIBLE);
                if (loadMoreView != null) loadMoreView.setVisibility(VISIBLE);
            }
        }
    }

    /**
     * Chooses the empty view's message and button text by login state; it does nothing before
     * onEmptyView has supplied the view.
     */
    private void setEmptyStatus(View emptyView) {
        if (emptyView != null) {
            if (LoginManager.isLoggedIn()) {
                ((Button) emptyView.findViewById(R.id.tv_retry)).setTextById(R.string.ugc_me_video_follow_empty_entry);
                ((TextView) emptyView.findViewById(R.id.tv_message)).setTextById(R.string.ugc_me_video_follow_empty);

            } else {
                ((Button) emptyView.findViewById(R.id.tv_retry)).setText(R.string.ugc_me_follow_video_logout_btn);
                ((TextView) emptyView.findViewById(R.id.tv_message)).setText(R.string.ugc_me_follow_video_logout_empty);
            }
        }
    }

    @Override
    public String getTitle() {
        return getContext().getString(R.string.main_tab_follow);
    }

    @Override
    public String getTabTitle() {
        return "Follow";
    }

    public String getScene() {
        return PageRoutes.PageName.UGCVideoFollow.toString();
    }

    protected void scrollToTop() {
        if (null != recyclerView) {
            recyclerView.scrollToPosition(0);
        }
    }

    /**
     * Returns false when the loading view does not exist yet, and true when it is INVISIBLE or
     * GONE.
     */
    public boolean isLoadingHidden() {
        return loadingView != null && loadingView.getVisibility() != View.VISIBLE;
    }

    public View getLoadMoreLayout(){
        return loadMoreView;
    }

    public void showNetworkError() {
        Toast.makeText(context, R.string.g_network_error, Toast.LENGTH_SHORT).show();
    }

    /**
     * On the first show with a logged-in user, cached items are loaded before the network request
     * with type 0 and the pull spinner is started; the presenter is started on every show.
     */
    @Override
    public void onPageShown() {
        visible = true;
        FollowFeedStats.enable();
        if (firstLoad) {
            firstLoad = false;
            if (LoginManager.isLoggedIn()) {
                presenter.loadCachedFeed();
                presenter.requestFeed(0, 1, "normal");
                refreshLayout.startRefreshing();
            }
        }

        presenter.start();
    }

    @Override
    public void onPageHidden() {
        visible = false;
        FollowFeedStats.disable();
        presenter.stop();
    }

    /**
     * Pauses and resumes the presenter when the view's visibility changes, but only while the tab
     * counts as shown.
     */
    @Override
    protected void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        if (visible && visibility != VISIBLE) presenter.stop();
        if (visible && visibility == VISIBLE) presenter.start();
    }

    public RecyclerViewWithHeaderAndFooter getRecyclerView() {
        return recyclerView;
    }

    /**
     * Returns early until initView has produced the list and refresh layout. When the tab becomes
     * visible with network available, the list jumps to the top and reloads page 1 with request
     * type 1 under the "bottom_tab" source.
     */
    @Override
    public void onTabVisibilityChanged(boolean visible, int type) {
        if (null == context || null == recyclerView || null == refreshLayout) {
            return;
        }

        if (visible && NetworkUtils.isNetworkAvailable()) {
            if (refreshLayout != null) {
                scrollToTop();
                refreshLayout.startRefreshing();
                presenter.requestFeed(1, 0, "bottom_tab");
                Analytics.getInstance().logEvent("ugc_video", "action", "follow_click_tab", "type", type);
            }
        }
    }

    /**
     * Finds the liked video by id with a linear search and copies its like count and flag.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onUGCVideoLikeEventMainThread(UGCVideoLikeEvent event) {
        try {
            if (items != null && items.size() > 0 && event != null && event.mUGCVideo != null) {
                int size = items.size();
                for (int i = 0; i < size; ++i) {
                    UgcVideo item = items.get(i);
                    if (null != item && item.getId().equals(event.mUGCVideo.getId())) {
                        item.setLikeNum(event.mUGCVideo.getLikeNum());
                        item.setLikeFlag(event.mUGCVideo.getLikeFlag());

                        // refresh only when the changed item is around the visible range
                        int first = recyclerView.getFirstVisibleItemPosition();
                        int last = recyclerView.getLastVisibleItemPosition();
                        // The window runs from one item before the first visible to the last
                        // visible; for example, with first 4 and last 9, items at 3 to 9 refresh
                        // the adapter and the others only update data.
                        if (i >= first - 1 && i < last + 1) {
                            presenter.getAdapter().notifyDataSetChanged();
                        }

                        break;
                    }
                }
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Reloads the feed after a follow or unfollow when logged in, unless the callback asks to
     * defer.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onUGCFollowEventMainThread(UGCFollowEvent event) {
        if (LoginManager.isLoggedIn() && event != null) {
            if (callback != null && callback.shouldDeferRefresh()) {
                followRefreshPending = true;
                return;
            } else {
                followRefreshPending = false;
            }

            String loadType = event.isFollowing() ? "following" : "unfollow";

            // With items present the reload uses request type 1; with none it uses type 0, which
            // also hides the empty view before loading.
            if (items != null && !items.isEmpty()) {
                presenter.requestFeed(1, 1, loadType);
            } else {
                presenter.requestFeed(0, 1, loadType);
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onUserEventMainThread(UserEvent event) {
        // Before the tab has been selected once, login changes are left to onPageShown.
        if (!firstLoad) {
            // Login makes the empty view show its logged-in text, then reloads the feed with type
            // 1 when items exist and type 0 when there are none.
            if (LoginManager.isLoggedIn()) {//当前展现空页emptyView,点击后触发登录操作,而后设置重试按钮
                setEmptyStatus(emptyView);

                // 此时需要手动刷新
                if (items != null && !items.isEmpty()) {
                    presenter.requestFeed(1, 1, "login");
                } else {
                    presenter.requestFeed(0, 1, "login");
                }
            } else {//退出登录后可能存在缓存数据需要清除
                // Logout clears the items and the adapter, then shows the empty view with its
                // logged-out text.
                if (items != null) {
                    items.clear();
                }

                if (presenter.getAdapter() != null) {
                    presenter.getAdapter().clearItems();
                }

                statusLayout.showEmpty();
                setEmptyStatus(emptyView);
            }
        }
    }

    /**
     * Sets the page that the footer logic reads; 0 makes handleState refuse further load-more
     * requests.
     */
    public void setNextPageNum(int nextPageNum) {
        pageNum = nextPageNum;
    }

    private void unregisterEventBus() {
        destroyed = true;
        EventBus.getDefault().unregister(this);
    }

    /**
     * The EventBus registration is made only in initView, and this is the point where it is
     * removed and the presenter is destroyed.
     */
    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        unregisterEventBus();
        if (presenter != null) presenter.destroy();
    }

    /**
     * shouldDeferRefresh is consulted on each follow event, and onRetry is called from the empty
     * view's button when the user is logged in.
     */
    public interface FollowCallback {
        boolean shouldDeferRefresh();
        void onRetry();
    }
}
