/*
 * Shows one tab of a user rank list: a pull-to-refresh list of users inside a status view that
 * switches among loading, empty, error and content pages, with a spinner footer for paging. Every
 * load in this class goes through loadData with a mode: 0 for first load or retry, 1 for pull, 3
 * for more. updateLoadingState, onLoadSuccess and onLoadError are protected helpers for use around
 * a request, and they keep page, the status page and the footer in step. The first load runs once
 * the tab is both visible and has its views, whichever comes last, and TabListener receives scroll
 * direction and the current user.
 */
package com.uc.vadda.ui.ugc.rank;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.uc.vadda.R;
import com.uc.vadda.common.Analytics;
import com.uc.vadda.common.VisibilityFragment;
import com.uc.vadda.entity.User;
import com.uc.vadda.manager.NavigationUtils;
import com.uc.vadda.network.RequestTask;
import com.uc.vadda.ui.ugc.UgcUtils;
import com.uc.vadda.util.DeviceUtils;
import com.uc.vadda.util.NetworkUtils;
import com.uc.vadda.widgets.PullRefreshLayout;
import com.uc.vadda.widgets.recyclerview.BaseRecyclerAdapter;
import com.uc.vadda.widgets.recyclerview.RecyclerViewWithHeaderAndFooter;
import com.uc.vadda.widgets.recyclerview.SafeLinearLayoutManager;
import com.uc.vadda.widgets.statelayout.MultipleStatusView;

import java.util.ArrayList;
import java.util.List;

public abstract class BaseRankListFragment extends  VisibilityFragment {

    protected RankAdapter adapter;
    /**
     * Next page number to request. Modes 0 and 1 reset it to 1, and a value of 0 is read as having
     * no further page, which hides the footer and makes updateLoadingState(3) return false.
     */
    protected int page = 1;

    protected View rootView;
    protected MultipleStatusView statusView;
    protected PullRefreshLayout refreshLayout;
    protected RecyclerViewWithHeaderAndFooter recyclerView;

    protected View loadingMoreView;
    protected View loadingView;

    protected Activity activity;

    /**
     * True from onDestroyView until the next onViewCreated.
     */
    protected boolean destroyed;

    /**
     * Read before retry, pull and load-more so that a second load does not start while one is
     * running.
     */
    protected boolean isLoading;

    protected String refer = "";
    protected User currentUser;

    protected List<User> users;

    /**
     * Starts true so that the first visible moment with views triggers a load; onPageSelected sets
     * it true again for tabs that lose selection.
     */
    private boolean pendingFirstLoad = true;

    /**
     * Position of this tab, read from the key_index argument (0 when absent). It is matched in
     * onPageSelected and passed to the listener.
     */
    protected int index;

    protected TabListener listener;

    /**
     * Stays false until a first or pull load has finished, whether it succeeded or failed; until
     * then notifyListener sends nothing.
     */
    protected boolean pendingNotify;
    /**
     * scrolledUp and scrollDistance together track a run of scroll events in one direction; see
     * onScrolledUp.
     */
    private boolean scrolledUp;
    private int scrollDistance;

    protected RecyclerView.LayoutManager layoutManager;

    /**
     * Marked cancelled in onDestroyView so that a request still running when the views go away is
     * flagged.
     */
    protected RequestTask request;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        rootView = inflater.inflate(R.layout.ugc_me_follow_fragment, container, false);
        // The list layout is the follow lists'; here the rank screen's own title bar holds back and tabs.
        rootView.findViewById(R.id.header_view).setVisibility(View.GONE);
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Bundle arguments = getArguments();
        if (arguments != null) {
            refer = arguments.getString("key_refer", "");
            index = arguments.getInt("key_index");
        }

        activity = getActivity();
        handler = new Handler();

        destroyed = false;

        // A fresh list is created with each new view hierarchy, so users from an earlier view are
        // not kept.
        users = new ArrayList<>();

