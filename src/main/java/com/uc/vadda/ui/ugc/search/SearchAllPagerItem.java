/*
 * Shows one search-results page of user and hashtag entries in a recycler list, with a load-more
 * footer and an empty-state view. A SearchPresenter set through setPresenter sends page requests,
 * and the responses come back through this view's ResultListener methods. Those methods replace or
 * append adapter items, move pageIndex to the server's next page and update the footer. The
 * loading flag and the footer spinner's visibility together gate further load-more requests, and a
 * pageIndex of 0 marks that no pages remain. Visibility changes start or stop the presenter as a
 * LifecycleComponent, and exposure is reported after idle scrolls and shortly after results
 * arrive.
 */
package com.uc.vadda.ui.ugc.search;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.uc.base.lifecycle.LifecycleComponent;
import com.uc.vadda.R;
import com.uc.vadda.common.Analytics;
import com.uc.vadda.entity.ISearchEntity;
import com.uc.vadda.entity.UGCFollow;
import com.uc.vadda.manager.NavigationUtils;
import com.uc.vadda.manager.login.LoginManager;
import com.uc.vadda.network.RequestTask.ParsedResult;
import com.uc.vadda.network.RequestTask.ResultListener;
import com.uc.vadda.ui.ugc.UGCSearchEntity;
import com.uc.vadda.util.DeviceUtils;
import com.uc.vadda.util.KeyboardUtils;
import com.uc.vadda.util.NetworkUtils;
import com.uc.vadda.util.log.Logger;
import com.uc.vadda.widgets.recyclerview.BaseRecyclerAdapter;
import com.uc.vadda.widgets.recyclerview.RecyclerViewWithHeaderAndFooter;
import com.uc.vadda.widgets.recyclerview.SafeLinearLayoutManager;
import com.uc.vadda.widgets.recyclerview.decoration.TopSpacingDecoration;
import com.ucweb.vmate.feed.FeedActions;

import java.util.List;

