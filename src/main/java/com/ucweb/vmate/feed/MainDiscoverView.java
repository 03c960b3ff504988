/*
 * Shows the Discover feed tab: a pull-to-refresh list with search and banner headers, plus empty,
 * error and loading states. setupViews builds the list, adapter and DiscoverLoader; loadPage then
 * runs every request. applyLoadState prepares the UI and can veto a request, the loader fetches
 * the page, and its callback replaces or appends items before onLoadSucceeded or onLoadFailed
 * settles the state and footer. pageNum, isLoading and the footer spinner's visibility are shared
 * across these steps and together gate further loads. Banners are loaded with each page request,
 * added once as a list header, and auto-advance every five seconds on the shared Handler.
 */
package com.ucweb.vmate.feed;

import android.content.Context;
import android.os.Handler;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.uc.base.route.Router;
import com.uc.vadda.R;
import com.uc.vadda.common.Analytics;
import com.uc.vadda.common.PageRoutes;
import com.uc.vadda.db.dao.FeedCacheManager;
import com.uc.vadda.manager.NavigationUtils;
import com.uc.vadda.network.RequestTask;
import com.uc.vadda.operate.OperateManager;
import com.uc.vadda.operate.ResultCallback;
import com.uc.vadda.util.DeviceUtils;
import com.uc.vadda.util.ImageLoaderManager;
import com.uc.vadda.util.NetworkUtils;
import com.uc.vadda.ui.ugc.UgcLoadCallback;
import com.uc.vadda.ui.ugc.UgcPageResult;
import com.uc.vadda.ui.ugc.UgcTextInfo;
import com.uc.vadda.ui.ugc.FeedState;
import com.uc.vadda.ui.ugc.UgcVideo;
import com.uc.vadda.ui.ugc.discover.DiscoverActionListener;
import com.uc.vadda.ui.ugc.discover.DiscoverAdapter;
import com.uc.vadda.ui.ugc.discover.DiscoverLoader;
import com.uc.vadda.ui.ugc.topic.AbstractTopicFragment;
import com.uc.vadda.widgets.PullRefreshLayout;
import com.uc.vadda.widgets.recyclerview.RecyclerViewWithHeaderAndFooter;
import com.uc.vadda.widgets.recyclerview.SafeLinearLayoutManager;
import com.uc.vadda.widgets.statelayout.MultipleStatusView;

import java.util.ArrayList;
import java.util.List;

