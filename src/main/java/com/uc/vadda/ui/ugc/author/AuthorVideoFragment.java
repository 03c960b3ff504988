/*
 * Shows one author's videos in a three-column grid with pull-to-refresh and paging on scroll, and
 * puts a single draft tile first when the signed-in user is that author. loadData() drives every
 * request: handleLoadingState() prepares the page and footer, the result either replaces or
 * appends to the shared videoList, and updateStatusView() or onLoadError() picks the empty, error
 * or content state before updateLoadingView() resets the footer. Mode codes 0, 1 and 3 are logged
 * as first load, refresh and load more, and nextPage holds the next page from the server, with 0
 * ending paging. EventBus events ask for more pages from the detail screen, flag drafts for a
 * rebuild on resume, and sync like counts.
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
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.uc.vadda.R;
import com.uc.vadda.network.RequestTask.ParsedResult;
import com.uc.vadda.network.RequestTask.ResultListener;
import com.uc.vadda.api.request.UploaderFeedRequest;
import com.uc.vadda.common.PageRoutes;
import com.uc.vadda.common.Analytics;
import com.uc.vadda.core.ServiceLocator;
import com.uc.vadda.core.ugc.DraftVideoInfo;
import com.uc.vadda.core.ugc.UgcDraftService;
import com.uc.vadda.entity.event.UGCVideoLikeEvent;
import com.uc.vadda.manager.NavigationUtils;
import com.uc.vadda.manager.login.LoginManager;
import com.uc.vadda.ui.ugc.UgcListItem;
import com.uc.vadda.ui.ugc.UgcUtils;
import com.uc.vadda.ui.ugc.UgcVideo;
import com.uc.vadda.ui.ugc.UgcVideoEvent;
import com.uc.vadda.util.DeviceUtils;
import com.uc.vadda.util.NetworkUtils;
import com.uc.vadda.widgets.PullRefreshLayout;
import com.uc.vadda.widgets.recyclerview.BaseRecyclerAdapter;
import com.uc.vadda.widgets.recyclerview.GridSpacingItemDecoration;
import com.uc.vadda.widgets.recyclerview.RecyclerViewWithHeaderAndFooter;
import com.uc.vadda.widgets.recyclerview.SafeGridLayoutManager;
import com.uc.vadda.widgets.statelayout.MultipleStatusView;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class AuthorVideoFragment extends AuthorTabFragment {

    private View rootView;
    private PullRefreshLayout refreshLayout;
    private RecyclerViewWithHeaderAndFooter recyclerView;
    private AuthorVideoAdapter adapter;
    private RecyclerView.LayoutManager layoutManager;
    private MultipleStatusView statusView;
    /**
     * Server videos only, without the draft tile; the adapter holds drafts plus these, so adapter
     * positions can be one ahead of indexes here.
     */
    private List<UgcVideo> videoList;
    private String authorId;
    private String refer;
    /**
     * Set for the whole time a request is in flight; the retry, pull and load-more entry points
     * skip new requests while it is true.
     */
    private boolean loading;
    /**
     * Page to ask for next. Modes 0 and 1 reset it to 1, each success overwrites it with
     * result.next, and 0 means there are no more pages, so load-more stops.
     */
    private int nextPage = 1;
    private View loadingView;
    private Activity activity;
    /**
     * Set when the detail screen asked for more videos; postLoadEvent() reads it and then clears
     * it after every load, successful or failed.
     */
    private boolean pendingDetailReport;
    /**
     * Checked in the request callbacks so a result arriving after onDestroyView() touches no
     * views.
     */
    private boolean destroyed;
    /**
     * Used as the footer's bottom margin once paging has ended.
     */
    private int loadingMoreHeight;
    private View loadingMoreView;
    /**
     * Set by event 10 and acted on by refreshList() at the next onResume().
     */
    private boolean needRefreshDrafts;
    /**
     * Drafts from the last addDrafts() call; updateStatusView() also counts these, so a draft
     * alone keeps the content state shown.
     */
    private List<DraftVideoInfo> draftVideos;

    /**
     * The refer value is read back from the arguments in onViewCreated() and sent with every
     * request and show report.
     */
    public static AuthorVideoFragment newInstance(String refer) {
        AuthorVideoFragment fragment = new AuthorVideoFragment();
        Bundle bundle = new Bundle();
        bundle.putString("refer", refer);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.ugc_video_author_fragment, container, false);
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Applies a pending draft rebuild each time the fragment comes back into view, such as
        // after returning from the draft list.
        refreshList();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        activity = getActivity();
        Bundle argument = getArguments();
        if (argument != null) {
            refer = argument.getString("refer");
        }

        destroyed = false;
        handler = new Handler();

        if (authorHost != null) {
            authorId = authorHost.getAuthorId();
        }

        // Footer bottom margin used by handleLoadingState() when no pages are left.
        loadingMoreHeight = getResources().getDimensionPixelOffset(R.dimen.general_size_41dp);

        videoList = new ArrayList<>();
        statusView = (MultipleStatusView) rootView.findViewById(R.id.state_layout);
        statusView.setOnMultipleStatusListener(new MultipleStatusView.StatusListener() {
            @Override
            public void onEmptyView(View view) {
                ImageView imageView = (ImageView) view.findViewById(R.id.img_empty);
                imageView.setImageResource(R.drawable.bg_load_empty);
                TextView tvMessage = (TextView) view.findViewById(R.id.tv_message);
                tvMessage.setText(R.string.ugc_author_video_empty);
            }

            @Override
            public void onErrorView(View view) {
                view.findViewById(R.id.tv_retry).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (!loading) {
                            // Mode 0 sets the status view back to its loading state before
                            // requesting page 1 again.
                            loadData(0, "retry");
                        }
                    }
                });
            }

            @Override
            public void onContentView(View view) {
                // refreshLayout and recyclerView are assigned only here, so showContent() has to
                // run before the code below uses them.
                refreshLayout = (PullRefreshLayout) view.findViewById(R.id.pullRefreshLayout);
                recyclerView = (RecyclerViewWithHeaderAndFooter) view.
                        findViewById(R.id.rv_ugc_videos);
            }
        });
        // Each show call runs the matching listener above, so the empty and retry views get set up
        // once; showContent() comes last and is the state left on screen.
        statusView.showEmpty();
        statusView.showError();
        statusView.showContent();
        loadingMoreView = LayoutInflater.from(getContext()).inflate(R.layout.loading_more_lottie_author, null);
        loadingView = loadingMoreView.findViewById(R.id.loading_view);

        layoutManager = new SafeGridLayoutManager(getContext(), 3);
        recyclerView.setLayoutManager(layoutManager);
        GridSpacingItemDecoration itemDecoration = new GridSpacingItemDecoration(3,
                DeviceUtils.dipToPx(1.0F, activity), false);
        recyclerView.addItemDecoration(itemDecoration);
        RecyclerView.ItemAnimator itemAnimator = new DefaultItemAnimator();
        itemAnimator.setAddDuration(300L);
        recyclerView.setItemAnimator(itemAnimator);
        recyclerView.setHasFixedSize(true);

        // Square cell edge in pixels, e.g. 1080 px screen width / 3 = 360; it is also passed to
        // the detail screen with the clicked position.
        final int mItemSize = DeviceUtils.getScreenWidth(getContext()) / 3;
        adapter = new AuthorVideoAdapter(mItemSize);
        adapter.setOnItemClickListener(new BaseRecyclerAdapter.OnItemClickListener<UgcListItem>() {
            @Override
            public void onItemClick(View view, UgcListItem item, int position) {
                // Position -1 opens the recorder; a video tile opens the detail screen and the
                // draft tile opens the draft list.
                if (position == -1) {
                    NavigationUtils.openVideoRecord(activity, getSourceType());
                } else if (item != null && item instanceof UgcVideo) {
                    NavigationUtils.openVideoDetailAt((UgcVideo) item, getSourceType(), true, mItemSize, position);
                } else if (item != null && item instanceof DraftVideoInfo) {
                    NavigationUtils.openDraftList(activity, "author");
                }
            }
        });
        // The footer holds the load-more spinner, which handleLoadingState() and
        // updateLoadingView() show, hide or collapse.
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
            public void onReachTop() {

            }

            @Override
            public void onReachBottom() {
                // loadMore() itself skips the call while loading, offline, or before the footer
                // view exists.
                loadMore("scroll_to_bottom");
            }

            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                // Scrolling stopped: report what is visible now
                if (newState == 0) {
                    trackShow();
                    trackExposure();
                }
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {

            }

            @Override
            public void onItemCountChanged() {

            }
        });

        refreshLayout.setRunnable(new Runnable() {
            @Override
            public void run() {
                // If a request is already running or there is no network, the spinner is stopped
                // at once so it does not keep spinning.
                if (!loading && NetworkUtils.isNetworkAvailable()) {
                    loadData(1, "pull");
                } else {
                    if (refreshLayout != null) {
                        refreshLayout.stopRefreshing();
                    }
                }
            }
        });

        // First request happens as soon as the view exists; the EventBus registration below is
        // undone in onDestroyView().
        loadData(0, "normal");

        EventBus.getDefault().register(this);
    }


    //刷掉草稿
    private void refreshList() {
        // Called from onResume(). It only acts after event 10 has set needRefreshDrafts, and it
        // rebuilds from videoList with the current drafts. Mode -1 leaves the loading footer as it
        // is.
        if (needRefreshDrafts && adapter != null) {
            // Same layout as a successful replace: optional draft tile first, then the kept
            // videos, with no network request.
            List<UgcListItem> newDatas = new ArrayList<>();
            addDrafts(newDatas);
            newDatas.addAll(videoList);
            adapter.replaceAll(newDatas);
            // Mode -1 falls into the default branch of updateLoadingView(), so only the empty or
            // content state is updated.
            updateStatusView(-1);
            needRefreshDrafts = false;
        }
    }

    /**
     * Prepares state before a request and returns false only when load-more has no page left.
     * Example: after a page with next = 0, mode 3 hides the spinner, gives the footer height 0 and
     * a bottom margin of loadingMoreHeight, and no request is sent.
     */
    private boolean handleLoadingState(int mode) {
        boolean handled = true;
        switch (mode) {
            case 1:
                nextPage = 1;
                break;
            case 3:
                if (nextPage == 0) {
                    if (loadingView != null) {
                        loadingView.setVisibility(View.GONE);
                    }
                    setLoadingViewParams(0, loadingMoreHeight);
                    return false;
                } else {
                    if (loadingView != null) {
                        loadingView.setVisibility(View.VISIBLE);
                    }
                    // More pages exist, so the footer is restored to wrap its spinner while the
                    // request runs.
                    setLoadingViewParams(ViewGroup.LayoutParams.WRAP_CONTENT, 0);
                }
                break;
            case 0:
                if (statusView != null) {
                    // Modes 0 and 1 both restart from page 1, but only mode 0 swaps the whole area
                    // to the loading state; mode 1 keeps the list under the pull spinner.
                    statusView.showLoading();
                }
                nextPage = 1;
                break;
            default:
                break;
        }

        return handled;
    }

    /**
     * Resets the footer after a load ends; modes 0, 1 and 3 are handled, while other codes, like
     * -1 or a cacheType outside these, leave it as it is. The spinner is hidden when paging ended,
     * or made invisible but still taking space when more pages remain.
     */
    private void updateLoadingView(int mode) {
        boolean needUpdate = true;
        switch (mode) {
            case 1:
                if (refreshLayout != null) {
                    refreshLayout.stopRefreshing();
                }
                break;
            case 3:
            case 0:
                break;
            default:
                needUpdate = false;
                break;
        }
        if (needUpdate) {
            if (nextPage == 0) {
                if (loadingView != null) {
                    loadingView.setVisibility(View.GONE);
                }
            } else {
                if (loadingView != null) {
                    loadingView.setVisibility(View.INVISIBLE);
                }
                setLoadingViewParams(ViewGroup.LayoutParams.WRAP_CONTENT, 0);
            }
        }
    }

    protected void trackShow(){
        // Reports the tiles visible now as author_video_show events, using the handler field.
        UgcUtils.reportVisibleVideos(recyclerView, "author_video_show", refer, getSourceType(), false, handler);
    }

    private void loadData(final int mode, final String way) {
        // With no author id nothing is requested; the status and footer are updated for the mode
        // as if a load had ended.
        if (TextUtils.isEmpty(authorId)) {
            updateStatusView(mode);
            return;
        }
        if (!handleLoadingState(mode)) {
            return;
        }

        loading = true;

        // reportRequest() reads nextPage when it runs, after handleLoadingState() has already
        // reset it for modes 0 and 1.
        handler.post(new Runnable() {
            @Override
            public void run() {
                reportRequest(mode, way);
            }
        });
        // An author id of "0" is sent to the server as "1"; any other id is sent as is.
        String userId = "0".equals(authorId) ? "1" : authorId;
        request = UploaderFeedRequest.create(mode, way, userId, nextPage, getSourceType(),
                new ResultListener() {
                    @Override
                    public void onSuccess(ParsedResult result) {
                        loading = false;
                        // After onDestroyView() the view is gone, so late results only clear the
                        // loading flag.
                        if (!destroyed) {
                            if (result != null) {
                                try {
                                    // The server's cacheHours value picks how the result is
                                    // applied: 0 or 1 replaces the list, anything else is
                                    // appended.
                                    int cacheType = result.cacheHours;
                                    List<UgcVideo> videos = (List<UgcVideo>) result.data;
                                    // Stored before the list is applied so updateStatusView() and
                                    // the next loadMore() see the new paging state.
                                    nextPage = result.next;

                                    boolean handled = false;
                                    // Replace path: videoList is rebuilt from this page and the
                                    // draft tile is added again in front.
                                    if (cacheType == 1 || cacheType == 0) {
                                        videoList.clear();
                                        if (videos != null) {
                                            videoList.addAll(videos);
                                        }
                                        List<UgcListItem> mData = new ArrayList<>();
                                        addDrafts(mData);

                                        mData.addAll(videoList);
                                        adapter.replaceAll(mData);
                                        //仅在数据为新数据的时候计算曝光
                                        if (cacheType == 0) {
                                            trackExposure();
                                        }
                                        handled = true;
                                    } else {
                                        // Append path: only the new videos are added, so an
                                        // existing draft tile stays in place.
                                        if (videos != null) {
                                            videoList.addAll(videos);
                                            List<UgcListItem> items = new ArrayList<>();
                                            items.addAll(videos);
                                            adapter.appendItems(items);
                                        }
                                    }

                                    if(handled){
                                        // Show tracking waits 50 ms after a replace so the new
                                        // tiles are laid out before visibility is measured.
                                        handler.postDelayed(new Runnable() {
                                            @Override
                                            public void run() {
                                                trackShow();
                                            }
                                        },50);
                                    }

                                    // cacheType is passed here, not the request mode, so the
                                    // footer reset follows the branch taken in the switch of
                                    // updateLoadingView().
                                    updateStatusView(cacheType);

                                    postLoadEvent(videos, cacheType, false);
                                } catch (Exception e) {
                                    // A bad payload, such as data that is not a video list, ends
                                    // up here and is handled like an empty load for the request
                                    // mode.
                                    updateStatusView(mode);
                                }
                            } else {
                                onLoadError(mode);
                            }
                        }
                    }

                    @Override
                    public void onError(Exception e) {
                        loading = false;
                        if (!destroyed) {
                            onLoadError(mode);
                            // With null videos no event is posted; the call only clears
                            // pendingDetailReport.
                            postLoadEvent(null, mode, true);
                        }
                    }
                });

        // Posted at the front of the queue, so the request runs before the reportRequest() task
        // posted above, and after the current caller returns.
        handler.postAtFrontOfQueue(new Runnable() {
            @Override
            public void run() {
                if (request != null) {
                    request.execute();
                }
            }
        });
    }

    private void addDrafts(List<UgcListItem> newDatas) {
        // Only the signed-in owner sees drafts, and only the last entry of the draft list is
        // added, as one tile.
        if (LoginManager.isLoggedIn() && LoginManager.getUid().equals(authorId)) {
            draftVideos = ServiceLocator.get(UgcDraftService.class).getDrafts();
            if (draftVideos != null && draftVideos.size() > 0) {
                newDatas.add(draftVideos.get(draftVideos.size() - 1));
            }
        }
    }

    private void updateStatusView(int mode) {
        if (adapter != null && statusView != null) {
            // Content is shown when the adapter has items or drafts exist; otherwise the empty
            // view is shown.
            if (adapter.getDataCount() > 0 || (draftVideos != null && !draftVideos.isEmpty())) {
                statusView.showContent();
            } else {
                statusView.showEmpty();
            }
        }
        updateLoadingView(mode);
    }

    private void onLoadError(int mode) {
        if (adapter != null && statusView != null) {
            // Items already on screen stay visible after a failed load; only an empty list
            // switches to the error and retry view.
            if (adapter.getDataCount() > 0) {
                statusView.showContent();
            } else {
                statusView.showError();
            }
        }
        updateLoadingView(mode);

        // The toast is shown on every failure, including failed load-more and refresh requests.
        Toast.makeText(getContext(), R.string.g_network_error, Toast.LENGTH_SHORT).show();
    }

    /**
     * The footer's params are only set when it has none yet or its height changes; a call with the
     * same height keeps the old bottom margin.
     */
    private void setLoadingViewParams(int height, int bottomMargin) {
        RecyclerView.LayoutParams lp = (RecyclerView.LayoutParams) loadingMoreView.getLayoutParams();
        if (lp == null) {
            lp = new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height);
            lp.bottomMargin = bottomMargin;
            loadingMoreView.setLayoutParams(lp);
        } else if (lp.height != height) {
            lp.height = height;
            lp.bottomMargin = bottomMargin;
            loadingMoreView.setLayoutParams(lp);
        }
    }

    /**
     * Logs one analytics event per request, named by mode (0 first, 3 more, 1 refresh); other
     * modes and an empty way log nothing.
     */
    private synchronized void reportRequest(int mode, String way) {
        if (TextUtils.isEmpty(way)) {
            return;
        }

        switch (mode) {
            case 0:
                Analytics.getInstance().
                        logEvent("ugc_video", "action", "request_list_first",
                                "uid", UgcUtils.getLocalUid(), "refer", refer,
                                "next_page_num", nextPage, "way", way);
                break;
            case 3:
                Analytics.getInstance().
                        logEvent("ugc_video", "action", "request_list_more",
                                "uid", UgcUtils.getLocalUid(), "refer", refer,
                                "next_page_num", nextPage, "way", way);
                break;
            case 1:
                Analytics.getInstance().
                        logEvent("ugc_video", "action", "request_list_refresh",
                                "uid", UgcUtils.getLocalUid(), "refer", refer,
                                "next_page_num", nextPage, "way", way);
                break;
        }
    }

    /**
     * Sends the new page back to the detail screen as event 9 only when it asked for more (event
     * 8) and the result was applied with code 3.
     */
    protected void postLoadEvent(List<UgcVideo> videos, int mode, boolean error) {
        if (videos != null && pendingDetailReport && mode == 3) {
            EventBus.getDefault().post(new UgcVideoEvent(9,
                    getSourceType(), videos));
        }
        pendingDetailReport = false;
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onUGCVideoEventMainThread(UgcVideoEvent event) {
        if (event != null) {
            switch (event.getMsg()) {
                case 8:
                    //从详情页点击进入
                    if (getSourceType().equals(event.getTargetId())) {
                        loadMore("detail");
                        pendingDetailReport = true;
                    }
                    break;
                case 10:
                    // Drafts changed elsewhere; the rebuild waits for onResume() instead of
                    // running at once.
                    needRefreshDrafts = true;
                    break;

            }
        }
    }


    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onUGCVideoLikeEventMainThread(UGCVideoLikeEvent event) {
        try {
            if (videoList == null || videoList.size() <= 0) {
                return;
            }
            if (event != null) {
                if (event.mUGCVideo != null) {
                    int videoCount = videoList.size();
                    for (int j = 0; j < videoCount; j++) {
                        UgcVideo v = videoList.get(j);
                        if (v != null && v.getId().equals(event.mUGCVideo.getId())) {
                            v.setLikeNum(event.mUGCVideo.getLikeNum());
                            v.setLikeFlag(event.mUGCVideo.getLikeFlag());

                            int mFirstVisibleItem = recyclerView.getFirstVisibleItemPosition();
                            int mLastVisibleItem = recyclerView.getLastVisibleItemPosition();
                            // The index is from videoList, while adapter positions include the
                            // draft tile, so the range is widened by one at each end.
                            if (j >= (mFirstVisibleItem - 1) && j < (mLastVisibleItem + 1)) {
                                adapter.notifyDataSetChanged();
                            }
                            break;
                        }
                    }
                }
            }
        } catch (Exception e) {
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        EventBus.getDefault().unregister(this);
        // Pending request callbacks check this flag; statusView is cleared so updateStatusView()
        // and onLoadError() skip the state change.
        destroyed = true;
        statusView = null;
        rootView = null;
    }

    private void loadMore(String way) {
        // A null loadingView means the view was not set up yet, so no page is requested.
        if (!loading && loadingView != null && NetworkUtils.isNetworkAvailable()) {
            loadData(3, way);
        }
    }

    @Override
    public String getSourceType() {
        return PageRoutes.PageName.author_video_list.toString();
    }

    @Override
    public String getTabName() {
        return "author_video";
    }

    @Override
    public View getScrollableView() {
        return recyclerView;
    }

    public void trackExposure(){
        // Runs 200 ms later on the handler and reads recyclerView and videoList as they are at
        // that time.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                UgcUtils.reportExposure(recyclerView,videoList,0.1,getSourceType());

            }
        },200);
    }
}