        statusView = (MultipleStatusView) rootView.findViewById(R.id.state_layout);
        // MultipleStatusView inflates each state's layout separately, so the views inside each
        // page are bound in these callbacks rather than from rootView.
        statusView.setOnMultipleStatusListener(new MultipleStatusView.StatusListener() {
            @Override
            public void onEmptyView(View emptyView) {
                onEmptyViewShown(emptyView);
            }

            @Override
            public void onErrorView(View errorView) {
                errorView.findViewById(R.id.tv_retry).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // A retry uses mode 0, so the loading page shows and page returns to 1;
                        // taps during a running load are ignored.
                        if (!isLoading) {
                            loadData(0, "retry");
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

        // Show every state once so the listener binds the views of each layout
        statusView.showEmpty();
        statusView.showError();
        // Content is shown last so that it is the page on screen and recyclerView and
        // refreshLayout are bound before they are used below.
        statusView.showContent();

        // The footer is inflated without a parent, so it gets its layout params further down
        // before it is added.
        loadingMoreView = LayoutInflater.from(getContext()).inflate(R.layout.loading_more_lottie, null);

        // The inner spinner's visibility also tells loadMore whether a page is being fetched: it
        // must not be VISIBLE for another load-more to start.
        loadingView = loadingMoreView.findViewById(R.id.loading_view);

        layoutManager = new SafeLinearLayoutManager(getContext());
        recyclerView.setLayoutManager(layoutManager);
        // The decoration draws a half-dp divider between normal rows and uses a 4dp spacing unit
        // around the top three cards.
        recyclerView.addItemDecoration(new RankItemDecoration(activity, DeviceUtils.dipToPx(.5f, activity), DeviceUtils.dipToPx(4, activity)));
        DefaultItemAnimator itemAnimator = new DefaultItemAnimator();
        itemAnimator.setAddDuration(300L);
        recyclerView.setItemAnimator(itemAnimator);


        // Tells RecyclerView that changes to the adapter's contents do not change its own size, so
        // those changes do not force a full relayout.
        recyclerView.setHasFixedSize(true);

        adapter = new RankAdapter(getScene(), refer, new BaseRecyclerAdapter.OnItemClickListener<User>() {
            @Override
            public void onItemClick(View view, User entry, int position) {
                if (entry != null) {
                    // Rows without a user are ignored; otherwise the profile opens tagged with
                    // this tab's scene.
                    NavigationUtils.openUserInfo(activity, entry.getUid(), getScene());
                }
            }
        });

        // Full width and wrap-content height make the footer span the list under the last row.
        loadingMoreView.setLayoutParams(new RecyclerView.LayoutParams(
                RecyclerView.LayoutParams.MATCH_PARENT, RecyclerView.LayoutParams.WRAP_CONTENT));
        // The footer is added before the adapter is attached, so the first layout already includes
        // it.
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
                // Reaching the bottom only asks for a page; loadMore decides whether one is
                // actually fetched.
                loadMore("scroll_to_bottom");
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            }

            @Override
            public void onScrolledUp(RecyclerView recyclerView, int dy) {
                // scrolledUp holds the direction of the last scroll, true for up. The first
                // event in a new direction only flips the flag and resets the distance, dropping
                // that event's dy. For example, up deltas of 10, 10 and 15 after a down scroll
                // give 0, then 10, then 25: the listener fires on the third event and on each
                // later up event.
                if (scrolledUp) {
                    scrollDistance += dy;
                    if (Math.abs(scrollDistance) > 20) {
                        if (listener != null) {
                            listener.onScrollDirectionChanged(true);
                        }
                    }
                } else {
                    scrolledUp = true;
                    scrollDistance = 0;
                }
            }

            @Override
            public void onItemCountChanged() {
            }

            @Override
            public void onScrolledDown(RecyclerView recyclerView, int dy) {
                // This mirrors onScrolledUp: the first down event after an up scroll only resets
                // the tracking, and later down events add up until they pass 20 pixels.
                if (!scrolledUp) {
                    scrollDistance += dy;
                    if (Math.abs(scrollDistance) > 20) {
                        if (listener != null) {
                            listener.onScrollDirectionChanged(false);
                        }
                    }
                } else {
                    scrolledUp = false;
                    scrollDistance = 0;
                }
            }
        });

        refreshLayout.setRunnable(new Runnable() {
            @Override
            public void run() {
                // A pull starts a mode 1 load only when the fragment is idle and the network is
                // available; otherwise the spinner is stopped at once instead of being left
                // spinning.
                if (!isLoading && NetworkUtils.isNetworkAvailable()) {
                    loadData(1, "pull");
                } else {
                    if (refreshLayout != null) {
                        refreshLayout.stopRefreshing();
                    }
                }
            }
        });

        // Every first load clears pendingFirstLoad, so setUserVisibleHint() does not repeat it.
        if (getUserVisibleHint()) {
            pendingFirstLoad = false;
            loadData(0, "normal");
        } else {
            // The tab is not visible yet, so it shows the loading page until
            // setUserVisibleHint(true) starts the first load.
            statusView.showLoading();
        }
    }

