/*
 * Shows the popular feed tab as a two-column video grid and passes its user and lifecycle events
 * to a FeedListPresenter that it creates itself. onFinishInflate wires everything in order: the
 * footer views, the presenter, the status views whose content callback assigns refreshLayout and
 * recyclerView, the grid, the scroll callback and the pull-to-refresh action, and finally the
 * first request. Scroll events go to the presenter for reporting, preloading, paging and scroll
 * direction. handleState and onRequestFinished switch the footer spinner and the refresh bar from
 * request codes. listState and pageShown are the state these paths share.
 */
package com.ucweb.vmate.feed;

import android.content.Context;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Toast;

import com.uc.vadda.R;
import com.uc.vadda.common.Analytics;
import com.uc.vadda.language.widget.TextView;
import com.uc.vadda.util.DeviceUtils;
import com.uc.vadda.util.NetworkUtils;
import com.uc.vadda.util.log.Logger;
import com.uc.vadda.widgets.PullRefreshLayout;
import com.uc.vadda.widgets.recyclerview.RecyclerViewWithHeaderAndFooter;
import com.uc.vadda.widgets.recyclerview.SafeStaggeredGridLayoutManager;
import com.uc.vadda.widgets.recyclerview.decoration.UniformSpacingDecoration;
import com.uc.vadda.widgets.statelayout.MultipleStatusView;

/**
 * Two-column staggered video feed. All three constructors set the same defaults: list state 1,
 * page shown, and a runnable that tells the presenter to report a scroll up once the list has been
 * idle.
 */
public class FeedListView extends MultipleStatusView implements MainPageLayout.TabItem2, FeedActions {
    /**
     * Starts true, so visibility changes drive the presenter from construction on.
     */
    private boolean pageShown;
    /**
     * Posted 5 seconds after the list goes idle and cancelled by any other scroll state, so the
     * presenter hears of a scroll up only after the list has rested that long.
     */
    private Runnable idleScrollUpRunnable;
    /**
     * Footer mode read by handleState and updateLoadingBar: with 0 they can remove the load-more
     * footer, and handleState sets it back to 1 on request states 0 and 1.
     */
    protected int listState;
    protected View loadMoreView;
    protected View loadingView;
    protected RecyclerView.LayoutManager layoutManager;
    protected PullRefreshLayout refreshLayout;
    protected RecyclerViewWithHeaderAndFooter recyclerView;
    protected MultipleStatusView statusLayout;
    /**
     * Half the screen width in pixels, the width of one column; a 1080 px wide screen gives 540.
     */
    private int itemWidth;
    private int itemWidthOffset;
    private int itemRadius;
    /**
     * Null until onFinishInflate, so getScene, onPageShown and onPageHidden, which call it without
     * a check, need inflation to have finished first.
     */
    private FeedListPresenter presenter;

    public FeedListView(Context context) {
        super(context);
        this.listState = 1;
        this.presenter = null;
        this.pageShown = true;
        this.idleScrollUpRunnable = new Runnable() {
            @Override
            public void run() {
                if (presenter != null) {
                    presenter.dispatchScrollDirection(true);
                }
            }
        };
    }