public class MainDiscoverView extends MultipleStatusView
        implements MainPageLayout.TabItem2, FeedActions {
    private Context context;
    private MultipleStatusView stateLayout;
    private PullRefreshLayout pullRefreshLayout;
    private RecyclerViewWithHeaderAndFooter recyclerView;
    protected AbstractTopicFragment.ScrollDirectionListener scrollListener;

    private MainDiscoverPresenter presenter;
    private DiscoverAdapter feedAdapter;
    private DiscoverLoader feedLoader;
    /**
     * Next page to request. It is reset to 1 by head loads and otherwise taken from the loader's
     * nextPageNum; a value of 0 hides the footer and blocks load-more.
     */
    private int pageNum = 1;
    /**
     * Footer appended to the list; loadingView is the spinner inside it, and its visibility also
     * serves as a load-more guard.
     */
    private View loadingMoreView;
    private View loadingView;
    /**
     * True from the moment loadPage accepts a request until either loader callback runs; retry,
     * pull and load-more all check it to avoid overlapping requests.
     */
    private boolean isLoading;
    protected boolean released;
    private boolean isShown;
    private LayoutInflater inflater;
    /**
     * Main-thread handler shared by the list adapter, the banner auto-scroll, the idle scroll-up
     * dispatch and the posted load and report steps.
     */
    private Handler handler = new Handler();
    /**
     * Makes sure the first network load happens once. It runs either in setupViews, if the tab is
     * already shown, or on the first onPageShown.
     */
    private boolean isFirstLoad = true;

    private List<View> bannerImageViews = new ArrayList<>();
    private ViewPager bannerPager;
    private LinearLayout bannerCircleContainer;
    private List<UgcTextInfo> bannerItems = new ArrayList<>();
    private View bannerView;
    /**
     * Page the banner auto-scroll moves from; onPageSelected keeps it in step with manual swipes.
     */
    private int bannerIndex = 0;
    private int lastBannerIndex = -1;

    /**
     * Posted 5000 ms after scrolling goes idle and removed as soon as scrolling resumes. The scroll
     * up is only dispatched after the list has rested for five seconds.
     */
    private Runnable idleScrollUpRunnable = new Runnable() {
        @Override
        public void run() {
            presenter.dispatchScrollDirection(true);
        }
    };

    /**
     * Advances the banner and wraps at the end, then reposts itself every 5000 ms while there are
     * items. With 3 items the pages go 0, 1, 2, 0. The loop stops when the list is empty or the
     * view is detached.
     */
    private Runnable bannerScrollRunnable = new Runnable() {
        @Override
        public void run() {
            if (bannerItems != null && !bannerItems.isEmpty()) {
                if (bannerIndex == bannerItems.size() - 1) {
                    bannerIndex = 0;
                } else {
                    bannerIndex++;
                }
                bannerPager.setCurrentItem(bannerIndex);
                handler.postDelayed(bannerScrollRunnable, 5000);
            }
        }
    };

    public MainDiscoverView(Context context) {
        super(context);
    }

    public MainDiscoverView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MainDiscoverView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        initContext();
    }

    /**
     * Runs from onFinishInflate, so the child views looked up in setupViews already exist.
     */
    private void initContext() {
        context = getContext();
        inflater = LayoutInflater.from(getContext());
        setupViews();
    }

    /**
     * Builds every collaborator in order: presenter, state views, list, adapter, scroll callbacks,
     * pull-refresh, loader, and finally the first load or loading state and the search header. The
     * loader must exist before loadPage is reached, and feedAdapter before addSearchHeader.
     */
    public void setupViews() {
        presenter = new MainDiscoverPresenter(context, this);

        stateLayout = (MultipleStatusView) findViewById(R.id.state_layout);
        stateLayout.setOnMultipleStatusListener(new StatusListener() {
            @Override
            public void onEmptyView(View view) {
                ((TextView) view.findViewById(R.id.tv_message)).setText(R.string.ugc_author_video_empty);
                // The empty message and image both retry with a head load (action 0), but only
                // when no request is running.
                view.findViewById(R.id.tv_message).setOnClickListener(new OnClickListener() {
                    @Override public void onClick(View v) {
                        if (!isLoading) {
                            loadPage(0, "retry");
                        }
                    }
                });

                view.findViewById(R.id.img_empty).setOnClickListener(new OnClickListener() {
                    @Override public void onClick(View v) {
                        if (!isLoading) {
                            loadPage(0, "retry");
                        }
                    }
                });
            }

            @Override
            public void onErrorView(View view) {
                view.findViewById(R.id.tv_retry).setOnClickListener(new OnClickListener() {
                    @Override public void onClick(View v) {
                        if (!isLoading) {
                            loadPage(0, "retry");
                        }
                    }
                });
            }

            @Override
            public void onContentView(View view) {
                pullRefreshLayout = (PullRefreshLayout) findViewById(R.id.pullRefreshLayout);
                recyclerView = (RecyclerViewWithHeaderAndFooter) findViewById(R.id.rv_ugc_videos);
            }
        });
        // All three states are shown in turn so that each state view is created and its listener
        // runs. recyclerView and pullRefreshLayout are only assigned in onContentView, so
        // showContent must come before they are used below.
        stateLayout.showEmpty();

        stateLayout.showError();

        stateLayout.showContent();

        // Inflated without a parent, because the adapter attaches it as a footer below.
        loadingMoreView = inflater.inflate(R.layout.loading_more_lottie, null);
        loadingView = loadingMoreView.findViewById(R.id.loading_view);

        // Vertical orientation (1), not reversed.
        SafeLinearLayoutManager layoutManager = new SafeLinearLayoutManager(context, 1, false);
        recyclerView.setLayoutManager(layoutManager);
        RecyclerView.ItemAnimator itemAnimator = new DefaultItemAnimator();
        itemAnimator.setAddDuration(300L);
        recyclerView.setItemAnimator(itemAnimator);
        recyclerView.setHasFixedSize(true);

        // Routes taps on feed cards. Hashtag clickType 0 opens latest videos, 1 opens the topic of
        // the state's last video, 3 opens hashtag creation; any other value is ignored. Video
        // clickType 0 opens the tapped video's detail, and 1 dispatches on the video's type.
        feedAdapter = new DiscoverAdapter(new DiscoverActionListener() {
            @Override
            public void onHashTagClick(FeedState feedState, int position, int clickType) {
                if (feedState != null) {
                    if (clickType == 0) {
                        NavigationUtils.openLatestVideos(context, feedState.getSessionId(),
                            presenter.getNewItemRefer(), feedState.errorMsg);

                    } else if (clickType == 1) {
                        NavigationUtils.openTopic(context, feedState.getLastVideo(),
                            presenter.getActivityRefer());

                    } else if (clickType == 3) {
                        NavigationUtils.openHashtagCreate(context, "", presenter.getNewItemRefer());
                    }
                }
            }

            @Override
            public void onVideoClick(FeedState feedState, int position, UgcVideo video,
                                     int sourcePosition, int videoPosition, int clickType) {
                if (feedState != null) {
                    if (clickType == 0) {
                        NavigationUtils.openVideoDetailAt(video, presenter.getNewItemRefer(),
                            false, videoPosition, sourcePosition);

                    } else if (clickType == 1) {
                        // With no tapped video, the state's last video is opened instead, provided
                        // the state's list has a non-null first element.
                        if (video != null) {
                            if ("activity".equals(video.type)) {
                                NavigationUtils.openTopic(context, video,
                                    presenter.getActivityRefer());

                            } else if ("webview".equals(video.type)) {
                                NavigationUtils
                                    .openWebView(context, video.getUrl(), video.getId(), video.getTitle(),
                                        true, presenter.getActivityRefer());

                            } else if ("operation".equals(video.type)) {
                                // Operation cards go through the router with their type and id,
                                // tagged with this tab's scene.
                                Router.route(context, video.type, video.getId(), getScene());

                            } else {
                                UgcVideo lastVideo = feedState.getLastVideo();
                                NavigationUtils.openVideoDetail(video, lastVideo == null ? "" : lastVideo.getId(),
                                    presenter.getActivityRefer(), false, videoPosition, sourcePosition);
                            }
                        } else {
                            List<UgcVideo> videos = feedState.getVideos();
                            if (videos != null && videos.size() > 0 && videos.get(0) != null) {
                                UgcVideo lastVideo = feedState.getLastVideo();
                                NavigationUtils.openVideoDetail(lastVideo, lastVideo == null ? "" : lastVideo.getId(),
                                    presenter.getActivityRefer(), false, videoPosition, sourcePosition);
                            }
                        }
                    }
                }
            }
        }, "", presenter.getNewItemRefer(), presenter.getActivityRefer(), handler);

        // The footer is added before the adapter is attached, so the load-more spinner sits at the
        // end of the list from the first layout.
        feedAdapter.addFooterView(loadingMoreView);
        recyclerView.setAdapter(feedAdapter);
        recyclerView.setOnScrollCallback(new RecyclerViewWithHeaderAndFooter.OnScrollCallback() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                // Only the idle state reports the visible items and schedules the delayed scroll-up
                // dispatch. Any other state cancels a pending dispatch.
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    presenter.reportVisibleItems();
                    handler.postDelayed(idleScrollUpRunnable, 5000);
                } else {
                    handler.removeCallbacks(idleScrollUpRunnable);
                }
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            }

            @Override
            public void onScrolledUp(RecyclerView recyclerView, int dy) {
                presenter.handleScrollUp(dy);
            }

            @Override
            public void onScrolledDown(RecyclerView recyclerView, int dy) {
                presenter.handleScrollDown(dy);
            }

            @Override
            public void onReachTop() {
            }

            @Override
            public void onReachBottom() {
                loadMore("scroll_to_bottom");
            }

            // Triggers load-more when the item count changes, but only once pageNum is at least 2.
            // The same isLoading and spinner guards in loadMore still apply.
            @Override public void onItemCountChanged() {
                if (pageNum >= 2) {
                    loadMore("scroll_to_bottom");
                }
            }
        });

        // If a request is already running, the pull indicator is simply stopped so it doesn't spin
        // without a request of its own; otherwise a refresh (action 1) starts.
        pullRefreshLayout.setRunnable(new Runnable() {
            @Override
            public void run() {
                if (isLoading) {
                    pullRefreshLayout.stopRefreshing();
                } else {
                    loadPage(1, "pull");
                }
            }
        });

        feedLoader = new DiscoverLoader("", getScene(), new UgcLoadCallback() {
            @Override
            public void onLoaded(UgcPageResult result, int action, int nextPageNum) {
                isLoading = false;
                if (released) return;

                pageNum = nextPageNum;
                boolean isHeadAction = false;

                if (result != null && result.items != null) {
                    // Actions 0 and 1 replace the list, and only when the page is non-empty, so an
                    // empty refresh keeps the old items on screen. Any other action (load-more
                    // uses 3) appends.
                    switch (action) {
                        case 0:
                        case 1:
                            if (!result.items.isEmpty()) {
                                isHeadAction = true;
                                feedAdapter.replaceAll(result.items);
                            }
                            break;

                        default:
                            if (!result.items.isEmpty()) {
                                feedAdapter.addAll(result.items);
                            }
                            break;
                    }
                }
                onLoadSucceeded(action);

                // Deferred 50 ms so the report runs on a later message than the adapter
                // replacement.
                if (isHeadAction) {
                    handler.postDelayed(new Runnable() {
                        @Override public void run() {
                            presenter.reportVisibleItems();
                        }
                    }, 50);
                }
            }

            // A failure clears isLoading the same way, so the next pull, retry or scroll can
            // request again.
            @Override
            public void onError(int action) {
                isLoading = false;
                if (released) return;

                onLoadFailed(action);
            }
        });

        // isShown is set only by onPageShown. If it already ran, the first load happens here;
        // otherwise onPageShown does it later.
        if (isShown) {
            isFirstLoad = false;
            loadPage(0, "normal");
        } else {
            stateLayout.showLoading();
        }

        addSearchHeader();
    }

    /**
     * The first call loads only after setupViews has run, which loadingMoreView being non-null
     * shows. It first shows the cached feed, then requests fresh data and starts the pull
     * indicator. The presenter is started on every call.
     */
    @Override
    public void onPageShown() {
        isShown = true;
        if (isFirstLoad && loadingMoreView != null) {
            isFirstLoad = false;
            loadCachedFeed();
            loadPage(0, "normal");
            pullRefreshLayout.startRefreshing();
        }
        presenter.start();
    }

    /**
     * Clears isShown so onVisibilityChanged stops restarting the presenter while the tab is
     * hidden.
     */
    @Override
    public void onPageHidden() {
        isShown = false;
        presenter.stop();
    }

    /**
     * Prepares the UI for a request and returns whether loadPage should go ahead. Action 0 shows
     * the full-screen loading state and action 1 leaves the list visible; both reset pageNum to 1.
     * Action 3 shows the footer spinner unless pageNum is 0, in which case it hides the footer and
     * returns false, so no request is made. Example: after the loader reports nextPageNum 0, a
     * load-more hides the footer and returns false.
     */
    private boolean applyLoadState(int loadAction) {
        boolean requestAllowed = true;
        switch (loadAction) {
            case 0:
                if (stateLayout != null) {
                    stateLayout.showLoading();
                }
                pageNum = 1;
                break;

            case 1:
                pageNum = 1;
                break;
            case 3:
                if (loadingView != null) {
                    loadingView.setVisibility(View.VISIBLE);
                }
                if (pageNum == 0) {
                    if (loadingView != null) {
                        loadingView.setVisibility(View.GONE);
                    }
                    if (loadingMoreView != null) {
                        loadingMoreView.setVisibility(View.GONE);
                    }
                    return !requestAllowed;
                } else {
                    if (loadingView != null) {
                        loadingView.setVisibility(View.VISIBLE);
                    }
                    if (loadingMoreView != null) {
                        loadingMoreView.setVisibility(View.VISIBLE);
                    }
                }
                break;

            default:
                break;
        }
        return requestAllowed;
    }

    /**
     * Ends the loading UI for the action: it stops the pull indicator for 0 and 1 and makes the
     * spinner invisible for 3. For these three actions it then posts a footer update. Other
     * actions change nothing here.
     */
    private void updateLoadingState(int loadAction) {
        boolean performResult = false;
        switch (loadAction) {
            case 0:
                performResult = true;
                if (pullRefreshLayout != null) {
                    pullRefreshLayout.stopRefreshing();
                }
                break;

            case 1:
                performResult = true;
                if (pullRefreshLayout != null) {
                    pullRefreshLayout.stopRefreshing();
                }
                break;

            case 3:
                performResult = true;
                if (loadingView != null) {
                    loadingView.setVisibility(View.INVISIBLE);
                }
                break;
        }

        // The posted step reads pageNum after onLoaded stored the loader's nextPageNum. With 0 the
        // whole footer goes GONE; otherwise the footer stays and the spinner is INVISIBLE, which
        // also re-enables loadMore's visibility check.
        if (performResult) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (pageNum == 0) {
                        if (loadingView != null) {
                            loadingView.setVisibility(View.GONE);
                        }
                        if (loadingMoreView != null) {
                            loadingMoreView.setVisibility(View.GONE);
                        }
                    } else {
                        if (loadingView != null) {
                            loadingView.setVisibility(View.INVISIBLE);
                        }
                        if (loadingMoreView != null) {
                            loadingMoreView.setVisibility(View.VISIBLE);
                        }
                    }
                }
            });
        }
    }

    /**
     * Called after the adapter has been updated, so isDataEmpty reflects the new page. An empty
     * adapter shows the empty view; otherwise the list is shown.
     */
    private void onLoadSucceeded(int action) {
        if (context == null || feedAdapter == null) {
            return;
        }
        if (stateLayout == null) {
            return;
        }

        updateLoadingState(action);
        if (feedAdapter.isDataEmpty()) {
            stateLayout.showEmpty();

        } else {
            stateLayout.showContent();
        }
    }

    /**
     * Keeps existing items visible on failure and shows the error view only when nothing is
     * loaded. The network-error toast is shown in both cases.
     */
    private void onLoadFailed(int action) {
        if (context == null || feedAdapter == null) {
            return;
        }
        if (stateLayout == null) {
            return;
        }

        updateLoadingState(action);

        if (feedAdapter.isDataEmpty()) {
            stateLayout.showError();

        } else {
            stateLayout.showContent();
        }

        Toast.makeText(getContext(), R.string.g_network_error, Toast.LENGTH_SHORT).show();
    }

    /**
     * Runs a load only if applyLoadState allows it. The loader call is posted to the front of the
     * queue and the request report to the back, so the fetch starts before the report. Both
     * runnables read fields when they run, so feedLoader.load gets the pageNum set by
     * applyLoadState. Banners are re-queried with every accepted request.
     */
    private void loadPage(final int loadAction, final String way) {
        if (applyLoadState(loadAction)) {
            isLoading = true;
            handler.post(new Runnable() {
                @Override
                public void run() {
                    presenter.reportRequest(loadAction, way);
                }
            });
            handler.postAtFrontOfQueue(new Runnable() {
                @Override
                public void run() {
                    feedLoader.load(loadAction, pageNum);
                }
            });
            loadBanners();
        }
    }

    /**
     * Maps each config item into a UgcTextInfo: type becomes the title, poster the description,
     * and url both the image URL and the URL. showBanners loads images from the description, and
     * clicks route with the title and the image URL.
     */
    private void fillBanners(BannerConfig result) {
        bannerItems.clear();
        for (int i = 0; i < result.items.size(); i++) {
            UgcTextInfo info = new UgcTextInfo();
            info.setTitle(result.items.get(i).type);
            info.setDescription(result.items.get(i).poster);
            info.setImageUrl(result.items.get(i).url);
            info.setUrl(result.items.get(i).url);

            bannerItems.add(info);
        }
    }

    private void scrollToTop() {
        if (recyclerView != null) {
            recyclerView.scrollToPosition(0);
        }
    }

    /**
     * Load-more runs only when no request is running, the spinner is not already visible and the
     * network is available. Each guard drops the call silently, so repeated bottom-reach events
     * cannot queue extra pages.
     */
    private void loadMore(String way) {
        if (isLoading) return;
        if (loadingView == null) return;
        if (loadingView.getVisibility() == View.VISIBLE) return;
        if (!NetworkUtils.isNetworkAvailable()) return;

        loadPage(3, way);
    }

    public MainDiscoverPresenter getPresenter() {
        return presenter;
    }

    /**
     * On selection with a network, jumps to the top, shows the pull indicator and refreshes with
     * action 1, then logs the tab click with its type. Deselection does nothing.
     */
    @Override
    public void onTabVisibilityChanged(boolean visibility, int type) {
        if (context == null) return;
        if (recyclerView == null) return;
        if (pullRefreshLayout == null) return;

        if (visibility) {// when selected (visibility is true), load page first.
            if (NetworkUtils.isNetworkAvailable()) {// do not load when there is no network.
                if (pullRefreshLayout == null ||
                    recyclerView == null) {
                    return;
                }
                scrollToTop();
                pullRefreshLayout.startRefreshing();
                loadPage(1, "bottom_tab");

                Analytics.getInstance().logEvent("ugc_click_tab", "refer", "", "scene", getScene(), "type", type);
            }
        }
    }

    private void trackBannerShow(int locate_id, String banner_id) {
        Analytics.getInstance().logEvent("discover_banner_show",  "refer", "", "scene", getScene(),
                "locate_id", locate_id, "banner_id", banner_id);
    }

    private void trackBannerClick(int locate_id, String banner_id) {
        Analytics.getInstance().logEvent("discover_banner_click",  "refer", "", "scene", getScene(),
                "locate_id", locate_id, "banner_id", banner_id);
    }

    public RecyclerViewWithHeaderAndFooter getRecyclerView() {
        return recyclerView;
    }

    @Override
    public String getTitle() {
        return getContext().getString(R.string.ugc_tab_discover);
    }

    @Override
    public String getTabTitle() {
        return context != null ? context.getResources().getString(R.string.ugc_tab_discover) : "Discover";
    }

    public String getScene() {
        return PageRoutes.PageName.UGCVideoDiscover.toString();
    }

    public String getRankScene() {
        return "UGCVideoDiscover_Rank";
    }

    public void onRefreshed() {
    }

    /**
     * Returns the page number the next load-more will request, as last set by applyLoadState or
     * the loader.
     */
    public int getNextPageNum() {
        return this.pageNum;
    }

    protected void setOnScrollListener(AbstractTopicFragment.ScrollDirectionListener scrollListener) {
        this.scrollListener = scrollListener;
    }

    // region ==================Banner===========================
    private void loadCachedFeed() {
        // Shows the cached Discover page as content at once and then loads banners. A cache error
        // is ignored, which leaves the network load started alongside it in charge of the state.
        FeedCacheManager.getInstance().loadDiscover(getScene(), new RequestTask.ResultListener() {
            @Override
            public void onSuccess(RequestTask.ParsedResult result) {
                if (null != result) {
                    feedAdapter.replaceAll(((UgcPageResult) result.data).items);
                    stateLayout.showContent();
                    loadBanners();
                }
            }

            @Override
            public void onError(Exception error) {
            }
        });
    }

    /**
     * Queries the "discover" operation config; a non-null result replaces bannerItems and, when
     * any items remain, rebuilds the banner pager.
     */
    private void loadBanners() {
        OperateManager.getInstance().queryConfig("discover",
            new ResultCallback<BannerConfig>() {
                @Override
                public void onResult(int index, BannerConfig result) {
                    if (result != null) {
                        fillBanners(result);
                        if (!bannerItems.isEmpty()) {
                            showBanners();
                        }
                    }
                }
            });
    }

    /**
     * The banner header is inflated and added to the adapter only on the first call, which is also
     * when auto-scroll starts and the first banner's show event is logged. Every call rebuilds the
     * page images and sets a fresh adapter, so a later config replaces the pages in place.
     */
    private void showBanners() {
        if (null == bannerItems || bannerItems.isEmpty()) {
            return;
        }

        bannerImageViews.clear();
        if (bannerView == null) {
            bannerView = LayoutInflater.from(getContext()).inflate(R.layout.layout_discover_banner, null);
            bannerCircleContainer = (LinearLayout) bannerView.findViewById(R.id.llDiscoverBannerCircle);
            bannerPager = (ViewPager) bannerView.findViewById(R.id.vpDiscoverBanner);
            // Keeping every page off-screen stays within bounds, so no banner view is destroyed
            // and re-created while swiping.
            bannerPager.setOffscreenPageLimit(bannerItems.size());
            bannerPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                @Override
                public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                }

                @Override
                public void onPageSelected(int position) {
                    bannerIndex = position;
                    setBannerCurCircle(position);
                }

                @Override
                public void onPageScrollStateChanged(int state) {
                }
            });
            // Pages at or left of centre are shifted back by 60% of their travel. Example: width
            // 1000 at position -0.5 gives a translationX of 300, so the page lags behind the one
            // sliding in.
            bannerPager.setPageTransformer(false, new ViewPager.PageTransformer() {
                @Override
                public void transformPage(View page, float position) {
                    if (position <= 0) {
                        page.setTranslationX(page.getWidth() * -position * 0.6f);
                    }
                }
            });
            setBannerCurCircle(0);

            feedAdapter.addHeaderView(bannerView);
            handler.postDelayed(bannerScrollRunnable, 5000);
            trackBannerShow(0, bannerItems.get(0).getTitle());
        }

        // The 6dp radius rounds each banner image, and the default video image is used while
        // loading.
        int radius = (int) getResources().getDimension(R.dimen.general_size_6dp);
        for (int i = 0; i < bannerItems.size(); i++) {
            ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            ImageView view = new ImageView(getContext());
            view.setScaleType(ImageView.ScaleType.CENTER_CROP);
            view.setLayoutParams(lp);
            ImageLoaderManager.getInstance().displayImage(bannerItems.get(i).getDescription(), view,
                    ImageLoaderManager.buildRoundedOptions(R.drawable.image_default_video, radius));
            bannerImageViews.add(view);
        }
        bannerPager.setOffscreenPageLimit(bannerItems.size());
        BannerAdapter bannerAdapter = new BannerAdapter(bannerImageViews);
        bannerPager.setAdapter(bannerAdapter);
        setBannerCurCircle(0);
    }

    /**
     * Rebuilds the indicator dots on every call: one 6dp dot per banner with a 6dp gap on the
     * right, and the selected position white, the rest gray.
     */
    private void setBannerCurCircle(int position) {
        if (null == bannerItems || null == bannerCircleContainer) {
            return;
        }

        int size = DeviceUtils.dipToPx(6.0f, getContext());

        bannerCircleContainer.removeAllViews();
        for (int i = 0; i < bannerItems.size(); i++) {
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(size, size);
            lp.rightMargin = size;
            ImageView imageView = new ImageView(getContext());
            imageView.setImageResource(i == position ? R.drawable.shape_white_circle : R.drawable.shape_gray_circle);
            imageView.setLayoutParams(lp);
            bannerCircleContainer.addView(imageView);
        }
    }
    //endregion

    // region ==============Search==============================
    private void addSearchHeader() {
        // Inflated without a parent and given RecyclerView layout params, since it becomes an
        // adapter header rather than a child of this view.
        final View view = LayoutInflater.from(context).inflate(R.layout.discover_search_layout, null);
        view.findViewById(R.id.discover_search).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                NavigationUtils.openSearch(context);
            }
        });
        // The header fills the list width.
        view.setLayoutParams(new RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT, RecyclerView.LayoutParams.WRAP_CONTENT));
        feedAdapter.addHeaderView(view);
        feedAdapter.notifyDataSetChanged();
    }
    //endregion

    // region ===============BannerAdapter================
    private class BannerAdapter extends PagerAdapter {
        private List<View> views;

        public BannerAdapter(List<View> views) {
            this.views = views;
        }

        @Override
        public int getCount() {
            return views.size();
        }

        @Override
        public Object instantiateItem(ViewGroup container, final int position) {
            container.addView(views.get(position));
            // The click listener reads bannerItems when tapped, routes with the item's title and
            // image URL, and logs the 1-based position, while the show event logs 0 for the first
            // banner.
            views.get(position).setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    UgcTextInfo item = bannerItems.get(position);
                    Router.route(context, item.getTitle(), item.getImageUrl(), getScene());

                    trackBannerClick(position + 1, bannerItems.get(position).getTitle());
                }
            });
            return views.get(position);
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView(views.get(position));
        }
    }

    // endregion

    @Override
    public void onDetachedFromWindow() {
        // Stops the banner loop so the handler doesn't keep advancing a detached pager.
        super.onDetachedFromWindow();
        handler.removeCallbacks(bannerScrollRunnable);
    }

    @Override
    protected void onVisibilityChanged(View v, int visibility) {
        super.onVisibilityChanged(v, visibility);
        // Follows the view's own visibility only while the tab is marked shown, stopping the
        // presenter when hidden and starting it again when visible.
        if (isShown && visibility != VISIBLE) presenter.stop();
        if (isShown && visibility == VISIBLE) presenter.start();
    }
}
