/*
 * Shows one search tab as a list of topic results, loads further pages when the list is scrolled
 * to the bottom, and opens a tapped UGCSearchEntity by its URL. Requests go out through the
 * TopicsPresenter, and responses come back into onSuccess and onError because getResponseListener
 * returns this view. The page field carries the next page number from each response, with 0
 * meaning no more pages. isLoading and the visibility of the footer spinner keep a second
 * load-more from starting while one is running. setPresenter must follow construction, and release
 * drops the activity and presenter, after which responses are ignored.
 */
package com.uc.vadda.ui.ugc.search;

import android.app.Activity;
import android.content.Context;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.uc.base.lifecycle.LifecycleComponent;
import com.uc.vadda.R;
import com.uc.vadda.common.Analytics;
import com.uc.vadda.entity.ISearchEntity;
import com.uc.vadda.manager.NavigationUtils;
import com.uc.vadda.network.RequestTask;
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

public class SearchTopicsPagerItem extends FrameLayout implements RequestTask.ResultListener, TopicsView,
        RecyclerViewWithHeaderAndFooter.OnScrollCallback, FeedActions {
    private static final String TAG = SearchTopicsPagerItem.class.getSimpleName();

    /**
     * Next page to ask for. onSuccess replaces it with each response's next value, and 0 makes
     * prepareRequest(3) refuse a load-more and hide the footer.
     */
    protected int page = 1;
    private TopicsPresenter presenter;
    protected SearchResultAdapter adapter;
    private RecyclerViewWithHeaderAndFooter recyclerView;
    /**
     * Footer row added to the adapter; loadingView is the spinner inside it. The spinner is
     * VISIBLE only while a load-more runs, INVISIBLE when idle, and GONE together with the footer
     * when nothing more can be loaded.
     */
    protected View loadingMoreView;
    protected View loadingView;

    private Activity activity;
    private EditText searchEditText;
    private View emptyView;

    /**
     * Minimum absolute scroll step in pixels that hides the keyboard. The 2 is replaced in
     * initViews by the pixel size of general_size_1dp.
     */
    private int threshold = 2;
    /**
     * Set before a request or by reSearch, and cleared only by onSuccess or onError; while set,
     * loadMore does nothing.
     */
    protected boolean isLoading;
    /**
     * Set by release3(). While true, visibility changes and detaching start or stop the presenter.
     */
    private boolean isActive;

    public SearchTopicsPagerItem(Context context) {
        this(context, null);
    }

    public SearchTopicsPagerItem(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SearchTopicsPagerItem(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // The context must be an Activity or this cast throws; initViews then looks things up in
        // that activity.
        this.activity = (Activity) context;
        initViews();
    }

    private void initViews() {
        // The search box belongs to the hosting activity, not to this layout, so it is looked up
        // on the activity.
        searchEditText = (EditText) activity.findViewById(R.id.etSearch);

        inflate(activity, R.layout.search_topics_layout, this);
        // Inflated without a parent so the adapter can take it as a footer; the layout params set
        // further down give it full width.
        loadingMoreView = LayoutInflater.from(getContext()).inflate(R.layout.loading_more_lottie, null);
        loadingView = loadingMoreView.findViewById(R.id.loading_view);

        recyclerView = (RecyclerViewWithHeaderAndFooter) findViewById(R.id.search_topics_recyclerview);
        recyclerView.setLayoutManager(new SafeLinearLayoutManager(getContext()));
        recyclerView.addItemDecoration(new TopSpacingDecoration(DeviceUtils.dipToPx(1f, activity), 0));
        RecyclerView.ItemAnimator itemAnimator = new DefaultItemAnimator();
        itemAnimator.setAddDuration(300);
        recyclerView.setItemAnimator(itemAnimator);
        recyclerView.setHasFixedSize(true);
        // presenter is still null during construction, so the adapter receives getScene's empty
        // fallback rather than the presenter's scene.
        adapter = new SearchResultAdapter(getScene(), "search_topics_refer", null);
        adapter.setOnItemClickListener(new BaseRecyclerAdapter.OnItemClickListener<ISearchEntity>() {
            @Override
            public void onItemClick(View view, ISearchEntity data, int position) {
                // Rows that are not UGCSearchEntity are ignored. A tap hides the keyboard before
                // opening the topic and logs the row position as a hashtag click.
                if (null != activity && data != null && data instanceof UGCSearchEntity) {
                    KeyboardUtils.hideKeyboard(searchEditText, activity);
                    UGCSearchEntity entity = (UGCSearchEntity) data;
                    NavigationUtils.openTopicById(activity, entity.getUrl(), getScene());
                    Analytics.getInstance().logEvent("search_result_click", "type", "hashtag", "position", position,
                            "scene", getScene());
                }
            }
        });
        loadingMoreView.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        adapter.addFooterView(loadingMoreView);
        recyclerView.setAdapter(adapter);
        recyclerView.setOnScrollCallback(this);

        emptyView = findViewById(R.id.empty_view);
        emptyView.setVisibility(View.GONE);
        TextView emptyTextView = (TextView) findViewById(R.id.tv_message);
        emptyTextView.setText(R.string.ugc_search_no_result);

        threshold = activity.getResources().getDimensionPixelSize(R.dimen.general_size_1dp);
    }

    private String getScene() {
        // Falls back to an empty scene while no presenter is set, and again after release.
        return presenter != null ? presenter.getScene() : "";
    }

    @Override
    public String getTabTitle() {
        return activity.getResources().getString(R.string.search_tab_topics);
    }

    private void loadMore() {
        Logger.logObject(TAG, "requestLoadMoreData");
        // A VISIBLE spinner means a load-more is already running, while INVISIBLE or GONE lets a
        // new one start. Without network the call returns and no state changes.
        if (isLoading || loadingView == null || loadingView.getVisibility() == View.VISIBLE) {

            return;
        }
        if (!NetworkUtils.isNetworkAvailable()) {
            return;
        }
        requestData(3);
    }

    private void requestData(int requestType) {
        Logger.logObject(TAG, "requestData");
        // If prepareRequest refuses because no next page exists, nothing is sent and isLoading
        // stays as it was. Otherwise isLoading is set before the presenter is asked, and only a
        // response clears it.
        boolean prepareRequest = prepareRequest(requestType);
        if (prepareRequest) {
            isLoading = true;
            if (null != presenter) {
                presenter.requestPage(requestType, page);
            }
        }
    }

    // Request types 0 and 1 restart from the first page, 3 loads the next page.
    private boolean prepareRequest(int requestType) {
        switch (requestType) {
            case 0:
                page = 1;
                break;

            case 1:
                page = 1;
                break;

            // Example: after a response with next 0, page is 0, so the spinner shown just above is
            // hidden again with the footer and false stops the request. After a response with next
            // 2, both stay visible and page 2 is requested.
            case 3:
                if (loadingView != null) {
                    loadingView.setVisibility(View.VISIBLE);
                }
                if (page == 0) {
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

            default:
                break;
        }
        return true;
    }

    /**
     * Only types 0, 1 and 3 change the footer; any other type leaves it untouched. page already
     * holds the response's next value when this runs. Example: a first page of 0 rows with next 0
     * hides spinner and footer, while 0 rows with next 3 keeps the footer for a later load-more.
     */
    protected void updateLoadingState(int requestType, int itemCount) {
        boolean handled = false;
        switch (requestType) {
            case 0:
            case 1:
                handled = true;
                break;
            case 3:
                if (loadingView != null) {
                    loadingView.setVisibility(View.INVISIBLE);
                }
                handled = true;
                break;
            default:
                break;
        }

        if (handled) {
            if (itemCount > 0 || page != 0) {
                if (loadingView != null) {
                    // INVISIBLE rather than VISIBLE lets loadMore run again, since its guard
                    // rejects only a VISIBLE spinner.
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

    @Override
    public void reSearch() {
        Logger.logObject(TAG, "reSearch");
        // Marks a load as pending and resets page to 1 but sends nothing itself. isLoading then
        // blocks load-more until the response arrives.
        isLoading = true;
        prepareRequest(0);
    }

    @Override
    public void clearResults() {
        Logger.logObject(TAG, "clear");
        // Only hides the empty view; the listed rows stay until the next replace or clear.
        emptyView.setVisibility(GONE);
    }

    @Override
    public void release() {
        // With activity null, onSuccess and onError return at once, so late responses leave the
        // list untouched.
        activity = null;
        presenter = null;
    }

    @Override
    public void setPresenter(TopicsPresenter presenter) {
        this.presenter = presenter;
    }

    @Override
    public RequestTask.ResultListener getResponseListener() {
        return this;
    }

    @Override
    public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
        // Exposure is reported only once scrolling has settled, not on every scroll step.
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
        // The only path that starts load-more requests in this view.
        loadMore();
    }


    @Override
    public void onScrolled(RecyclerView recyclerView, int dx, int dy) {

        // The absolute value lets both upward and downward scroll steps hide the keyboard.
        if (Math.abs(dy) >= threshold) {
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
    public void onSuccess(RequestTask.ParsedResult resultMap) {
        if (null != activity) {
            Logger.logObject(TAG, "onResponseSuccess");
            isLoading = false;
            // The request type is read from the result's cacheHours field. It decides between
            // replacing and appending, and how the footer is shown.
            int requestType = resultMap.cacheHours;

            try {
                List<ISearchEntity> resultList = (List<ISearchEntity>) resultMap.data;
                // Assigned before updateLoadingState so that its page != 0 check sees the new next
                // value.
                page = resultMap.next;

                // Types 0 and 1 pass the list to replaceAll even when it is null; other types
                // append only a non-null list.
                if (requestType == 1 || requestType == 0) {
                    adapter.replaceAll(resultList);
                } else {
                    if (resultList != null) {
                        adapter.appendItems(resultList);
                    }
                }

                int itemCount = resultList != null ? resultList.size() : 0;
                updateLoadingState(requestType, itemCount);
                if (itemCount > 0) {
                    Analytics.getInstance().logEvent("search_result_show", "scene", getScene(), "time", System.currentTimeMillis());
                    emptyView.setVisibility(GONE);
                    // Exposure is reported 100 ms later instead of at once. The runnable re-checks
                    // presenter because release may have cleared it meanwhile.
                    recyclerView.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (presenter != null) {
                                presenter.reportExposure(recyclerView);
                            }
                        }
                    }, 100);
                } else {
                    Analytics.getInstance().logEvent("search_result_empty", "scene", getScene(), "time", System.currentTimeMillis());
                    // An empty load-more keeps the rows already shown; only an empty first page
                    // clears the list and shows the empty view.
                    if (requestType == 1 || requestType == 0) {
                        adapter.clearItems();
                        emptyView.setVisibility(View.VISIBLE);
                    }
                }
            } catch (Exception e) {
                // Reached if data is not a List or the adapter throws. The footer is set up as for
                // zero rows, and the list gives way to the empty view.
                updateLoadingState(requestType, 0);
                adapter.clearItems();
                emptyView.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public void onError(Exception error) {
        // A failed load-more only hides its spinner; any other failure empties the list and shows
        // the empty view.
        if (null != activity) {
            Logger.logObject(TAG, "onResponseFailure");
            isLoading = false;
            // The spinner is VISIBLE only between prepareRequest(3) and its response, so its state
            // tells a failed load-more apart from other failures.
            if (loadingView != null && loadingView.getVisibility() == View.VISIBLE) {
                loadingView.setVisibility(View.INVISIBLE);
            } else {
                adapter.clearItems();
                emptyView.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    protected void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        // The presenter must be a LifecycleComponent for these casts. While isActive is false,
        // visibility changes do not reach it.
        if (isActive) {
            if (visibility == View.VISIBLE) {
                ((LifecycleComponent) presenter).start();
            } else {
                ((LifecycleComponent) presenter).stop();
            }
        }
    }

    @Override
    public void onPageShown() {
        // Setting the flag starts nothing by itself; the presenter starts at the next visibility
        // change to VISIBLE.
        isActive = true;
    }

    @Override
    public void onPageHidden() {
        // Once cleared, later visibility changes and detaching leave the presenter's started or
        // stopped state as it is.
        isActive = false;
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Detaching while the page is active stops the presenter, but isActive itself stays set.
        if (isActive) {
            ((LifecycleComponent) presenter).stop();
        }
    }
}
