/*
 * Shows a paged two-column staggered feed of UgcVideo inside a multi-state view, with
 * pull-to-refresh and load-more. Every fetch goes through requestVideos with a type: 0 for the
 * first load or a retry, 1 for a pull refresh, and 3 for the next page. canRequest prepares the UI
 * and page number, and the request then executes from the front of the handler queue. Its
 * callbacks clear the requesting flag. A success flows through handleVideos, which replaces or
 * appends the list, preloads near the visible position and settles footer and state through
 * updateStatus. Preloader and analytics are told of each step.
 */
package com.uc.vadda.ui.ugc.latest;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.uc.vadda.R;
import com.uc.vadda.api.request.NewVideoListRequest;
import com.uc.vadda.network.RequestTask.ParsedResult;
import com.uc.vadda.network.RequestTask.ResultListener;
import com.uc.vadda.common.Analytics;
import com.uc.vadda.common.BaseApplication;
import com.uc.vadda.manager.NavigationUtils;
import com.uc.vadda.ui.ugc.BaseUgcFragment;
import com.uc.vadda.ui.ugc.FeedState;
import com.uc.vadda.ui.ugc.UgcUtils;
import com.uc.vadda.ui.ugc.UgcVideo;
import com.uc.vadda.ui.ugc.latest.preload.Preloader;
import com.uc.vadda.util.DeviceUtils;
import com.uc.vadda.util.NetworkUtils;
import com.uc.vadda.widgets.PullRefreshLayout;
import com.uc.vadda.widgets.recyclerview.BaseRecyclerAdapter;
import com.uc.vadda.widgets.recyclerview.RecyclerViewWithHeaderAndFooter;
import com.uc.vadda.widgets.recyclerview.SafeStaggeredGridLayoutManager;
import com.uc.vadda.widgets.recyclerview.decoration.UniformSpacingDecoration;
import com.uc.vadda.widgets.statelayout.MultipleStatusView;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

public class UGCVideoLatestFragment extends BaseUgcFragment {

    private static final String KEY_REFER = "key_refer";
    private static final String KEY_MORE_PARAM = "more_param";

    /**
     * Set when a request is issued and cleared in both callbacks. Retry taps, pull refresh and
     * tryLoadMore each check it before starting another request.
     */
    private boolean requesting;

    private MultipleStatusView statusView;
    private Activity activity;

    /**
     * Page sent with the next request. It is reset to 1 for types 0 and 1 and replaced by
     * result.next after each successful reply. A value of 0 is treated as the end of the feed: it
     * blocks load-more in canRequest and lets updateFooter hide the footer.
     */
    private int nextPage = 1;
    private RecyclerViewWithHeaderAndFooter recyclerView;
    private RecyclerView.LayoutManager layoutManager;
    private UGCVideoLatestAdapter adapter;
    private List<UgcVideo> videos;
    private LayoutInflater layoutInflater;
    private View rootView;
    private String refer;
    private String moreParam;
    private View footerView;
    private View loadingView;
    private PullRefreshLayout refreshLayout;
    /**
     * requestStartTime is taken just before execute, and requestCostMillis is the time elapsed by
     * either callback; a start at 1000 and a reply at 1350 give 350.
     */
    private long requestStartTime;
    private long requestCostMillis;

