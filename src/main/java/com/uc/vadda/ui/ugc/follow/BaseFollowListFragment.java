/*
 * Base screen for a paged list of users, with a header, a state view that switches among loading,
 * empty, error and content, pull-to-refresh and an auto-loading footer. onViewCreated builds the
 * views and starts the first load. Subclasses override loadData to send the request: they call
 * handleStateChange first and later onDataLoaded or onLoadFailed, which set the state view and
 * footer. The shared fields requesting, nextPage and destroyed link request callbacks to the UI,
 * and follow events from EventBus trigger a reload.
 */
package com.uc.vadda.ui.ugc.follow;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.uc.vadda.R;
import com.uc.vadda.common.Analytics;
import com.uc.vadda.common.VisibilityFragment;
import com.uc.vadda.entity.UGCFollow;
import com.uc.vadda.entity.event.UGCFollowEvent;
import com.uc.vadda.manager.NavigationUtils;
import com.uc.vadda.manager.login.LoginManager;
import com.uc.vadda.network.RequestTask;
import com.uc.vadda.router.api.RouterManager;
import com.uc.vadda.ui.ugc.UgcUtils;
import com.uc.vadda.util.DeviceUtils;
import com.uc.vadda.util.NetworkUtils;
import com.uc.vadda.widgets.PullRefreshLayout;
import com.uc.vadda.widgets.header.HeaderView;
import com.uc.vadda.widgets.recyclerview.BaseRecyclerAdapter;
import com.uc.vadda.widgets.recyclerview.SafeLinearLayoutManager;
import com.uc.vadda.widgets.recyclerview.decoration.TopSpacingDecoration;
import com.uc.vadda.widgets.recyclerview.RecyclerViewWithHeaderAndFooter;
import com.uc.vadda.widgets.statelayout.MultipleStatusView;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public abstract class BaseFollowListFragment extends VisibilityFragment {
    protected View rootView;
    protected MultipleStatusView statusView;
    protected PullRefreshLayout refreshLayout;
    protected RecyclerViewWithHeaderAndFooter recyclerView;
    /**
     * Items currently shown. Subclasses clear it for normal and refresh loads and append to it for
     * load-more, in step with the adapter.
     */
    protected List<UGCFollow> follows;
    protected FollowAdapter adapter;

    protected View loadingMoreView;
    protected View loadingView;
    protected RecyclerView.LayoutManager layoutManager;
    /**
     * True while a request is in flight. Retry, pull-to-refresh and load-more all check it before
     * starting another request.
     */
    protected boolean requesting;
    /**
     * Page to ask for next. Normal and refresh loads reset it to 1, and 0 marks that no further
     * page exists, which stops load-more in handleStateChange.
     */
    protected int nextPage = 1;
    /**
     * Set in onDestroyView() so request callbacks that arrive late skip UI work.
     */
    protected boolean destroyed;
    protected HeaderView headerView;
    protected RequestTask request;
    
    protected Activity activity;
    /**
     * Where the screen was opened from. It is passed to the adapter, and when it equals "chat" a
     * row tap opens a chat instead of the user's profile.
     */
    protected String refer = "UGCMe";
    public void setRefer(String refer) {
        this.refer = refer;
    }

    //------------------提供自定义的属性和方法-------------------------------
    public abstract int getTitleRes();

    /**
     * Page name used as the scene in the adapter, in profile navigation and in the tracking
     * events.
     */
    public abstract String getScene();

    /**
     * Hook for subclasses to fill in the empty-state view; the base leaves it unchanged.
     */
    protected void bindEmptyView(View emptyView) {

    }
    //------------------提供自定义的属性和方法 end-------------------------------


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.ugc_me_follow_fragment, container, false);
        initHeader();
        // Registered here and unregistered in onDestroyView, which ties the subscription to the
        // view's lifetime.
        EventBus.getDefault().register(this);
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        activity = getActivity();
        handler = new Handler();
        // Reset because the fragment can build a new view after an earlier onDestroyView set it.
        destroyed = false;
        follows = new ArrayList<>();
        statusView = (MultipleStatusView) rootView.findViewById(R.id.state_layout);
        statusView.setOnMultipleStatusListener(new MultipleStatusView.StatusListener() {
            @Override
            public void onEmptyView(View emptyView) {
                bindEmptyView(emptyView);
            }

            @Override
            public void onErrorView(View errorView) {
                errorView.findViewById(R.id.tv_retry).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (!requesting) {
                            loadData(REQUEST_NORMAL, "retry");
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
        // refreshLayout and recyclerView are assigned only in onContentView, so content must be
        // shown before the recycler setup below uses them. It is shown last so that it is the
        // state left on screen.
        statusView.showEmpty();
        statusView.showError();
        statusView.showContent();

        // Footer holding the spinner. It is inflated with no parent, so its layout params are set
        // by hand before it is added to the adapter.
        loadingMoreView = LayoutInflater.from(getContext()).inflate(R.layout.loading_more_lottie, null);
        loadingView = loadingMoreView.findViewById(R.id.loading_view);

        // 布局和分隔线
        layoutManager = new SafeLinearLayoutManager(getContext());

        recyclerView.setLayoutManager(layoutManager);
        recyclerView.addItemDecoration(new TopSpacingDecoration(DeviceUtils.dipToPx(1.0F, activity), 0));
        RecyclerView.ItemAnimator itemAnimator = new android.support.v7.widget.DefaultItemAnimator();
        itemAnimator.setAddDuration(300L);
        recyclerView.setItemAnimator(itemAnimator);
        recyclerView.setHasFixedSize(true);

        // 适配器
        adapter = new FollowAdapter(getScene(), refer);
        adapter.setOnItemClickListener(new BaseRecyclerAdapter.OnItemClickListener<UGCFollow>() {
            @Override
            public void onItemClick(View view, UGCFollow follow, int adapterPosition) {
                // Ignores taps on rows with no user id, with id "0", or on the signed-in user's
                // own row.
                if (activity == null || follow == null || follow.mUserId == null || "0".equals(follow.mUserId) || follow.mUserId.equals(LoginManager.getUid())) {
                    return;
                }
                // From the chat entry, a tap opens a chat with that user and passes the follow
                // flag as a string. Otherwise it opens the user's profile.
                if("chat".equals(refer)) {
                    RouterManager.getPostcard("/Chat")
                            .withString("userid", follow.mUserId)
                            .withString("useravatar", follow.mUserAvatar)
                            .withString("username",follow.mUserName)
                            .withString("follow", String.valueOf(follow.mFollowFlag))
                            .withString("refer", "search")
                            .navigate();
                } else {
                    NavigationUtils.openUserInfo(activity, follow.mUserId, getScene());
                }
            }
        });
        loadingMoreView.setLayoutParams(new RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT, RecyclerView.LayoutParams.WRAP_CONTENT));
        adapter.addFooterView(loadingMoreView);
        recyclerView.setAdapter(adapter);
        recyclerView.setOnScrollCallback(new RecyclerViewWithHeaderAndFooter.OnScrollCallback() {
            @Override
            public void onScrolledUp(RecyclerView recyclerView, int dy) {
            }

            @Override
            public void onScrolledDown(RecyclerView recyclerView, int dy) {
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            }

            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
            }

            @Override
            public void onItemCountChanged() {
                // Load-more is driven by item-count changes, not by reaching the bottom.
                // tryLoadMore decides whether a page is actually requested.
                tryLoadMore("scroll_to_bottom");
            }

            @Override
            public void onReachBottom() {
            }

            @Override
            public void onReachTop() {
            }
        });

        refreshLayout.setRunnable(new Runnable() {
            @Override
            public void run() {
                // When a request is already running or the network is down, the spinner is stopped
                // so the pull does not hang.
                if (!requesting && NetworkUtils.isConnected()) {
                    loadData(REQUEST_REFRESH, "pull");
                } else if (refreshLayout != null) {
                    refreshLayout.stopRefreshing();
                }
            }
        });

        // First load: shows the loading state and starts from page 1.
        loadData(REQUEST_NORMAL, "normal");
    }

    private void initHeader() {
        headerView = (HeaderView) rootView.findViewById(R.id.header_view);
        headerView.setTitleRes(getTitleRes());
        headerView.setBackClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (getActivity() != null) {
                    getActivity().finish();
                }
            }
        });

    }


    /**
     * Prepares the UI and nextPage for a request of the given mode and returns whether the request
     * should go ahead. Only REQUEST_MORE can return false: with nextPage 0 it hides the footer and
     * no page is asked for. Normal loads show the loading state and, like refreshes, restart at
     * page 1. Other modes change nothing and return true.
     */
    protected boolean handleStateChange(int mode) {
        switch (mode) {
            case REQUEST_NORMAL:
                if (statusView != null) {
                    statusView.showLoading();
                }
                nextPage = 1;
                break;
            case REQUEST_MORE:
                if (loadingView != null) {
                    loadingView.setVisibility(View.VISIBLE);
                }
                if (nextPage == 0) {
                    if (loadingView != null) {
                        loadingView.setVisibility(View.GONE);
                    }
                    if (loadingMoreView != null) {
                        loadingMoreView.setVisibility(View.GONE);
                    }
                    return false;
                } else {
                    if (loadingView != null) {
                        loadingView.setVisibility(View.VISIBLE);
                    }
                    if (loadingMoreView != null) {
                        loadingMoreView.setVisibility(View.VISIBLE);
                    }
                }
                break;
            case REQUEST_REFRESH:
                nextPage = 1;
                break;
        }
        return true;
    }

    /**
     * Settles the footer once a request ends. The footer is hidden only when the last load brought
     * no items and nextPage is 0; otherwise the spinner turns invisible but the footer keeps its
     * space. Example: a load-more returning 20 rows leaves the footer visible, while one returning
     * 0 rows with nextPage 0 hides it. Unknown modes leave the footer alone.
     */
    protected void updateFooter(int mode, int totalCount) {
        boolean updated = false;
        switch (mode) {
            case REQUEST_REFRESH:
                if (refreshLayout != null) {
                    refreshLayout.stopRefreshing();
                }
                updated = true;
                break;
            case REQUEST_MORE:
                if (loadingView != null) {
                    loadingView.setVisibility(View.INVISIBLE);
                }
                updated = true;
                break;
            case REQUEST_NORMAL:
                updated = true;
                break;
            default:
                break;
        }
        if (updated) {
            if (totalCount <= 0 && nextPage == 0) {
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
    }

    /**
     * Mode values passed to loadData and matched in the switches; load-more is 3, not 2.
     */
    public static final int REQUEST_NORMAL = 0, REQUEST_REFRESH = 1, REQUEST_MORE = 3;


    /**
     * 异步请求列表:子类实现,不同列表,不同请求参数
     *
     * @param mode 0:正常请求  1:刷新(以第一页为准) 3:加载更多(自动计算当前页)
     * @param way  触发来源,如 normal、retry、pull、scroll_to_bottom
     */
    protected void loadData(final int mode, final String way) {

    }

    // 事件中心观察
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onUGCFollowEventMainThread(UGCFollowEvent event) {
        // A follow or unfollow event reloads the list, and the way label records which of the two
        // it was for tracking.
        if (event != null) {
            String way;
            if (event.isFollowing()) {
                way = "following";
            } else {
                way = "unfollow";
            }
            // Redraws the current rows right away. The reload below then replaces the data.
            adapter.notifyDataSetChanged();
            // With nothing shown, a normal load brings up the loading state. Otherwise a refresh
            // keeps the rows on screen while page 1 is fetched again.
            if(follows == null || follows.isEmpty()) {
                loadData(REQUEST_NORMAL, way);
            } else {
                loadData(REQUEST_REFRESH, way);
            }

        }
    }

    /**
     * 结束请求回调公共代码
     *
     * @param mode        请求方式
     */
    protected void onDataLoaded(int mode, int totalCount) {
        // Chooses empty or content from what the adapter holds, not from totalCount, so a
        // load-more returning no rows keeps the earlier rows showing. The null checks cover
        // callbacks that arrive after onDestroyView cleared statusView.
        if (adapter != null && statusView != null) {
            if (adapter.getDataCount() <= 0) {
                statusView.showEmpty();
            } else {
                statusView.showContent();
            }
        }
        updateFooter(mode, totalCount);
    }

    /**
     * 请求失败回调公共代码
     *
     * @param mode        请求方式
     */
    protected void onLoadFailed(int mode) {
        // The error state replaces the list only when no rows are shown. With rows present the
        // list stays and only the toast reports the failure. Passing 0 lets updateFooter hide the
        // footer when nextPage is 0.
        if (adapter != null && statusView != null) {
            if (adapter.getDataCount() <= 0) {
                statusView.showError();
            } else {
                statusView.showContent();
            }
        }
        updateFooter(mode, 0);
        Toast.makeText(getContext(), R.string.g_network_error, Toast.LENGTH_SHORT).show();
    }

    // 埋点上报
    protected synchronized void trackRequest(int mode, String way) {
        // Nothing is logged when the trigger source is empty. Each mode logs its own action along
        // with nextPage as it stands when the event is logged.
        if (!TextUtils.isEmpty(way)) {
            switch (mode) {
                case REQUEST_NORMAL:
                    Analytics.getInstance().logEvent("ugc_me_follow", "action", "request_list_first", "uid", UgcUtils.getLocalUid(), "scene", getScene(), "next_page_num", nextPage, "way", way);
                    break;
                case REQUEST_REFRESH:
                    Analytics.getInstance().logEvent("ugc_me_follow", "action", "request_list_refresh", "uid", UgcUtils.getLocalUid(), "scene", getScene(), "next_page_num", nextPage, "way", way);
                    break;
                case REQUEST_MORE:
                    Analytics.getInstance().logEvent("ugc_me_follow", "action", "request_list_more", "uid", UgcUtils.getLocalUid(), "scene", getScene(), "next_page_num", nextPage, "way", way);
                    break;
            }
        }
    }

    // 触底加载更多
    protected synchronized void tryLoadMore(String way) {
        // handleStateChange shows the spinner for load-more and updateFooter hides it again, so a
        // visible spinner means a page is on its way. The spinner must be hidden, requesting clear
        // and the network up before the next page is asked for.
        if (!requesting) {
            if (loadingView != null && loadingView.getVisibility() != View.VISIBLE) {
                if (NetworkUtils.isConnected()) {
                    loadData(REQUEST_MORE, way);
                }
            }
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        EventBus.getDefault().unregister(this);
        // Cancelling the pending request and setting destroyed keep late callbacks away from views
        // that are gone.
        if (request != null) {
            request.setCancelled(true);
        }
        destroyed = true;
        // Cleared so that later callbacks, which check statusView for null, skip updating a
        // destroyed view.
        statusView = null;
        rootView = null;
    }

}