public class SearchAllPagerItem extends FrameLayout implements View.OnClickListener,
        ResultListener, SearchAllView,
        RecyclerViewWithHeaderAndFooter.OnScrollCallback, FeedActions {

    private static final String TAG = SearchAllPagerItem.class.getSimpleName();

    //loadingviews
    protected View loadingView;
    /**
     * Footer row appended to the adapter; loadingView is the spinner inside it, and that spinner
     * being VISIBLE is how loadMore and onError tell that a load-more request is in flight.
     */
    protected View loadMoreView;

    protected SearchResultAdapter adapter;
    private RecyclerViewWithHeaderAndFooter recyclerView;
    private View emptyView;
    private EditText searchEditText;
    /**
     * Page to request next; it is reset to 1 for a new search and replaced by the response's next
     * value, where 0 means the last page has been reached.
     */
    protected int pageIndex = 1;
    /**
     * True from sending a request until onSuccess or onError runs; loadMore does nothing while it
     * is set.
     */
    protected boolean loading;
    /**
     * Minimum vertical scroll, in pixels, that hides the keyboard; initViews overwrites it with
     * the 1dp dimension.
     */
    private int scrollThreshold = 2;

    private SearchPresenter presenter;

    // whether visibility changes start and stop the presenter
    private boolean visible = true;

    /**
     * Must be the host Activity; release() clears it, and responses are ignored after that.
     */
    private Activity activity;

    public SearchAllPagerItem(Context context) {
        this(context, null);
    }

    public SearchAllPagerItem(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SearchAllPagerItem(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // The context is cast to Activity, so this view can only be created with an Activity
        // context.
        activity = (Activity) context;
        initViews();
    }

    private void initViews() {

        // The search box belongs to the host activity, not to this view, so it is looked up there
        // in order to hide the keyboard on clicks and scrolls.
        searchEditText = (EditText) activity.findViewById(R.id.etSearch);

        inflate(activity, R.layout.search_all_layout, this);
        // Inflated without a parent, so its RecyclerView layout params are set explicitly before
        // it is added as a footer.
        loadMoreView = LayoutInflater.from(getContext()).inflate(R.layout.loading_more_lottie, null);
        loadingView = loadMoreView.findViewById(R.id.loading_view);
        recyclerView = (RecyclerViewWithHeaderAndFooter) findViewById(R.id.search_all_recyclerview);
        recyclerView.setLayoutManager(new SafeLinearLayoutManager(getContext()));
        recyclerView.addItemDecoration(new TopSpacingDecoration(DeviceUtils.dipToPx(1.0F, activity), 0));
        RecyclerView.ItemAnimator mItemAnimator = new android.support.v7.widget.DefaultItemAnimator();
        mItemAnimator.setAddDuration(300L);
        recyclerView.setItemAnimator(mItemAnimator);
        recyclerView.setHasFixedSize(true);
        // Built during construction, before setPresenter can run, so getScene() yields an empty
        // scene here.
        adapter = new SearchResultAdapter(getScene(), "search_all_refer", this);

        adapter.setOnItemClickListener(new BaseRecyclerAdapter.OnItemClickListener<ISearchEntity>() {
            @Override
            public void onItemClick(View v, ISearchEntity item, int position) {

                if (null == activity || null == item) {
                    return;
                }
                KeyboardUtils.hideKeyboard(searchEditText, activity);
                if (item instanceof UGCFollow) {
                    UGCFollow follow = (UGCFollow) item;

                    // Opens a profile only for a user id that is present, is not "0" and is not
                    // the logged-in user's id; clicks on any other user row only hide the
                    // keyboard.
                    if (follow.mUserId != null && !"0".equals(follow.mUserId) && !follow.mUserId.equals(LoginManager.getUid())) {
                        NavigationUtils.openUserInfo(activity, follow.mUserId, getScene());
                        Analytics.getInstance().logEvent("search_result_click", "type", "user", "position", position, "scene", getScene());
                    }
                } else if (item instanceof UGCSearchEntity) {
                    UGCSearchEntity ugcSearchEntity = (UGCSearchEntity) item;
                    // Hashtag rows open the topic by the entity's URL.
                    NavigationUtils.openTopicById(activity, ugcSearchEntity.getUrl(), getScene());
                    Analytics.getInstance().logEvent("search_result_click", "type", "hashtag", "position", position, "scene", getScene());
                }
            }
        });

        loadMoreView.setLayoutParams(new RecyclerView.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));
        adapter.addFooterView(loadMoreView);

        recyclerView.setAdapter(adapter);

        recyclerView.setOnScrollCallback(this);

        emptyView = findViewById(R.id.empty_view);
        emptyView.setVisibility(GONE);

        TextView tvMessage = (TextView) findViewById(R.id.tv_message);
        tvMessage.setText(R.string.ugc_search_no_result);

        Resources resources = activity.getResources();
        scrollThreshold = resources.getDimensionPixelSize(R.dimen.general_size_1dp);
    }

    private String getScene() {

        // Falls back to an empty scene until a presenter is set.
        return (presenter != null) ? presenter.getScene() : "";
    }

    private void loadMore() {

        Logger.logObject(TAG, "requestLoadMoreData");
        // Skips when a request is already pending, when a load-more spinner is showing, or when
        // the network is unavailable.
        if (loading || loadingView == null || loadingView.getVisibility() == VISIBLE || !NetworkUtils.isNetworkAvailable()) {
            return;
        }
        // Method 3 is the append path: prepareLoading and onSuccess treat it as load-more rather
        // than as a fresh search.
        requestData(3);
    }

    private void requestData(int method) {

        Logger.logObject(TAG, "requestData");
        // When prepareLoading refuses because no pages remain, loading stays false and nothing is
        // sent; otherwise the current pageIndex is sent.
        if (prepareLoading(method)) {
            loading = true;
            if (presenter != null) {
                presenter.requestPage(method, pageIndex);
            }
        }
    }

    private boolean prepareLoading(int method) {

        // Methods 0 and 1 start over from page 1. Method 3 shows the footer spinner, or hides the
        // whole footer and refuses when pageIndex is 0. Any other method passes through unchanged
        // and returns true.
        switch (method) {
            case 0:
            case 1:
                pageIndex = 1;
                break;

            case 3:
                if (loadingView != null) {
                    loadingView.setVisibility(VISIBLE);
                }
                // A pageIndex of 0 comes from a previous response's next value and means the last
                // page has already been loaded.
                if (pageIndex == 0) {

                    if (loadingView != null) {
                        loadingView.setVisibility(GONE);
                    }
                    if (loadMoreView != null) {
                        loadMoreView.setVisibility(GONE);
                    }
                    return false;
                } else {
                    if (loadingView != null) {
                        loadingView.setVisibility(VISIBLE);
                    }
                    if (loadMoreView != null) {
                        loadMoreView.setVisibility(VISIBLE);
                    }
                }
                break;
        }

        return true;
    }

    /**
     * Called after pageIndex has been updated from the response. For methods 0, 1 and 3 the footer
     * disappears only when the response held no items and no next page remains; otherwise the
     * spinner goes INVISIBLE and the footer keeps its space. For example, a load-more (3)
     * returning 0 items with next 0 hides the footer, while one returning 5 items with next 0
     * keeps it. Other methods leave the footer as it is.
     */
    protected void updateFooter(int method, int itemCount) {

        boolean loadingFinished = false;
        switch (method) {
            case 0:
            case 1:
                loadingFinished = true;
                break;

            case 3:
                loadingFinished = true;
                if (loadingView != null) {
                    loadingView.setVisibility(INVISIBLE);
                }
                break;

            default:
                loadingFinished = false;
                break;
        }

        if (loadingFinished) {
            if (itemCount <= 0 && pageIndex == 0) {

                if (loadingView != null) {
                    loadingView.setVisibility(GONE);
                }
                if (loadMoreView != null) {
                    loadMoreView.setVisibility(GONE);
                }
            } else {
                if (loadingView != null) {
                    loadingView.setVisibility(INVISIBLE);
                }
                if (loadMoreView != null) {
                    loadMoreView.setVisibility(VISIBLE);
                }
            }
        }
    }

    @Override
    public String getTabTitle() {
        return activity.getResources().getString(R.string.search_tab_all);
    }

    @Override
    public void reSearch() {
        Logger.logObject(TAG, "reSearch");
        // Marks a request as pending and resets pageIndex to 1 without sending anything itself, so
        // loadMore stays blocked until a response reaches onSuccess or onError.
        loading = true;
        prepareLoading(0);
    }

    @Override
    public void clearResults() {
        Logger.logObject(TAG, "clear");
        // Only hides the empty-state view; adapter items are left as they are.
        emptyView.setVisibility(View.GONE);
    }

    @Override
    public void release() {
        activity = null;
    }

    @Override
    public void setPresenter(SearchPresenter presenter) {
        this.presenter = presenter;
    }

    @Override
    public ResultListener getResponseListener() {
        // Returns this view, whose onSuccess and onError handle the responses.
        return this;
    }

    @Override
    public void onScrollStateChanged(RecyclerView recyclerView, int newState) {

        // Exposure is reported only once scrolling has settled.
        if (presenter != null && newState == RecyclerView.SCROLL_STATE_IDLE) {
            presenter.reportExposure(recyclerView);
        }
    }

    @Override
    public void onReachTop() {
    }

    @Override
    public void onReachBottom() {
        Logger.logObject(TAG, "onScrollToBottom");
        loadMore();
    }

    @Override
    public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
        // A scroll of at least scrollThreshold pixels in either direction hides the keyboard.
        if (Math.abs(dy) >= scrollThreshold) {
            KeyboardUtils.hideKeyboard(searchEditText, activity);
        }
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

    @Override
    public void onSuccess(ParsedResult result) {
        if (activity == null) {
            return;
        }
        Logger.logObject(TAG, "onResponseSuccess");
        loading = false;

        // The request method comes back in the result's cacheHours field and decides between
        // replacing and appending items.
        int method = result.cacheHours;
        int contentLength = 0;

        try {
            List list = (List) result.data;

            // pageIndex is taken from the response before updateFooter runs, because updateFooter
            // relies on it to detect the last page.
            pageIndex = result.next;
            if (method == 1 || method == 0) {
                adapter.replaceAll(list);
            } else {
                // A null list on a load-more leaves the existing items untouched.
                if (list != null) {
                    adapter.appendItems(list);
                }
            }

            if (list != null) {
                contentLength = list.size();
            }
            updateFooter(method, contentLength);

            if (contentLength > 0) {
                Analytics.getInstance().logEvent("search_result_show", "scene", getScene(), "time", System.currentTimeMillis());
                emptyView.setVisibility(View.GONE);
                // Exposure is reported after a 100 ms delay instead of at once, which gives the
                // list time to lay out the new rows.
                recyclerView.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (presenter != null) {
                            presenter.reportExposure(recyclerView);
                        }
                    }
                }, 100);
                return;
            } else {
                Analytics.getInstance().logEvent("search_result_empty", "scene", getScene(), "time", System.currentTimeMillis());
            }

            // An empty fresh search clears the old results and shows the empty view; an empty
            // load-more keeps what is already listed.
            if (method == 1 || method == 0) {
                adapter.clearItems();
                emptyView.setVisibility(View.VISIBLE);
            }

        } catch (Exception e) {
            // Any failure while handling the data, such as data that is not a List, updates the
            // footer as if no items came back and shows the empty view.
            updateFooter(method, 0);

            adapter.clearItems();
            emptyView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onError(Exception e) {
        if (activity == null) {
            return;
        }
        Logger.logObject(TAG, "onResponseFailure");
        loading = false;

        // The footer spinner is visible only while a load-more request is in flight.
        if (loadingView != null && loadingView.getVisibility() == VISIBLE) {
            loadingView.setVisibility(INVISIBLE);
            return;
        }
        // Otherwise no load-more was showing, so the results are cleared and the empty view is
        // shown.
        adapter.clearItems();
        emptyView.setVisibility(View.VISIBLE);
    }

    @Override
    public void onClick(View v) {

        // Only clicks on the follow button are handled, and they only hide the keyboard.
        if (R.id.follow_view == v.getId()) {

            KeyboardUtils.hideKeyboard(searchEditText, activity);
        }
    }

    @Override
    protected void onVisibilityChanged(View changedView, int visibility) {

        super.onVisibilityChanged(changedView, visibility);

        // After onPageHidden() sets visible to false, visibility changes no longer start or stop the
        // presenter, until onPageShown() sets it back. The presenter must be set and must be a
        // LifecycleComponent, or the cast fails.
        if (visible) {
            if (visibility == VISIBLE) {
                ((LifecycleComponent) presenter).start();
            } else {
                ((LifecycleComponent) presenter).stop();
            }
        }
    }

    @Override
    public void onPageShown() {
        visible = true;
    }

    @Override
    public void onPageHidden() {
        visible = false;
    }

    @Override
    protected void onDetachedFromWindow() {

        super.onDetachedFromWindow();
        // Stops the presenter on detach only while visibility tracking is on.
        if (visible) {
            ((LifecycleComponent) presenter).stop();
        }
    }
}
