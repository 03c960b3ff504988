/*
 * Base fragment for an author's paged list of users. It builds a status layout and a
 * pull-to-refresh list with a load-more footer, and leaves the fetching to subclasses through
 * requestData and the empty-state text through setEmptyMessage. Every load carries a state code: 0
 * for the first or retry load, 1 for pull-to-refresh and 3 for the next page. The subclass in this
 * document calls handleLoadState before it requests and onLoadSuccess or onLoadFailed when the
 * result arrives. Those two calls switch between the empty, error and content views and settle the
 * footer through updateLoadingView. nextPage is the shared page cursor, and a value of 0 means no
 * further pages.
 */
package com.uc.vadda.ui.ugc.author;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.uc.vadda.R;
import com.uc.vadda.common.Analytics;
import com.uc.vadda.entity.UGCFollow;
import com.uc.vadda.manager.NavigationUtils;
import com.uc.vadda.manager.login.LoginManager;
import com.uc.vadda.ui.ugc.UgcUtils;
import com.uc.vadda.util.DeviceUtils;
import com.uc.vadda.util.NetworkUtils;
import com.uc.vadda.widgets.PullRefreshLayout;
import com.uc.vadda.widgets.recyclerview.BaseRecyclerAdapter;
import com.uc.vadda.widgets.recyclerview.RecyclerViewWithHeaderAndFooter;
import com.uc.vadda.widgets.recyclerview.SafeLinearLayoutManager;
import com.uc.vadda.widgets.recyclerview.decoration.TopSpacingDecoration;
import com.uc.vadda.widgets.statelayout.MultipleStatusView;

import java.util.ArrayList;
import java.util.List;

public abstract class AbstractAuthorListFragment extends AuthorTabFragment {

    /**
     * Shows the loaded users with loadingMoreView as its footer. Its data count, not the response,
     * decides between the empty or error view and the content view.
     */
    protected FanListAdapter adapter;

    /**
     * Read from the "refer" argument. It becomes an empty string when the key is absent and stays
     * null when the fragment has no arguments. It is handed to the adapter.
     */
    private String refer;

    /**
     * Set true in onDestroyView. Result callbacks check it so that a late response does not touch
     * views that have been released.
     */
    protected boolean destroyed;

    /**
     * Taken from authorHost when the view is created. It stays null without a host, and the
     * subclass here then makes no request.
     */
    protected String userId;

    protected Activity activity;

    protected View rootView;

    protected MultipleStatusView stateLayout;

    protected PullRefreshLayout refreshLayout;

    protected RecyclerViewWithHeaderAndFooter recyclerView;

    protected RecyclerView.LayoutManager layoutManager;

    protected View loadingMoreView;

    protected View loadingView;

    /**
     * Page to request next. States 0 and 1 reset it to 1, and each result overwrites it with the
     * server's next value. A value of 0 makes state-3 loads stop in handleLoadState.
     */
    protected int nextPage = 1;

    /**
     * True while a request is in flight. Retry, pull-to-refresh and load-more all check it so that
     * a second request does not overlap the first.
     */
    protected boolean loading;

    /**
     * Copy of the rows the subclass puts in the adapter. It is cleared and refilled for states 0
     * and 1, and appended to for paging.
     */
    protected List<UGCFollow> follows;