    @Override
    public void setUserVisibleHint(boolean visible) {
        super.setUserVisibleHint(visible);
        // loadingMoreView is set only in onViewCreated(View, Bundle), so this skips loading until
        // the views exist.
        if (visible && pendingFirstLoad && loadingMoreView != null) {
            pendingFirstLoad = false;
            loadData(0, "normal");
        }
        // This is logged on every visible call, not only on the one that starts the first load.
        if (visible) {
            Analytics.getInstance().logEvent("ugc_tab_show",
                    "title", getTitle(),
                    "refer", refer,
                    "scene", getScene());
        }
    }

    /**
     * Called each time the empty page is shown; the base version leaves that page unchanged.
     */
    protected void onEmptyViewShown(View emptyView) {

    }

    /**
     * The base body does nothing. Retry, pull, scroll-to-bottom, first visibility and page
     * selection all call it, with mode 0, 1 or 3 and a tag naming the trigger.
     */
    protected void loadData(int mode, String way) {

    }

    public abstract String getTitle();

    public abstract String getScene();

    /**
     * Prepares the UI for a load of the given mode and returns whether it should go ahead. Mode 0
     * shows the loading page and mode 1 leaves the page as it is; both reset page to 1 and return
     * true. Mode 3 returns false only when page is 0. Any other mode changes nothing and returns
     * true.
     */
    protected boolean updateLoadingState(int type) {
        boolean update = true;
        switch (type) {
            case 0:
                if (statusView != null) {
                    statusView.showLoading();
                }
                page = 1;
                break;
            case 3:
                if (loadingView != null) {
                    loadingView.setVisibility(View.VISIBLE);
                }
                // With page at 0 there is nothing left to fetch, so the footer is removed from the
                // layout and the load is refused; otherwise the footer and its spinner are shown.
                if (page == 0) {
                    if (loadingView != null) {
                        loadingView.setVisibility(View.GONE);
                    }
                    if (loadingMoreView != null) {
                        loadingMoreView.setVisibility(View.GONE);
                    }
                    update = false;
                } else {
                    if (loadingView != null) {
                        loadingView.setVisibility(View.VISIBLE);
                    }
                    if (loadingMoreView != null) {
                        loadingMoreView.setVisibility(View.VISIBLE);
                    }
                }
                break;
            case 1:
                page = 1;
                break;
            default:
                break;
        }
        return update;
    }

    /**
     * Ends a load of the given mode: mode 3 hides the spinner and mode 1 stops the pull spinner.
     * For modes 0, 1 and 3 the footer then stays or goes, and any other mode leaves the footer
     * untouched.
     */
    protected void updateFooter(int type, int count) {
        boolean update = true;
        switch (type) {
            case 0:
                break;
            case 3:
                if (loadingView != null) {
                    loadingView.setVisibility(View.INVISIBLE);
                }
                break;
            case 1:
                if (refreshLayout != null) {
                    refreshLayout.stopRefreshing();
                }
                break;
            default:
                update = false;
                break;
        }
        if (update) {
            // The footer stays in the layout with an invisible spinner when rows arrived or more
            // pages may follow. For example, count 0 with page 0 removes it, while count 0 with
            // page 2 keeps it.
            if (count > 0 || page != 0) {
                if (loadingView != null) {
                    loadingView.setVisibility(View.INVISIBLE);
                }
                if (loadingMoreView != null) {
                    loadingMoreView.setVisibility(View.VISIBLE);
                }
            } else {
                if (loadingView != null) {
                    loadingView.setVisibility(View.GONE);
                }
                if (loadingMoreView != null) {
                    loadingMoreView.setVisibility(View.GONE);
                }
            }
        }
    }

