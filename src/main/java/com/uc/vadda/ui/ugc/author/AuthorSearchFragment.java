/*
 * Search page for users. The typed query is sent as a paged SearchUserRequest, and the results
 * fill a pull-to-refresh list with a load-more footer. It repeats AbstractAuthorListFragment's
 * list handling with the same state codes (0 first or retry, 1 refresh, 3 next page). The
 * differences are that it shows or hides the footer instead of resizing it and lets each
 * response's row count decide whether the footer stays. The search action on the keyboard starts a
 * state-0 search, scrolling to the bottom loads more pages, and follow events from EventBus reload
 * the list. onDestroyView removes the EventBus registration made in onCreateView and cancels the
 * pending request.
 */
package com.uc.vadda.ui.ugc.author;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.uc.vadda.R;
import com.uc.vadda.common.Analytics;
import com.uc.vadda.common.BaseFragment;
import com.uc.vadda.common.PageRoutes;
import com.uc.vadda.entity.UGCFollow;
import com.uc.vadda.entity.event.UGCFollowEvent;
import com.uc.vadda.manager.NavigationUtils;
import com.uc.vadda.manager.login.LoginManager;
import com.uc.vadda.network.RequestTask;
import com.uc.vadda.api.request.SearchUserRequest;
import com.uc.vadda.ui.ugc.follow.FollowAuthorAdapter;
import com.uc.vadda.util.DeviceUtils;
import com.uc.vadda.util.KeyboardUtils;
import com.uc.vadda.util.NetworkUtils;
import com.uc.vadda.widgets.PullRefreshLayout;
import com.uc.vadda.widgets.edittext.LineClearEditText;
import com.uc.vadda.widgets.recyclerview.BaseRecyclerAdapter;
import com.uc.vadda.widgets.recyclerview.RecyclerViewWithHeaderAndFooter;
import com.uc.vadda.widgets.recyclerview.SafeLinearLayoutManager;
import com.uc.vadda.widgets.recyclerview.decoration.TopSpacingDecoration;
import com.uc.vadda.widgets.statelayout.MultipleStatusView;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * UGC搜索用户的结果页
 */