    /**
     * Bottom margin given to the footer when it collapses because no pages remain.
     */
    private int loadingMarginPx;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.ugc_video_author_fragment, container, false);
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        activity = getActivity();
        // Resets the flag when the same fragment instance gets a new view after an earlier
        // onDestroyView.
        destroyed = false;

        Bundle bundle = getArguments();
        if (bundle != null) {
            refer = bundle.getString("refer", "");
        }
        // Created in onViewCreated, so it is bound to the main thread's looper. Runnables that the
        // subclass posts to it run there.
        handler = new Handler();

        if (authorHost != null) {
            userId = authorHost.getAuthorId();
        }

        loadingMarginPx = getResources().getDimensionPixelOffset(R.dimen.general_size_41dp);

        follows = new ArrayList<>();
        stateLayout = (MultipleStatusView) rootView.findViewById(R.id.state_layout);
        stateLayout.setOnMultipleStatusListener(new MultipleStatusView.StatusListener() {

            @Override
            public void onEmptyView(View emptyView) {
                // The message text comes from the subclass, so each list can word its own empty
                // state.
                setEmptyMessage((TextView) emptyView.findViewById(R.id.tv_message));
            }

            @Override
            public void onErrorView(View errorView) {
                View retryView = errorView.findViewById(R.id.tv_retry);
                retryView.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // Taps are ignored while a load is running, so a retry cannot start a
                        // second request alongside it.
                        if (!loading) {
                            requestData(0, "retry");
                        }
                    }
                });
            }

            @Override
            public void onContentView(View contentView) {
                refreshLayout = (PullRefreshLayout) contentView.findViewById(R.id.pullRefreshLayout);
                recyclerView = (RecyclerViewWithHeaderAndFooter) contentView.findViewById(R.id.rv_ugc_videos);
            }
        });

        // recyclerView and refreshLayout are assigned only in onContentView, so showContent must
        // run before they are used below. Ending on showContent leaves the list visible while the
        // first load starts.
        stateLayout.showEmpty();
        stateLayout.showError();
        stateLayout.showContent();

        // Inflated without a parent, so the footer has no layout params until setLoadingHeight
        // creates RecyclerView params for it.
        loadingMoreView = LayoutInflater.from(getContext()).inflate(R.layout.loading_more_lottie_author, null);
        loadingView = loadingMoreView.findViewById(R.id.loading_view);
        layoutManager = new SafeLinearLayoutManager(getContext());
        recyclerView.setLayoutManager(layoutManager);
        final int dp1 = DeviceUtils.dipToPx(1.0F, activity);
        recyclerView.addItemDecoration(new TopSpacingDecoration(dp1, 0));
        RecyclerView.ItemAnimator itemAnimator = new DefaultItemAnimator();
        itemAnimator.setAddDuration(300L);
        recyclerView.setItemAnimator(itemAnimator);
        recyclerView.setHasFixedSize(true);

        adapter = new FanListAdapter(getSourceType(), refer);
        adapter.setOnItemClickListener(new BaseRecyclerAdapter.OnItemClickListener<UGCFollow>() {

            @Override
            public void onItemClick(View v, UGCFollow item, int position) {
                // Opens a profile only for a usable id. A null id, the literal "0" and the
                // signed-in user's own id are skipped.
                if (AbstractAuthorListFragment.this.activity != null && item != null
                        && item.mUserId != null && !"0".equals(item.mUserId)
                        && !item.mUserId.equals(LoginManager.getUid())) {
                    NavigationUtils.openUserInfo(AbstractAuthorListFragment.this.activity,
                            item.mUserId, getSourceType());
                }
            }
        });

        adapter.addFooterView(loadingMoreView);
        recyclerView.setAdapter(adapter);
        recyclerView.setOnScrollCallback(new RecyclerViewWithHeaderAndFooter.OnScrollCallback() {

            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
            }

            @Override
            public void onReachTop() {
            }

            @Override
            public void onReachBottom() {
                // Every bottom-reach goes through the loadMore gate, which drops it while a page
                // is already loading or when the device is offline.
                loadMore("scroll_to_bottom");
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            }

            @Override
            public void onScrolledUp(RecyclerView recyclerView, int dy) {
            }

            @Override
            public void onScrolledDown(RecyclerView recyclerView, int dy) {
            }

            @Override
            public void onItemCountChanged() {
            }
        });

        refreshLayout.setRunnable(new Runnable() {

            @Override
            public void run() {
                // A refresh (state 1) starts only when the fragment is idle and online. Otherwise
                // the spinner is stopped at once so the pull does not hang.
                if (!loading && NetworkUtils.isNetworkAvailable()) {
                    requestData(1, "pull");
                } else if (refreshLayout != null) {
                    refreshLayout.stopRefreshing();
                }
            }
        });

        // The first load uses state 0, so handleLoadState puts the loading view over the content
        // view that was just shown.
        requestData(0, "normal");
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        destroyed = true;
        // Nulled here, which is why the load handlers check stateLayout before using it.
        stateLayout = null;
        rootView = null;
    }

    /**
     * Sizes the footer. When the footer has no params, it creates full-width RecyclerView params.
     * Otherwise it writes the height and margin and calls setLayoutParams only when the height
     * changes, so repeated calls with the same height do nothing.
     */
    private void setLoadingHeight(int height, int bottomMargin) {
        RecyclerView.LayoutParams layoutParams = (RecyclerView.LayoutParams) loadingMoreView.getLayoutParams();
        if (layoutParams == null) {
            layoutParams = new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height);
            layoutParams.bottomMargin = bottomMargin;
            loadingMoreView.setLayoutParams(layoutParams);
        } else if (layoutParams.height != height) {
            layoutParams.height = height;
            layoutParams.bottomMargin = bottomMargin;
            loadingMoreView.setLayoutParams(layoutParams);
        }
    }

    /**
     * Prepares the UI for a load and returns whether the request should go ahead. States 0 and 1,
     * and any unknown code, return true. Example: after a result with next 0, a state-3 call hides
     * the spinner, collapses the footer to height 0 with loadingMarginPx below it, and returns
     * false, so no request is made.
     */
    protected boolean handleLoadState(int loadState) {
        switch (loadState) {
            case 0:
                if (stateLayout != null) {
                    stateLayout.showLoading();
                }
                nextPage = 1;
                break;
            case 1:
                nextPage = 1;
                break;
            case 3:
                // While the spinner is VISIBLE, loadMore rejects new calls; updateLoadingView
                // later hides it again.
                if (loadingView != null) {
                    loadingView.setVisibility(View.VISIBLE);
                }
                if (nextPage == 0) {
                    if (loadingView != null) {
                        loadingView.setVisibility(View.GONE);
                    }
                    setLoadingHeight(0, loadingMarginPx);
                    return false;
                } else {
                    if (loadingView != null) {
                        loadingView.setVisibility(View.VISIBLE);
                    }
                    // Pages remain, so the footer is restored to WRAP_CONTENT in case an earlier
                    // call collapsed it.
                    setLoadingHeight(ViewGroup.LayoutParams.WRAP_CONTENT, 0);
                }
                break;
        }
        return true;
    }

    /**
     * Settles the footer after a load of state 0, 1 or 3; other codes change nothing. With pages
     * left, the spinner becomes INVISIBLE, which keeps its space, and the footer returns to
     * WRAP_CONTENT. With nextPage 0, the spinner becomes GONE and the footer keeps its current
     * height.
     */
    protected void updateLoadingView(int loadState) {
        boolean isLoadComplete = false;
        switch (loadState) {
            case 0:
                isLoadComplete = true;
                break;
            case 1:
                isLoadComplete = true;
                if (refreshLayout != null) {
                    // Only a pull-to-refresh started the refresh spinner, so only state 1 stops
                    // it.
                    refreshLayout.stopRefreshing();
                }
                break;
            case 3:
                isLoadComplete = true;
                if (loadingView != null) {
                    loadingView.setVisibility(View.INVISIBLE);
                }
                break;
        }

        if (isLoadComplete) {
            if (nextPage == 0) {
                if (loadingView != null) {
                    loadingView.setVisibility(View.GONE);
                }
            } else {
                if (loadingView != null) {
                    loadingView.setVisibility(View.INVISIBLE);
                }
                setLoadingHeight(ViewGroup.LayoutParams.WRAP_CONTENT, 0);
            }
        }
    }

    /**
     * An adapter with zero rows shows the empty view even though the request succeeded.
     */
    protected void onLoadSuccess(int loadState) {
        if (adapter != null && stateLayout != null) {
            if (adapter.getDataCount() <= 0) {
                stateLayout.showEmpty();
            } else {
                stateLayout.showContent();
            }
        }
        updateLoadingView(loadState);
    }

    /**
     * Rows already in the list stay visible on failure. Only an empty list switches to the error
     * view with its retry button, and the network-error toast appears in both cases.
     */
    protected void onLoadFailed(int loadState) {
        if (adapter != null && stateLayout != null) {
            if (adapter.getDataCount() <= 0) {
                stateLayout.showError();
            } else {
                stateLayout.showContent();
            }
        }
        updateLoadingView(loadState);
        Toast.makeText(getContext(), R.string.g_network_error, Toast.LENGTH_SHORT).show();
    }

    /**
     * Logs one analytics event per request, named by the state, together with the page cursor at
     * the moment it runs and the trigger label. An empty label or an unknown state logs nothing.
     */
    protected synchronized void reportRequest(int loadState, String from) {
        if (!TextUtils.isEmpty(from)) {
            switch (loadState) {
                case 0:
                    // 首次加载或者重试加载
                    Analytics.getInstance().logEvent("ugc_video", "action", "request_list_first", "uid",
                            UgcUtils.getLocalUid(), "refer", getSourceType(), "next_page_num", nextPage, "way",
                            from);
                    break;
                case 1:
                    // 下拉刷新列表
                    Analytics.getInstance().logEvent("ugc_video", "action", "request_list_refresh", "uid",
                            UgcUtils.getLocalUid(), "refer", getSourceType(), "next_page_num", nextPage, "way",
                                    from);
                    break;
                case 3:
                    // 上拉加载列表
                    Analytics.getInstance().logEvent("ugc_video", "action", "request_list_more", "uid",
                            UgcUtils.getLocalUid(), "refer", getSourceType(), "next_page_num", nextPage, "way",
                            from);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Starts a state-3 load only when the fragment is idle, online and the spinner is not visible.
     * handleLoadState makes the spinner VISIBLE for the length of a page load, so extra
     * bottom-reach callbacks during it are ignored.
     */
    protected synchronized void loadMore(String from) {
        if (!loading && loadingView != null) {
            if (loadingView.getVisibility() != View.VISIBLE) {
                if (NetworkUtils.isNetworkAvailable()) {
                    requestData(3, from);
                }
            }
        }
    }

    @Override
    public View getScrollableView() {
        // Null until onViewCreated has shown the content view and looked up the list.
        return recyclerView;
    }

    /**
     * Fills the message text when the status layout hands over its empty view.
     */
    protected abstract void setEmptyMessage(TextView emptyView);

    /**
     * Fetches data for the given load state (0, 1 or 3). from is a trigger label such as "normal",
     * "retry", "pull" or "scroll_to_bottom" and is passed to reportRequest.
     */
    protected abstract void requestData(int requestType, String from);
}