    protected void onLoadSuccess(int type, int count) {
        if (adapter != null && statusView != null) {
            // The empty page shows only when the adapter holds no rows (its footer is not counted);
            // otherwise content stays, even when this load added nothing.
            if (adapter.getDataCount() <= 0) {
                statusView.showEmpty();
            } else {
                statusView.showContent();
            }
        }

        // Only first and pull loads mark the tab ready and report to the listener; load-more
        // results do not.
        if (type == 0 ||
                type == 1) {
            pendingNotify = true;
            notifyListener();
        }
        updateFooter(type, count);
    }

    protected void onLoadError(int type) {
        if (adapter != null && statusView != null) {
            // The error page replaces the list only when the adapter holds no rows; otherwise
            // loaded rows stay visible and only the toast shows.
            if (adapter.getDataCount() <= 0) {
                statusView.showError();
            } else {
                statusView.showContent();
            }
        }

        if (type == 0 ||
                type == 1) {
            pendingNotify = true;
            notifyListener();
        }
        updateFooter(type, 0);
        // The network-error toast shows on every failed load, including when the error page is
        // already showing.
        Toast.makeText(getContext(), R.string.g_network_error, Toast.LENGTH_SHORT).show();
    }

    /**
     * Logs one request event for modes 0, 3 or 1, with the current page as next_page_num. Nothing
     * is logged for other modes or for an empty or null action.
     */
    protected void trackRequest(int type, String action) {
        if (!TextUtils.isEmpty(action)) {
            switch (type) {
                case 0:
                    Analytics.getInstance().logEvent("ugc_request_list_first",
                            "uid", UgcUtils.getLocalUid(),
                            "refer", refer,
                            "scene", getScene(),
                            "next_page_num", page,
                            "way", action);
                    break;
                case 3:
                    Analytics.getInstance().logEvent("ugc_request_list_more",
                            "uid", UgcUtils.getLocalUid(),
                            "refer", refer,
                            "scene", getScene(),
                            "next_page_num", page,
                            "way", action);
                    break;
                case 1:
                    Analytics.getInstance().logEvent("ugc_request_list_refresh",
                            "uid", UgcUtils.getLocalUid(),
                            "refer", refer,
                            "scene", getScene(),
                            "next_page_num", page,
                            "way", action);
                    break;
                default:
                    break;
            }
        }
    }

    protected void loadMore(String way) {
        // Load-more needs no running load, a bound spinner that is not visible, and an available
        // network; any one failing turns the call into a no-op.
        if (!isLoading && loadingView != null
                && loadingView.getVisibility() != View.VISIBLE && NetworkUtils.isNetworkAvailable()) {
            loadData(3, way);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The request is marked cancelled before the view references are dropped.
        if (request != null) {
            request.setCancelled(true);
        }
        destroyed = true;
        // The helpers null-check statusView, so callbacks that arrive after this skip the status
        // page updates.
        statusView = null;
        rootView = null;
    }

    public void setListener(TabListener listener) {
        this.listener = listener;
    }

    /**
     * Sends currentUser with this tab's index, title and scene, but only after a first or pull
     * load has finished.
     */
    public void notifyListener() {
        if (listener != null && pendingNotify) {
            listener.onUserSelected(currentUser, index, getTitle(), getScene());
        }
    }

    /**
     * When this tab becomes the selected one it reloads with mode 0, which shows the loading page
     * and resets page to 1.
     */
    public void onPageSelected(int position) {
        if (position == index) {
            loadData(0, "normal");
        } else {
            // Re-arming pendingFirstLoad makes the next setUserVisibleHint(true) call reload this
            // tab.
            pendingFirstLoad = true;
        }
    }

    /**
     * Implemented by the screen that hosts the tabs: it receives the user a tab reports and the
     * scroll direction changes.
     */
    public interface TabListener {
        void onUserSelected(User user, int index, String title, String scene);
        void onScrollDirectionChanged(boolean up);
    }
}