public class AuthorSearchFragment extends BaseFragment implements TextWatcher, View.OnClickListener,
        TextView.OnEditorActionListener {

    /**
     * Built with the search_result page name and "UGCSearch". Its data count chooses between the
     * empty or error view and the content view.
     */
    protected FollowAuthorAdapter adapter;

    private LineClearEditText searchInput;

    /**
     * Set true in onDestroyView. Result callbacks check it before touching the views.
     */
    protected boolean destroyed;

    protected Activity activity;

    protected View rootView;

    protected MultipleStatusView stateLayout;

    protected PullRefreshLayout refreshLayout;

    protected RecyclerViewWithHeaderAndFooter recyclerView;

    protected RecyclerView.LayoutManager layoutManager;

    /**
     * Footer holding the loading spinner. handleLoadState and updateLoadingView switch it between
     * VISIBLE and GONE.
     */
    protected View footerView;

    protected View loadingView;

    /**
     * Page to request next. States 0 and 1 reset it to 1, and each result overwrites it with the
     * server's next value. A value of 0 stops state-3 loads.
     */
    protected int nextPage = 1;

    protected boolean loading;

    /**
     * Copy of the rows shown. The follow-event handler uses it to choose between a full load and a
     * refresh. Null until onViewCreated.
     */
    protected List<UGCFollow> followList;

    private ImageView backButton;

    /**
     * The most recently built request, executed from the handler queue and marked cancelled in
     * onDestroyView.
     */
    protected RequestTask request;

    /**
     * Lets onTextChanged log search_input only once per fragment instance.
     */
    private boolean firstInput = true;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.ugc_video_author_search_fragment, container, false);
        // Runs before onViewCreated, so searchInput exists by the time the listeners are attached
        // there.
        initViews();
        // Paired with the unregister call in onDestroyView.
        EventBus.getDefault().register(this);
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        activity = getActivity();
        // Created on the main thread, so the request execution posted to it runs there.
        handler = new Handler();
        // Resets the flag when the same instance gets a new view.
        destroyed = false;
        followList = new ArrayList<>();
        // recyclerView and refreshLayout are assigned only in onContentView, so showContent must
        // run before they are used below.
        stateLayout = (MultipleStatusView) rootView.findViewById(R.id.state_layout);
        stateLayout.setOnMultipleStatusListener(new MultipleStatusView.StatusListener() {

            @Override
            public void onEmptyView(View v) {
                showEmptyView(v);
            }

            @Override
            public void onErrorView(View v) {
                View retryView = v.findViewById(R.id.tv_retry);
                retryView.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // A retry reruns state 0 with whatever text is currently in the input.
                        if (!loading) {
                            requestData(0, "retry");
                        }
                    }
                });
            }

            @Override
            public void onContentView(View v) {
                refreshLayout = (PullRefreshLayout) v.findViewById(R.id.pullRefreshLayout);
                recyclerView = (RecyclerViewWithHeaderAndFooter) v.findViewById(R.id.rv_ugc_videos);
            }
        });

        stateLayout.showEmpty();
        stateLayout.showError();
        stateLayout.showContent();

        // Inflated without a parent. The full-width params are set on it further down.
        footerView = LayoutInflater.from(getContext()).inflate(R.layout.loading_more_lottie, null);
        loadingView = footerView.findViewById(R.id.loading_view);

        layoutManager = new SafeLinearLayoutManager(getContext());
        recyclerView.setLayoutManager(layoutManager);
        final int dp1 = DeviceUtils.dipToPx(1.0F, activity);
        recyclerView.addItemDecoration(new TopSpacingDecoration(dp1, 0));
        RecyclerView.ItemAnimator itemAnimator = new DefaultItemAnimator();
        itemAnimator.setAddDuration(300L);
        recyclerView.setItemAnimator(itemAnimator);
        recyclerView.setHasFixedSize(true);

        adapter = new FollowAuthorAdapter(getReferName(), "UGCSearch");
        adapter.setOnItemClickListener(new BaseRecyclerAdapter.OnItemClickListener<UGCFollow>() {

            @Override
            public void onItemClick(View v, UGCFollow item, int position) {
                // Opens a profile only for a usable id. A null id, the literal "0" and the
                // signed-in user's own id are skipped.
                if (activity != null && item != null
                        && item.mUserId != null && !"0".equals(item.mUserId)
                        && !item.mUserId.equals(LoginManager.getUid()))  {
                    NavigationUtils.openUserInfo(activity, item.mUserId, getReferName());
                    // The position is logged counting from 1.
                    Analytics.getInstance().logEvent("search_result_click", "position", position+1, "region", 2);
                }
            }
        });
        // Full-width, wrap-content RecyclerView params. After this only the footer's visibility
        // changes, never its size.
        footerView.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        adapter.addFooterView(footerView);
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
                // is loading or when the device is offline.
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
                // A refresh (state 1) starts only when idle and online. Otherwise the spinner is
                // stopped at once so the pull does not hang.
                if (!loading && NetworkUtils.isNetworkAvailable()) {
                    requestData(1, "pull");
                } else if (refreshLayout != null) {
                    refreshLayout.stopRefreshing();
                }
            }
        });

        // Attached only after the list is set up, because a search action calls requestData, which
        // needs the list and adapter.
        searchInput.setOnEditorActionListener(this);
        searchInput.addTextChangedListener(this);

        // 页面出现时自动把键盘弹出来
        searchInput.postDelayed(new Runnable() {

            @Override
            public void run() {
                // Runs 300 ms after onViewCreated, from the input view's message queue.
                KeyboardUtils.showKeyboard(searchInput, activity);
            }
        }, 300);

        // Logged each time the view is created.
        Analytics.getInstance().logEvent("search_entrance");
    }

    /**
     * Binds only the back button and the input. The list views arrive later through the status
     * layout's content callback.
     */
    private void initViews() {
        backButton = (ImageView) rootView.findViewById(R.id.ivBack);
        backButton.setOnClickListener(this);
        searchInput = (LineClearEditText) rootView.findViewById(R.id.etSearch);
    }

    /**
     * Same gate as in AbstractAuthorListFragment, except that with no pages left the whole footer
     * becomes GONE instead of being collapsed to zero height. Returning false stops requestData
     * from building a request.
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
                if (loadingView != null) {
                    loadingView.setVisibility(View.VISIBLE);
                }
                if (nextPage == 0) {
                    if (loadingView != null) {
                        loadingView.setVisibility(View.GONE);
                    }
                    if (footerView != null) {
                        footerView.setVisibility(View.GONE);
                    }
                    return false;
                } else {
                    if (loadingView != null) {
                        loadingView.setVisibility(View.VISIBLE);
                    }
                    if (footerView != null) {
                        footerView.setVisibility(View.VISIBLE);
                    }
                }
                break;
        }
        return true;
    }

    /**
     * count is the number of rows in this response. Example: a last page of 4 results with next 0
     * keeps the footer VISIBLE with the spinner INVISIBLE, while 0 results with next 0 hides both.
     * Codes other than 0, 1 and 3 change nothing.
     */
    protected void updateLoadingView(int loadState,int count) {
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
            if (count <=0 && nextPage == 0) {
                //没有搜到数据，且没有下一页，则全隐藏
                if (loadingView != null) {
                    loadingView.setVisibility(View.GONE);
                }
                if (footerView != null) {
                    footerView.setVisibility(View.GONE);
                }
            } else {
                //否则显示footer，隐藏loadingView
                if (loadingView != null) {
                    loadingView.setVisibility(View.INVISIBLE);
                }
                if (footerView != null) {
                    footerView.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    /**
     * The status view follows the adapter's total rows, while the footer follows this response's
     * count.
     */
    protected void onRefreshSuccess(int loadState,int count) {
        if (adapter != null && stateLayout != null) {
            if (adapter.getDataCount() <= 0) {
                stateLayout.showEmpty();
            } else {
                stateLayout.showContent();
            }
        }
        updateLoadingView(loadState,count);
    }

    /**
     * Passes a count of 0, so when nextPage is already 0 the footer is hidden. Existing rows stay
     * visible, and the toast is shown either way.
     */
    protected void onRefreshFailed(int loadState) {
        if (adapter != null && stateLayout != null) {
            if (adapter.getDataCount() <= 0) {
                stateLayout.showError();
            } else {
                stateLayout.showContent();
            }
        }
        updateLoadingView(loadState,0);
        Toast.makeText(getContext(), R.string.g_network_error, Toast.LENGTH_SHORT).show();
    }

    /**
     * The visibility of the spinner is the busy signal. handleLoadState makes it VISIBLE for a
     * page load, so repeated bottom-reach callbacks are ignored until it is hidden again.
     */
    protected void loadMore(String from) {
        if (!loading && loadingView != null) {
            if (loadingView.getVisibility() != View.VISIBLE) {
                if (NetworkUtils.isNetworkAvailable()) {
                    requestData(3, from);
                }
            }
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        EventBus.getDefault().unregister(this);
        if (request != null) {
            // Marks the in-flight request cancelled. The destroyed flag below also makes any later
            // callback skip the UI work.
            request.setCancelled(true);
        }
        destroyed = true;
        stateLayout = null;
        rootView = null;
    }

    /**
     * Sets the no-result text when the status layout hands over its empty view.
     */
    protected void showEmptyView(View emptyView) {
        ((TextView) emptyView.findViewById(R.id.tv_message)).setText(R.string.ugc_search_no_result);
    }

    /**
     * The query is read from the input when each request is built, so every state, paging
     * included, searches the text typed at that moment. Execution is posted to the front of the
     * handler queue. Unlike the author lists, no per-request analytics report is sent here.
     */
    protected void requestData(final int requestType, final String from) {
        if (handleLoadState(requestType)) {
            loading = true;
            request = SearchUserRequest.create(requestType, searchInput.getText().toString(), nextPage,
                    new RequestTask.ResultListener() {

                        @Override
                        public void onSuccess(RequestTask.ParsedResult parsedResult) {
                            // The keyboard is hidden when any result arrives, before the destroyed
                            // check.
                            KeyboardUtils.hideKeyboard(searchInput, activity);
                            loading = false;
                            if (!destroyed) {
                                if (parsedResult == null) {
                                    onRefreshFailed(requestType);
                                } else {
                                    try {
                                        // The result's cacheHours is used as the load state: 1 or
                                        // 0 replaces every row, and any other value appends this
                                        // page to the list.
                                        int cacheType = parsedResult.cacheHours;
                                        List<UGCFollow> data = (List<UGCFollow>) parsedResult.data;
                                        nextPage = parsedResult.next;
                                        if (cacheType == 1 || cacheType == 0) {
                                            followList.clear();
                                            if (data != null) {
                                                followList.addAll(data);
                                            }
                                            adapter.replaceAll(followList);
                                        } else {
                                            if (data != null) {
                                                followList.addAll(data);
                                                adapter.appendItems(data);
                                            }
                                        }
                                        // Counts only this response's rows, not the list total.
                                        // The count drives footer visibility and whether
                                        // search_result_show or search_result_empty is logged.
                                        int count = 0;
                                        if (data != null) {
                                            count = data.size();
                                        }
                                        onRefreshSuccess(cacheType,count);
                                        if (count > 0) {
                                            Analytics.getInstance().logEvent("search_result_show");
                                        } else {
                                            Analytics.getInstance().logEvent("search_result_empty");
                                        }
                                    } catch (Exception e) {
                                        // Any exception in the block above settles the UI as a
                                        // success with no rows, for the requested state.
                                        onRefreshSuccess(requestType,0);
                                    }
                                }
                            }
                        }

                        @Override
                        public void onError(Exception error) {
                            loading = false;
                            if (!destroyed) {
                                // Failure keeps existing rows and shows the error view only when
                                // the list is empty.
                                onRefreshFailed(requestType);
                            }
                        }
                    });

            handler.postAtFrontOfQueue(new Runnable() {

                @Override
                public void run() {
                    if (request != null) {
                        request.execute();
                    }
                }
            });
        }
    }

    public String getReferName() {
        // Used as the adapter's refer and as the navigation source when a profile is opened.
        return PageRoutes.PageName.search_result.toString();
    }

    @Override
    public void onClick(View v) {
        // Only the back button is handled; any other view id does nothing.
        switch (v.getId()) {
            case R.id.ivBack:
                if (getActivity() != null) {
                    // The keyboard is hidden before the activity finishes.
                    KeyboardUtils.hideKeyboard(searchInput, activity);
                    getActivity().finish();
                }
                break;
            default:
                break;
        }
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        boolean handled = false;
        // Only the search action is consumed. Other editor actions return false, so the input's
        // default handling still runs.
        if (actionId == EditorInfo.IME_ACTION_SEARCH) {
            // An empty query shows a tip instead of searching.
            if (activity != null && searchInput.getText().length() == 0) {
                Toast.makeText(activity, activity.getString(R.string.ugc_search_no_input_tip), Toast.LENGTH_SHORT).show();
            } else {
                // State 0 restarts paging at 1 and shows the loading view over the list.
                requestData(0, "normal");
                Analytics.getInstance().logEvent("search_click", "keyword",
                        searchInput.getText().toString());
            }
            handled = true;
        }
        return handled;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        //只记录首次输入埋点
        if (firstInput) {
            firstInput = false;
            Analytics.getInstance().logEvent("search_input");
        }
    }

    @Override
    public void afterTextChanged(Editable s) {

    }

    /**
     * Reloads the results on the main thread after any follow change. A missing or empty list gets
     * a state-0 load with the loading view, and a filled list gets a state-1 refresh that keeps
     * rows visible. The way label is "following" or "unfollow".
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onUGCFollowEventMainThread(UGCFollowEvent event) {
        if (event != null) {
            String way = event.isFollowing() ? "following" : "unfollow";
            if (followList == null || followList.isEmpty()) {
                requestData(0, way);
            } else {
                requestData(1, way);
            }
        }
    }
}