    public static UGCVideoLatestFragment newInstance(String refer, String moreParam) {
        UGCVideoLatestFragment fragment = new UGCVideoLatestFragment();
        Bundle args = new Bundle();
        args.putString(KEY_REFER, refer);
        args.putString(KEY_MORE_PARAM, moreParam);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        layoutInflater = inflater;
        rootView = layoutInflater.inflate(R.layout.ugc_video_latest_fragment, container, false);
        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        activity = getActivity();
        videos = new ArrayList();
        Bundle bundle = getArguments();
        if (bundle != null) {
            refer = bundle.getString(KEY_REFER);
            moreParam = bundle.getString(KEY_MORE_PARAM);
        }
        // paused is cleared here, and both callbacks skip all view updates while it is set.
        paused = false;

        statusView = (MultipleStatusView) rootView.findViewById(R.id.state_layout);

        statusView.setOnMultipleStatusListener(new MultipleStatusView.StatusListener() {

            @Override
            public void onEmptyView(View emptyView) {
                ((TextView) emptyView.findViewById(R.id.tv_message)).setText(R.string.ugc_author_video_empty);

                // Empty and error views both retry as a type 0 request, which shows the loading
                // state and restarts at page 1. The requesting check keeps a second tap from
                // starting an overlapping request.
                emptyView.findViewById(R.id.tv_message).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (!requesting)
                            requestVideos(0, "retry");
                    }
                });

                emptyView.findViewById(R.id.img_empty).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (!requesting)
                            requestVideos(0, "retry");
                    }
                });
            }

            @Override
            public void onErrorView(View errorView) {
                errorView.findViewById(R.id.tv_retry).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (!requesting)
                            requestVideos(0, "retry");
                    }
                });
            }

            @Override
            public void onContentView(View contentView) {
                // recyclerView and refreshLayout are looked up only when the content view is
                // reported, and the setup after showContent below uses both.
                refreshLayout = (PullRefreshLayout) rootView.findViewById(R.id.pullRefreshLayout);
                recyclerView = (RecyclerViewWithHeaderAndFooter) rootView.findViewById(R.id.rv_ugc_videos);
            }
        });
        // The three calls end on the content state, whose listener callback assigns recyclerView
        // and refreshLayout before they are configured below.
        statusView.showEmpty();
        statusView.showError();
        statusView.showContent();

        footerView = layoutInflater.inflate(R.layout.loading_more_lottie, null);
        loadingView = footerView.findViewById(R.id.loading_view);

        // Two spans, matching the 2 columns given to UniformSpacingDecoration below.
        layoutManager = new SafeStaggeredGridLayoutManager(2, 1);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.addItemDecoration(new UniformSpacingDecoration(2, DeviceUtils.dipToPx(1.0F, activity)));

        RecyclerView.ItemAnimator itemAnimator = new DefaultItemAnimator();
        itemAnimator.setAddDuration(300L);
        recyclerView.setItemAnimator(itemAnimator);
        recyclerView.setHasFixedSize(true);

        // Each cell is half the screen width, so a 1080 px screen gives an itemWidth of 540. The
        // same value is passed to the video detail page on click.
        final int itemWidth = DeviceUtils.getScreenWidth(activity) / 2;
        final int itemSpacing = DeviceUtils.dipToPx(3.0F, activity);
        adapter = new UGCVideoLatestAdapter(itemWidth, itemSpacing, (int) getResources().getDimension(R.dimen.general_radius_3dp));
        adapter.setOnItemClickListener(new BaseRecyclerAdapter.OnItemClickListener<UgcVideo>() {
            @Override
            public void onItemClick(View view, UgcVideo data, int position) {
                // Click routing follows the adapter's view types: "hashtag" opens a topic,
                // "webview" opens the entry's URL, and anything else opens video detail at the
                // clicked position.
                if (data != null) {
                    if ("hashtag".equals(data.type)) {
                        NavigationUtils.openTopic(activity, data, getPageTitle());
                    } else if ("webview".equals(data.type)) {
                        NavigationUtils.openWebView(activity, data.getUrl(), data.getId(), data.getTitle(), true, getPageTitle());
                    } else {
                        NavigationUtils.openVideoDetailAt(data, getPageTitle(), false, itemWidth, position);
                    }
                }
            }
        });

        // The footer row holds loadingView, which canRequest, updateFooter and tryLoadMore read or
        // toggle.
        adapter.addFooterView(footerView);
        recyclerView.setAdapter(adapter);
        recyclerView.setOnScrollCallback(new RecyclerViewWithHeaderAndFooter.OnScrollCallback() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    reportVisibleVideos();
                    reportExposure();
                    // The first visible position is captured now, while preloading is deferred 10
                    // ms through the handler and runs after this callback returns.
                    final int first = UGCVideoLatestFragment.this.recyclerView.getFirstVisibleItemPosition();
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            preloadVisible(first);
                        }
                    }, 10);
                }
            }

            @Override
            public void onReachTop() {

            }

            @Override
            public void onReachBottom() {
                // tryLoadMore declines while a request runs, while the spinner is VISIBLE, or
                // without a network.
                tryLoadMore("scroll_to_bottom");
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {

            }

            @Override
            public void onScrolledUp(RecyclerView recyclerView, int dy) {
                // scrollingUp is true while scrolling up. A change of direction only resets
                // scrollDistance. The callback fires once the accumulated dy exceeds 20 in
                // magnitude and on each event after that. For example, three moves of 8 give 24 and
                // fire on the third.
                if (scrollingUp) {
                    scrollDistance += dy;
                    if (Math.abs(scrollDistance) > 20) {
                        if (topicListener != null) {
                            topicListener.onScrollDirectionChanged(true);
                        }
                    }
                } else {
                    scrollingUp = true;
                    scrollDistance = 0;
                }
            }

            @Override
            public void onScrolledDown(RecyclerView recyclerView, int dy) {
                // Mirror of onScrolledUp: scrollingUp is false while scrolling down.
                if (!scrollingUp) {
                    scrollDistance += dy;
                    if (Math.abs(scrollDistance) > 20) {
                        if (topicListener != null) {
                            topicListener.onScrollDirectionChanged(false);
                        }
                    }
                } else {
                    scrollingUp = false;
                    scrollDistance = 0;
                }
            }

            @Override
            public void onItemCountChanged() {

            }
        });

        refreshLayout.setRunnable(new Runnable() {
            @Override
            public void run() {
                // A pull during a running request is dropped and the spinner stopped at once.
                // Otherwise a type 1 request starts, and the current list stays until the reply
                // replaces it.
                if (requesting) {
                    refreshLayout.stopRefreshing();
                } else {
                    requestVideos(1, "pull");
                }
            }
        });

        // The initial load is type 0, which shows the loading state until the first reply.
        requestVideos(0, "normal");
    }

    /**
     * Prepares the UI for a request and decides whether it may proceed. Types 0 and 1 restart at
     * page 1, and type 0 also switches to the loading state. Type 3 returns false when nextPage is
     * 0, hiding footer and spinner, and otherwise shows both. Other types pass with no change.
     */
    private boolean canRequest(int type) {
        switch (type) {
            case 0:
                if (statusView != null) {
                    statusView.showLoading();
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

            default:
                break;
        }

        return true;
    }

    /**
     * After a type 0, 1 or 3 reply the spinner stops. The whole footer is hidden only when the
     * reply had no items and nextPage is 0. An empty last page (size 0, nextPage 0) hides it,
     * while an empty page with nextPage 2 leaves it visible for another load-more. Other types
     * leave the footer alone.
     */
    private void updateFooter(int type, int size) {
        boolean isLoadMoreOver = false;
        switch (type) {
            case 3:
                if (loadingView != null) {
                    // INVISIBLE keeps the spinner's space in the footer; tryLoadMore needs only
                    // that it is not VISIBLE.
                    loadingView.setVisibility(View.INVISIBLE);
                }

                isLoadMoreOver = true;
                break;

            case 1:
                if (refreshLayout != null) {
                    refreshLayout.stopRefreshing();
                }

                isLoadMoreOver = true;
                break;

            case 0:
                if (refreshLayout != null) {
                    refreshLayout.stopRefreshing();
                }

                isLoadMoreOver = true;
                break;

            default:
                break;
        }

        if (isLoadMoreOver) {
            if (size > 0 || nextPage != 0) {
                if (loadingView != null) {
                    loadingView.setVisibility(View.INVISIBLE);
                }

                if (footerView != null) {
                    footerView.setVisibility(View.VISIBLE);
                }

            } else {
                if (loadingView != null) {
                    loadingView.setVisibility(View.GONE);
                }

                if (footerView != null) {
                    footerView.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * Returns early until onActivityCreated has set activity, videos and statusView. The empty or
     * content state is chosen from the whole list, not this reply, so an empty load-more page
     * leaves existing items showing.
     */
    private void updateStatus(int type, int size) {
        if (activity == null || videos == null || statusView == null) {
            return;
        }

        updateFooter(type, size);

        if (videos.isEmpty()) {
            statusView.showEmpty();

        } else {
            statusView.showContent();
        }
    }

    /**
     * Works like updateStatus but shows the error state when nothing is loaded, and raises a
     * network-error toast whenever the null checks pass.
     */
    private void showError(int type, int size) {
        if (activity == null || videos == null || statusView == null) {
            return;
        }

        updateFooter(type, size);

        if (videos.isEmpty()) {
            statusView.showError();

        } else {
            statusView.showContent();
        }

        Toast.makeText(getContext(), R.string.g_network_error, Toast.LENGTH_SHORT).show();
    }

    /**
     * type and way are final because the listener and the posted runnables read them after this
     * method returns.
     */
    private void requestVideos(final int type, final String way) {
        if (!canRequest(type)) {
            return;
        }

        // Set before the request is built so other checks see the fragment as busy at once.
        requesting = true;

        // The report runs later on the handler and reads nextPage at that time; canRequest has
        // already reset it for types 0 and 1.
        handler.post(new Runnable() {
            @Override
            public void run() {
                reportRequest(type, way);
            }
        });

        request = NewVideoListRequest.create(type, way, nextPage, getPageTitle(), new ResultListener() {
            @Override
            public void onSuccess(ParsedResult result) {
                // Cost is measured before the paused check, so it is recorded even when the reply
                // is then discarded.
                requestCostMillis = System.currentTimeMillis() - requestStartTime;
                requesting = false;

                if (!paused) {
                    if (result != null) {
                        try {
                            // The request carries its type back in the cacheHours field.
                            int requestType = result.cacheHours;
                            // nextPage is taken from the reply before the list is handled, so the
                            // next load-more asks for the page the reply named, and 0 stops
                            // load-more.
                            nextPage = result.next;
                            FeedState feedState = (FeedState) result.data;
                            List<UgcVideo> list = new ArrayList<>();

                            if (feedState != null) {

                                // threshold is kept for the exposure report made in reportExposure.
                                threshold = feedState.getProgress();

                                list = feedState.getVideos();
                            }
                            // The list is handled by the type echoed in the reply rather than the
                            // captured type, and Preloader is then given the videos that arrived.
                            handleVideos(list, requestType);
                            Preloader.complete(list);
                        } catch (Exception e) {
                            // A failure while reading or handling the reply is treated like an
                            // empty reply of the captured type, so the footer and state still
                            // settle.
                            updateStatus(type, 0);
                            Preloader.reportFailure("exception");
                        }

                    } else {
                        showError(type, 0);
                        Preloader.reportFailure("response null");
                    }
                } else {
                    // While paused the reply is dropped without touching any view, and the drop is
                    // reported to Preloader.
                    Preloader.reportFailure("fragment destroy");
                }
            }

            @Override
            public void onError(Exception e) {
                requestCostMillis = System.currentTimeMillis() - requestStartTime;
                requesting = false;
                // Unless paused, the footer settles and the error state or a toast appears.
                if (!paused) {
                    showError(type, 0);
                }
                if (e != null) {
                    String message = e.getMessage();
                }
                Preloader.reportFailure(e.getMessage());
            }
        }, moreParam);

        // Posted at the front of the queue, so the request starts ahead of the report posted above
        // but only after this method returns.
        handler.postAtFrontOfQueue(new Runnable() {
            @Override
            public void run() {
                // When request is null, neither Preloader.start nor execute runs.
                if (request == null) {
                    return;
                }

                Preloader.start(way);
                requestStartTime = System.currentTimeMillis();
                request.execute();
            }
        });
    }

    /**
     * A requestType of 0 or 1 replaces the list, and any other value appends. The same value is
     * passed to updateStatus.
     */
    private void handleVideos(List<UgcVideo> list, int requestType) {
        boolean reportVisible = false;
        if (requestType == 1 || requestType == 0) {
            videos.clear();
            if (list != null) {
                videos.addAll(list);
            }
            // On replace the adapter receives the whole list, and on append only the new page, so
            // both take in the same items.
            adapter.replaceAll(videos);

            // Only a pull refresh reports exposure at once; both replace types schedule the
            // visible-video report below.
            if (requestType == 1) {
                reportExposure();
            }
            reportVisible = true;
        } else {
            if (list != null) {
                // When removeMatchedVideos returns true, this page is not appended. skipNext is
                // set, and for a type 3 reply updateStatus leaves the spinner not VISIBLE, as
                // tryLoadMore requires. The next page is then requested at once with way
                // "repeat_retry".
                if (removeMatchedVideos(videos, list)) {
                    skipNext = 1;
                    updateStatus(requestType, 0);
                    tryLoadMore("repeat_retry");
                    return;
                }
                videos.addAll(list);
                adapter.appendItems(list);
            }
        }

        if (recyclerView != null) {
            int first = recyclerView.getFirstVisibleItemPosition();
            preloadVisible(first);
        }

        if (reportVisible) {
            // The visible-video report after a replace runs 50 ms later, after this method has
            // returned.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    reportVisibleVideos();
                }
            }, 50);
        }
        updateStatus(requestType, list != null ? list.size() : 0);

        // Builds a comma-separated id string, skipping null entries and empty ids. The comma is
        // left off only at the last index, so ids a and b followed by a null last entry give
        // "a,b,".
        if (list != null) {
            int l = list.size();
            int last = l - 1;
            String videoIds = "";
            for (int i = 0; i < l; i++) {
                UgcVideo video = list.get(i);
                if (video == null) {
                    continue;
                }
                if (TextUtils.isEmpty(video.getId())) {
                    continue;
                }
                if (i == last) {
                    videoIds += video.getId();
                } else {
                    videoIds += video.getId() + ",";
                }
            }

            Analytics.getInstance().logEvent("ugc_video_list_request",
                    "refer", refer,
                    "scene", getPageTitle(),
                    "video_ids", videoIds);
        }
    }

    /**
     * Logs one of three events by type, each with uid, refer, scene, the current nextPage and way.
     * An empty way, or a type other than 0, 1 or 3, logs nothing.
     */
    private void reportRequest(int type, String way) {
        if (TextUtils.isEmpty(way)) {
            return;
        }

        switch (type) {
            case 0:
                Analytics.getInstance().logEvent("ugc_request_list_first",
                        "uid", UgcUtils.getLocalUid(),
                        "refer", refer,
                        "scene", getPageTitle(),
                        "next_page_num", nextPage,
                        "way", way
                );
                break;

            case 1:
                Analytics.getInstance().logEvent("ugc_request_list_refresh",
                        "uid", UgcUtils.getLocalUid(),
                        "refer", refer,
                        "scene", getPageTitle(),
                        "next_page_num", nextPage,
                        "way", way
                );
                break;

            case 3:
                Analytics.getInstance().logEvent("ugc_request_list_more",
                        "uid", UgcUtils.getLocalUid(),
                        "refer", refer,
                        "scene", getPageTitle(),
                        "next_page_num", nextPage,
                        "way", way
                );
                break;

            default:
                break;
        }
    }

    /**
     * Load-more starts only when no request is running, the spinner is not VISIBLE and the network
     * is available. canRequest makes the spinner VISIBLE, and updateFooter clears it after the
     * reply.
     */
    private void tryLoadMore(String way) {
        if (!requesting && loadingView != null && loadingView.getVisibility() != View.VISIBLE &&
                NetworkUtils.isNetworkAvailable()) {
            requestVideos(3, way);
        }
    }

    /**
     * Hands the first visible position, the whole list and a count of 4 to UgcUtils. Nothing
     * happens before the list view exists or while the list is empty.
     */
    private void preloadVisible(int first) {
        if (recyclerView == null || videos == null || videos.isEmpty()) {
            return;
        }

        UgcUtils.preloadVideos(first, videos, 4);
    }

    /**
     * Bound to the thread that constructs the fragment. Delayed reports, preloads and the request
     * start all run through it.
     */
    private Handler handler = new Handler();

    @Override
    public void onDetach() {
        super.onDetach();
        // Reflection failures are caught and printed, so this step never throws out of onDetach().
        try {
            // Sets the support Fragment's private child manager field to null by reflection after
            // detach.
            Field childFragmentManager = Fragment.class.getDeclaredField("mChildFragmentManager");
            childFragmentManager.setAccessible(true);
            childFragmentManager.set(this, null);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public String getFeedKey() {
        return BaseApplication.getAppContext().getResources().getString(R.string.ugc_tab_latest);
    }

    @Override
    public String getPageTitle() {
        return "UGCVideoLatest";
    }

    /**
     * The exposure report runs 200 ms later with the threshold stored by the latest reply handled
     * by then.
     */
    @Override
    public void reportExposure() {
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                UgcUtils.reportExposure(recyclerView, videos, threshold, getPageTitle());
            }
        }, 200);
    }

    /**
     * Called on scroll idle and 50 ms after each list replace. It passes an empty string, refer,
     * the page title, true and the shared handler to UgcUtils.
     */
    private void reportVisibleVideos() {
        UgcUtils.reportVisibleVideos(recyclerView, "", refer, getPageTitle(), true, handler);
    }
}