    public FeedListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.listState = 1;
        this.presenter = null;
        this.pageShown = true;
        this.idleScrollUpRunnable = new Runnable() {
            @Override
            public void run() {
                if (presenter != null) {
                    presenter.dispatchScrollDirection(true);
                }
            }
        };
    }

    public FeedListView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.listState = 1;
        this.presenter = null;
        this.pageShown = true;
        this.idleScrollUpRunnable = new Runnable() {
            @Override
            public void run() {
                if (presenter != null) {
                    presenter.dispatchScrollDirection(true);
                }
            }
        };
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        this.itemWidth = DeviceUtils.getScreenWidth(getContext()) / 2;
        this.itemWidthOffset = DeviceUtils.dipToPx(3.0F, getContext());
        this.itemRadius = (int) getResources().getDimension(R.dimen.general_radius_3dp);
        // Inflated without a parent; getLoadMoreLayout hands it out, and the methods below toggle
        // it and the spinner found inside it.
        loadMoreView = inflate(getContext(), R.layout.loading_more_lottie, null);
        loadingView = loadMoreView.findViewById(R.id.loading_view);

        // Created after the footer views exist and before the listeners below, all of which call
        // it.
        presenter = new FeedListPresenter(getContext(), this);

        statusLayout = (MultipleStatusView) findViewById(R.id.state_layout);
        statusLayout.setOnMultipleStatusListener(new MultipleStatusView.StatusListener() {
            @Override
            public void onEmptyView(View customEmptyView) {
                ((TextView) customEmptyView.findViewById(R.id.tv_message)).setTextById(R.string.ugc_author_video_empty);
                // The message and the image both retry with a type 0 request, the same request as
                // the error view's retry button.
                customEmptyView.findViewById(R.id.tv_message).setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        presenter.requestList(0, "retry");
                    }
                });
                customEmptyView.findViewById(R.id.img_empty).setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        presenter.requestList(0, "retry");
                    }
                });
            }

            @Override
            public void onErrorView(View customErrorView) {
                customErrorView.findViewById(R.id.tv_retry).setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        presenter.requestList(0, "retry");
                    }
                });
            }

            @Override
            public void onContentView(View content) {
                // These are the only assignments of refreshLayout and recyclerView, so the grid
                // setup below works only if showContent has run this callback first.
                refreshLayout = (PullRefreshLayout) findViewById(R.id.pullRefreshLayout);
                recyclerView = (RecyclerViewWithHeaderAndFooter) findViewById(R.id.rv_ugc_videos);
            }
        });
        // Show each state once so its view gets set up, ending on the content view
        statusLayout.showEmpty();
        statusLayout.showError();
        statusLayout.showContent();


        // Two-column grid with 1 dp uniform spacing and a 300 ms add animation for new items.
        layoutManager = new SafeStaggeredGridLayoutManager(2, 1);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.addItemDecoration(new UniformSpacingDecoration(2, DeviceUtils.dipToPx(1.0F, getContext())));
        RecyclerView.ItemAnimator itemAnimator = new DefaultItemAnimator();
        itemAnimator.setAddDuration(300L);
        recyclerView.setItemAnimator(itemAnimator);
        // Tells RecyclerView that adapter changes don't alter its own size, so item updates need
        // no relayout of the list view itself.
        recyclerView.setHasFixedSize(true);
        // The presenter owns the adapter; this view only attaches it.
        recyclerView.setAdapter(presenter.getAdapter());
        recyclerView.setOnScrollCallback(new RecyclerViewWithHeaderAndFooter.OnScrollCallback() {
            @Override
            public void onScrollStateChanged(RecyclerView rv, int state) {
                // 0 is RecyclerView's idle state: reporting runs at once, preloading runs 10 ms
                // later, and the scroll-up timer starts.
                if (state == 0) {
                    presenter.reportFeedShow();
                    presenter.reportExposure();
                    // Captured now, so the delayed preload uses the position at idle time even if
                    // scrolling resumes within the 10 ms.
                    final int firstVisible = recyclerView.getFirstVisibleItemPosition();
                    postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            presenter.preloadVideos(firstVisible);
                            presenter.preloadImages();
                        }
                    }, 10);
                    // Each idle state posts another copy; removeCallbacks cancels every pending
                    // copy once scrolling starts again.
                    postDelayed(idleScrollUpRunnable, 5000);
                } else {
                    removeCallbacks(idleScrollUpRunnable);
                }
            }

            @Override
            public void onReachTop() {
            }

            @Override
            public void onReachBottom() {
                // Reaching the bottom and a change in item count both ask for the next page with
                // way scroll_to_bottom, the only way for which UgcFeedLoader keeps a scene's
                // stored page.
                presenter.loadMore("scroll_to_bottom");
            }

            @Override
            public void onScrolled(RecyclerView rv, int dx, int dy) {
            }

            @Override
            public void onScrolledUp(RecyclerView rv, int dy) {
                presenter.handleScrollUp(rv, dy);
            }

            @Override
            public void onScrolledDown(RecyclerView rv, int dy) {
                presenter.handleScrollDown(rv, dy);
            }

            @Override
            public void onItemCountChanged() {
                presenter.loadMore("scroll_to_bottom");
            }
        });
        refreshLayout.setRunnable(new Runnable() {
            @Override
            public void run() {
                // A pull while a request is loading just ends the spinner; otherwise it sends a
                // type 1 request, a type for which updateRefreshBar later stops the spinner.
                if (presenter.isLoading()) {
                    refreshLayout.stopRefreshing();
                } else {
                    presenter.requestList(1, "pull");
                }
            }
        });

        // First load is a type 0 request, with the spinner started by hand since updateRefreshBar
        // stops it for types 0 and 1.
        presenter.requestList(0, "normal");
        presenter.loadNotShownVideos();
        refreshLayout.startRefreshing();
    }


    public FeedListPresenter getPresenter() {
        return this.presenter;
    }

    /**
     * Returns false only for state 3 while listState is 0, after hiding the footer and its
     * spinner; any other state returns true, and states other than 0, 1 and 3 change nothing.
     * Example: listState 1 and state 3 show both views and return true.
     */
    public boolean handleState(int state) {
        switch (state) {
            case 0:
            case 1:
                // Only state 0 swaps the status layout to its loading view; both 0 and 1 reset
                // listState to 1.
                if (state == 0 && statusLayout != null) {
                    statusLayout.showLoading();
                }
                this.listState = 1;
                break;
            case 3:
                if (loadingView != null) {
                    loadingView.setVisibility(View.VISIBLE);
                }
                if (this.listState == 0) {
                    if (loadingView != null) {
                        loadingView.setVisibility(View.GONE);
                    }
                    if (loadMoreView != null) {
                        loadMoreView.setVisibility(View.GONE);
                    }
                    return false;
                } else {
                    if (loadingView != null) {
                        loadingView.setVisibility(View.VISIBLE);
                    }
                    if (loadMoreView != null) {
                        loadMoreView.setVisibility(View.VISIBLE);
                    }
                }
                break;
        }
        return true;
    }


    /**
     * Refresh bar first, then footer; an invalid request type throws in updateRefreshBar, so the
     * footer is then left unchanged.
     */
    public void onRequestFinished(int requestType, int reqSize) {
        updateRefreshBar(requestType);
        updateLoadingBar(reqSize);
    }

    /**
     * Types 0 and 1 stop the pull-to-refresh spinner, 3 leaves it as it is, and any other value
     * throws; for example 2 gives a RuntimeException.
     */
    private void updateRefreshBar(int requestType) {
        switch (requestType) {
            case 0:
                if (this.refreshLayout != null) {
                    this.refreshLayout.stopRefreshing();
                    return;
                }
                return;
            case 1:
                if (this.refreshLayout != null) {
                    this.refreshLayout.stopRefreshing();
                    return;
                }
                return;
            case 3:
                return;
            default:
                throw new RuntimeException("request type invalid" + requestType);
        }
    }

    private void updateLoadingBar(int resultSize) {
        Logger.logObject("jdoe", "updateLoadingBarAndMoreWhenFinishRequest");
        // The footer is removed only when the request brought no items and listState is 0;
        // otherwise it stays shown with the spinner INVISIBLE, which keeps its space. Example:
        // listState 1 and resultSize 0 still shows the footer.
        if (resultSize <= 0 && this.listState == 0) {
            if (this.loadingView != null) {
                this.loadingView.setVisibility(View.GONE);
            }
            if (this.loadMoreView != null) {
                this.loadMoreView.setVisibility(View.GONE);
                return;
            }
            return;
        }
        if (this.loadingView != null) {
            this.loadingView.setVisibility(View.INVISIBLE);
        }
        if (this.loadMoreView != null) {
            this.loadMoreView.setVisibility(View.VISIBLE);
        }
    }

    public void showNetworkError() {
        Toast.makeText(getContext(), R.string.g_network_error, Toast.LENGTH_SHORT).show();
    }

    protected void resetScroll() {
        // Does nothing before the content callback has set recyclerView.
        if (this.recyclerView != null) {
            this.recyclerView.scrollToPosition(0);
        }
    }

    public boolean isLoadingBarHidden() {
        // Both INVISIBLE and GONE count as hidden. Returns false before the footer has been
        // inflated.
        return this.loadingView != null && this.loadingView.getVisibility() != View.VISIBLE;
    }

    public int getItemWidth() {
        return this.itemWidth;
    }

    public int getItemWidthOffset() {
        return this.itemWidthOffset;
    }

    public int getItemRadius() {
        return this.itemRadius;
    }

    public View getLoadMoreLayout() {
        return this.loadMoreView;
    }

    public RecyclerViewWithHeaderAndFooter getRecyclerView() {
        return this.recyclerView;
    }

    @Override
    public String getTitle() {
        return getContext().getString(R.string.ugc_tab_popular);
    }

    public String getScene() {
        return this.presenter.getRefer();
    }

    @Override
    public String getTabTitle() {
        // Fixed English title, unlike getTitle, which reads a localized string resource.
        return "Popular";
    }

    @Override
    public void onTabVisibilityChanged(boolean isVisible, int type) {
        // A tab switch reloads only when online and after inflation has set refreshLayout: scroll
        // to the top, start the spinner, send a type 1 request, then log the tab type.
        if (isVisible && NetworkUtils.isNetworkAvailable() && this.refreshLayout != null) {
            resetScroll();
            refreshLayout.startRefreshing();
            presenter.requestList(1, "bottom_tab");
            Analytics.getInstance().logEvent("ugc_video", "action", "feed_click_tab", "type", type);
        }
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Destroys the presenter whenever the view leaves the window.
        if (this.presenter != null) {
            this.presenter.destroy();
        }
    }

    @Override
    public void onPageShown() {
        this.pageShown = true;
        // Starts the presenter even if this view is not visible at the moment.
        this.presenter.start();
    }

    @Override
    public void onPageHidden() {
        // While pageShown is false, visibility changes neither start nor stop the
        // presenter until onPageShown runs.
        this.pageShown = false;
        this.presenter.stop();
    }

    @Override
    protected void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        if (this.pageShown) {
            // Any visibility other than VISIBLE stops the presenter.
            if (visibility == View.VISIBLE) {
                this.presenter.start();
            } else {
                this.presenter.stop();
            }
        }
    }
}
