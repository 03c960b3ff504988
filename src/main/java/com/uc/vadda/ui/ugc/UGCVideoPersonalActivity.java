/*
 * Shows the user's own videos in a three-column grid, with at most one draft tile ahead of them.
 * The user can pull to refresh, load more at the bottom, and open a video, the draft list or the
 * recorder. onCreate builds the views and starts the first load. Every load runs through
 * prepareLoad, the request callbacks, and then updateContentState or showLoadError, which switch
 * between the loading, empty and content views and place the loading footer. Paging is tracked by
 * nextPage and the requesting flag. Like, upload, delete and detail events arrive through the
 * upload header's listener and either trigger a reload or defer a rebuild to onResume.
 */
package com.uc.vadda.ui.ugc;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.uc.vadda.R;
import com.uc.vadda.network.RequestTask;
import com.uc.vadda.api.request.MyVideoListRequest;
import com.uc.vadda.common.Analytics;
import com.uc.vadda.common.BaseFragmentActivity;
import com.uc.vadda.core.ServiceLocator;
import com.uc.vadda.core.ugc.DraftVideoInfo;
import com.uc.vadda.core.ugc.UgcDraftService;
import com.uc.vadda.manager.NavigationUtils;
import com.uc.vadda.manager.guide.GuideBackgroud;
import com.uc.vadda.manager.guide.UgcGuide;
import com.uc.vadda.ui.ugc.record.entry.EntryStyles;
import com.uc.vadda.ui.ugc.uploadhead.UploadHeaderView;
import com.uc.vadda.util.DeviceUtils;
import com.uc.vadda.util.FileUtils;
import com.uc.vadda.util.NetworkUtils;
import com.uc.vadda.widgets.PullRefreshLayout;
import com.uc.vadda.widgets.recyclerview.BaseRecyclerAdapter;
import com.uc.vadda.widgets.recyclerview.GridSpacingItemDecoration;
import com.uc.vadda.widgets.recyclerview.RecyclerViewWithHeaderAndFooter;
import com.uc.vadda.widgets.recyclerview.SafeGridLayoutManager;
import com.uc.vadda.widgets.statelayout.MultipleStatusView;

import org.greenrobot.eventbus.EventBus;

import java.util.ArrayList;
import java.util.List;

public class UGCVideoPersonalActivity extends BaseFragmentActivity {

    private RecyclerViewWithHeaderAndFooter recyclerView;
    private PullRefreshLayout refreshLayout;
    private MultipleStatusView statusView;
    private ProgressBar loadingBar;
    private List<UgcVideo> videoList;
    private UGCVideoListAdapter adapter;
    private RequestTask currentRequest;
    private ImageView recordButton;
    private View loadingMoreView;
    private RecyclerView.LayoutManager layoutManager;
    /**
     * Set in onDestroy; the request callbacks check it before touching any view.
     */
    private boolean destroyed;
    /**
     * Set by like-count and type-10 events; onResume then rebuilds the adapter from the lists
     * already held, without a network call.
     */
    private boolean needsRefresh;
    /**
     * True from the moment a request is created until either of its callbacks runs; while it is
     * set, refreshList and loadMore start nothing.
     */
    private boolean requesting;

    public String referSource = "UGCVideoPersonal";
    public String scene = "UGCVideoPersonal";
    private UgcGuide guide;
    /**
     * Set when a detail screen for this scene asks for more videos; the next successful load-more
     * page is then broadcast as a type-9 event and the flag cleared.
     */
    private boolean pendingEventPost;
    private Context context;
    private View titleBar;
    private ViewGroup draftContainer;
    private List<DraftVideoInfo> draftVideos;
    /**
     * Page number sent with the next request, taken from each reply; 0 means no further pages,
     * which hides the footer and blocks load-more.
     */
    private int nextPage = 1;

    /**
     * With a null context nothing happens, not even the analytics event.
     */
    public static void start(Context context, String refer) {
        if (context != null) {
            Intent intent = new Intent(context, UGCVideoPersonalActivity.class);
            intent.putExtra("key_refer", refer);
            context.startActivity(intent);
            Analytics.getInstance().logEvent("ugc_video",
                    "action",
                    "enter_personal",
                    "refer",
                    refer,
                    "uid",
                    UgcUtils.getLocalUid());
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        destroyed = false;
        context = this;
        setContentView(R.layout.ugc_video_personal_activity);
        videoList = new ArrayList<>();
        handler = new Handler();

        Intent bundle = getIntent();
        if (bundle != null) {
            // Replaces the default with the key_refer extra, which is null when the caller did not
            // set it.
            referSource = bundle.getStringExtra("key_refer");
        }

        titleBar = findViewById(R.id.title_bar);
        titleBar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                scrollToTop();
            }
        });

        findViewById(R.id.back_img).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        ((TextView) findViewById(R.id.title_tv)).setText(R.string.me_page_my_videos);

        draftContainer = (ViewGroup) findViewById(R.id.ugc_draft_container);

        recordButton = (ImageView) findViewById(R.id.img_record);

        statusView = (MultipleStatusView) findViewById(R.id.state_layout);
        statusView.setOnMultipleStatusListener(new MultipleStatusView.StatusListener() {
            @Override
            public void onEmptyView(View view) {

            }

            @Override
            public void onErrorView(View view) {

            }

            @Override
            public void onContentView(View view) {
                refreshLayout = (PullRefreshLayout) view.findViewById(R.id.pullRefreshLayout);
                recyclerView = (RecyclerViewWithHeaderAndFooter) view.findViewById(R.id.rv_ugc_videos);
            }
        });
        // Calling showContent fires onContentView, which is the only place refreshLayout and
        // recyclerView get assigned. Both are used right below, so this call must stay ahead of
        // the grid setup.
        statusView.showEmpty();
        statusView.showContent();
        setupUploadListener();

        loadingMoreView = getLayoutInflater().inflate(R.layout.loading_more, null);
        loadingBar = (ProgressBar) loadingMoreView.findViewById(R.id.loading_progressbar);
        layoutManager = new SafeGridLayoutManager(this, 3);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.addItemDecoration(new GridSpacingItemDecoration(
                3,
                DeviceUtils.dipToPx( 1.0F , this),
                false));
        recyclerView.setItemAnimator(null);
        recyclerView.setHasFixedSize(true);

        // Same three-way split as the grid: a 1080 px wide screen gives 360 px cells, and the same
        // width is passed to the detail view on click.
        int itemWidth = DeviceUtils.getScreenWidth(this) / 3;
        adapter = new UGCVideoListAdapter(itemWidth);
        adapter.setOnItemClickListener(new BaseRecyclerAdapter.OnItemClickListener<UgcListItem>() {
            @Override
            public void onItemClick(View view, UgcListItem item, int position) {
                // A video opens the detail view at its adapter position; the draft tile opens the
                // draft list instead and logs an edit_draft event.
                if (item != null && item instanceof UgcVideo) {
                    NavigationUtils.openVideoDetailAt((UgcVideo) item, scene, false, itemWidth, position);
                } else if (item != null && item instanceof DraftVideoInfo) {
                    NavigationUtils.openDraftList(UGCVideoPersonalActivity.this, referSource);
                    Analytics.getInstance().logEvent("ugc_video",
                            "action",
                            "edit_draft",
                            "uid",
                            ServiceLocator.get(UgcDraftService.class).getCurrentUid(),
                            "refer",
                            "videos");
                }
            }
         });

        // The footer holds the load-more spinner that prepareLoad and updateRefreshState show and
        // hide, so it must be added before any load.
        adapter.addFooterView(loadingMoreView);
        recyclerView.setAdapter(adapter);

        recyclerView.setOnScrollCallback(new RecyclerViewWithHeaderAndFooter.OnScrollCallback() {
            @Override
            public void onReachTop() {
            }

            @Override
            public void onReachBottom() {
                // loadMore drops this call when a load is already running, when the device is
                // offline, or when nextPage says no pages remain.
                loadMore("scroll_to_bottom");
            }

            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                switch (newState) {
                    case RecyclerView.SCROLL_STATE_IDLE:
                        // Visible items are reported only once scrolling settles, not on every
                        // scroll step.
                        reportVisibleVideos();
                        break;
                }
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            }

            @Override
            public void onScrolledUp(RecyclerView recyclerView, int dy) {
            }

            @Override
            public void onScrolledDown(RecyclerView recyclerView, int lastVisiblePosition) {
            }

            @Override
            public void onItemCountChanged() {
            }
        });

        refreshLayout.setRunnable(new Runnable() {
            @Override
            public void run() {
                refreshList("pull");
            }
        });

        // The record button, and with it the empty-state guide, appears only when the codec check
        // passes.
        if (UgcUtils.isCodecSupported()) {
            recordButton.setVisibility(View.VISIBLE);
            recordButton.setOnClickListener(new android.view.View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openRecord();
                    Analytics.getInstance().logEvent("ugc_video",
                            "action",
                            "click_main_btn",
                            "entry_style",
                            EntryStyles.getMainTipsStyle(),
                            "uid",
                            ServiceLocator.get(UgcDraftService.class).getCurrentUid(),
                            "refer",
                            scene);
                }
            });
            Analytics.getInstance().logEvent("ugc_video",
                    "action",
                    "show_main_btn",
                    "entry_style",
                    EntryStyles.getMainBgStyle(),
                    "uid",
                    ServiceLocator.get(UgcDraftService.class).getCurrentUid(),
                    "refer",
                    scene);
        } else {
            recordButton.setVisibility(View.GONE);
        }
        // First load: type 0 swaps in the loading view and starts from page 1.
        loadVideos(0, "normal");
    }

    private void showRecordGuide() {
        // Deferred through the button's message queue; the null check runs inside the runnable, so
        // several calls in a row still add only one guide.
        recordButton.post(new Runnable() {
            @Override
            public void run() {
                if (guide != null) {
                    return;
                }
                guide = new UgcGuide(context);
                guide.setText(R.string.guide_record_old_user);
                guide.setIcon(recordButton, R.drawable.ugc_icon_record_big_highlight);
                guide.setArrow(GuideBackgroud.ArrowSide.BOTTOM, GuideBackgroud.ArrowAlign.CENTER, 0);
                guide.setOnClickListener(new android.view.View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Tapping the guide removes it first, so a later empty state can build a
                        // fresh one.
                        if (guide != null) {
                            guide.hide(true);
                            guide = null;
                        }
                        NavigationUtils.openVideoRecordWithMusic(context, "", scene, null);
                        Analytics.getInstance().logEvent("ugc_video",
                                "action",
                                "click_main_tips",
                                "entry_style",
                                EntryStyles.getMainTipsStyle(),
                                "uid",
                                ServiceLocator.get(UgcDraftService.class).getCurrentUid(),
                                "refer",
                                scene);
                    }
                });
                int[] location = new int[2];
                recordButton.getLocationInWindow(location);
                // Points the guide at the button's horizontal centre, a quarter of its height
                // above its top; a 120 by 120 button at (500, 1600) gives (560, 1570).
                guide.positionViews(location[0] + recordButton.getMeasuredWidth() / 2, location[1] - recordButton.getMeasuredHeight() / 4);
                draftContainer.addView(guide);

                guide.show();
                Analytics.getInstance().logEvent("ugc_video",
                        "action",
                        "show_main_tips",
                        "entry_style",
                        EntryStyles.getMainTipsStyle(),
                        "uid",
                        ServiceLocator.get(UgcDraftService.class).getCurrentUid(),
                        "refer",
                        scene);
            }
        });

    }

    /**
     * Load types: 0 first load, 1 refresh, 3 load more.
     */
    private boolean prepareLoad(int type) {
        // Returns false only for a load-more after a reply set nextPage to 0. Both first load and
        // refresh restart at page 1, but only the first load replaces the list with the loading
        // view. Any other type just returns true.
        boolean requestLoad = true;
        switch (type) {
            case 0:
                statusView.showLoading();
                nextPage = 1;
                // fall through
            case 1:
                // only fist show loading view. otherwise keep old data shown
                nextPage = 1;
                break;
            case 3:
                if (loadingBar != null) {
                    loadingBar.setVisibility(View.VISIBLE);
                }
                // 0 is the no-more-pages marker: the footer is hidden and no request is made.
                if (nextPage == 0){
                    requestLoad = false;
                    if (loadingBar != null) {
                        loadingBar.setVisibility(View.GONE);
                    }
                    if (loadingMoreView != null) {
                        loadingMoreView.setVisibility(View.GONE);
                    }
                } else {
                    if (loadingBar != null) {
                        loadingBar.setVisibility(View.VISIBLE);
                    }
                    if (loadingMoreView != null) {
                        loadingMoreView.setVisibility(View.VISIBLE);
                    }
                }
                break;
        }
        return requestLoad;
    }

    /**
     * Ends the progress shown for the finished load type, then sets the footer from nextPage. With
     * 0 the footer is gone; otherwise it is visible with an invisible spinner. Any other type,
     * such as -1 from local rebuilds, leaves both untouched.
     */
    private void updateRefreshState(int type) {
        boolean load = false;
        switch (type) {
            case 0:
                // fall through
            case 1:
                if (refreshLayout != null) {
                    refreshLayout.stopRefreshing();
                }
                load = true;
                break;
            case 3:
                if (loadingBar != null) {
                    loadingBar.setVisibility(View.INVISIBLE);
                }
                load = true;
                break;
        }
        if (load) {
            if (nextPage == 0) {
                if (loadingBar != null) {
                    loadingBar.setVisibility(View.GONE);
                }
                if (loadingMoreView != null) {
                    loadingMoreView.setVisibility(View.GONE);
                }
            } else {
                // INVISIBLE rather than VISIBLE, because loadMore treats a visible spinner as a
                // load in progress and would refuse to start.
                if (loadingBar != null) {
                    loadingBar.setVisibility(View.INVISIBLE);
                }
                if (loadingMoreView != null) {
                    loadingMoreView.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    private void updateContentState(int type) {
        updateRefreshState(type);
        // Drafts count as content, so a user who has only a draft sees the grid rather than the
        // empty view and the record guide.
        if ((videoList != null && !videoList.isEmpty()) || (draftVideos != null && !draftVideos.isEmpty())) {
            statusView.showContent();
            if (guide != null) {
                guide.hide(true);
                guide = null;
            }
        } else {
            statusView.showEmpty();
            if (recordButton.getVisibility() == View.VISIBLE) {
                showRecordGuide();
            }
        }
    }

    private void showLoadError(int type) {
        updateRefreshState(type);
        // Unlike updateContentState, only fetched videos keep the content view here; with a draft
        // alone this falls back to the empty view. The network-error toast shows either way.
        if (videoList != null && !videoList.isEmpty()) {
            statusView.showContent();
            if (guide != null) {
                guide.hide(true);
                guide = null;
            }
        } else {
            statusView.showEmpty();
            if (recordButton.getVisibility() == View.VISIBLE) {
                showRecordGuide();
            }
        }
        Toast.makeText(UGCVideoPersonalActivity.this, R.string.g_network_error, Toast.LENGTH_SHORT).show();
    }

    private void loadVideos(final int type, final String way) {
        boolean requestLoad = prepareLoad(type);

        if (requestLoad) {
            // The flag is raised before the request exists and cleared in both callbacks; when
            // prepareLoad returns false the flag is not touched.
            requesting = true;
            // Tracking goes to the back of the handler queue, while the execution below is put at
            // the front, so the request starts before the tracking event is logged.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    trackListRequest(type, way);
                }
            });
            // Sends the load type and the nextPage that prepareLoad just set, so both first load
            // and refresh ask for page 1.
            currentRequest = MyVideoListRequest.create(type, nextPage, new RequestTask.ResultListener() {

                @Override
                public void onSuccess(RequestTask.ParsedResult result) {
                    requesting = false;

                    if (!isFinishing() && !destroyed) {
                        if (result != null) {
                            // The load type for this reply is read from result.cacheHours, not
                            // from the type passed to loadVideos, and every step below uses this
                            // value.
                            final int type = result.cacheHours;
                            nextPage = result.next;
                            FeedState feedState = (FeedState) result.data;
                            boolean postScroll = false;
                            List<UgcVideo> videos = null;
                            if (feedState != null) {
                                videos = feedState.getVideos();
                            }
                            // First load or refresh replaces everything: the adapter gets an
                            // optional draft tile followed by every fetched video. Any other type
                            // appends only the new page, and a null page appends nothing.
                            if (type == 1 || type == 0) {
                                videoList.clear();
                                if (videos != null) {
                                    videoList.addAll(videos);
                                }
                                List<UgcListItem> items = new ArrayList<>();
                                addDrafts(items);
                                items.addAll(videoList);
                                adapter.replaceAll(items);
                                postScroll = true;
                            } else {
                                if (videos != null) {
                                    videoList.addAll(videos);
                                    List<UgcListItem> items = new ArrayList<>();
                                    items.addAll(videos);
                                    adapter.appendItems(items);
                                }
                            }

                            // Only full replacements report visibility here; appended pages are
                            // reported by the idle-scroll callback.
                            if (postScroll) {
                                handler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        reportVisibleVideos();
                                    }
                                }, 50);
                            }

                            // Answers a type-8 request from the detail screen with just the newly
                            // fetched page.
                            if (videos != null && pendingEventPost && type == 3) {
                                EventBus.getDefault().post(new UgcVideoEvent(9, scene, videos));
                                pendingEventPost = false;
                            }
                            updateContentState(type);
                        } else {
                            // A success without a result is handled like a failed request.
                            showLoadError(type);
                        }
                    }
                }

                @Override
                public void onError(Exception error) {
                    // This path uses the type passed to loadVideos and checks only destroyed, not
                    // isFinishing.
                    requesting = false;
                    if (!destroyed) {
                        showLoadError(type);
                    }
                }
            });

            // Runs ahead of anything already queued, including the tracking runnable posted above.
            handler.postAtFrontOfQueue(new Runnable() {
                @Override
                public void run() {
                    if (currentRequest != null) {
                        currentRequest.execute();
                    }
                }
            });
        }
    }

    private void reportVisibleVideos() {
        UgcUtils.reportVisibleVideos(recyclerView, "",referSource, scene, false, handler);
    }

    private void trackListRequest(int type, String way) {
        // Nothing is logged when way is null or empty, or for any type other than 0, 1 and 3.
        if (!TextUtils.isEmpty(way)) {
            switch (type) {
                case 0:
                    Analytics.getInstance().logEvent("ugc_video",
                            "action",
                            "request_list_first",
                            "uid",
                            UgcUtils.getLocalUid(),
                            "refer",
                            referSource,
                            "scene",
                            scene,
                            "next_page_num",
                            nextPage,
                            "way",
                            way);
                    break;
                case 3:
                    Analytics.getInstance().logEvent("ugc_video",
                            "action",
                            "request_list_more",
                            "uid",
                            UgcUtils.getLocalUid(),
                            "refer",
                            referSource,
                            "scene",
                            scene,
                            "next_page_num",
                            nextPage,
                            "way",
                            way);
                    break;
                case 1:
                    Analytics.getInstance().logEvent("ugc_video",
                            "action",
                            "request_list_refresh",
                            "uid",
                            UgcUtils.getLocalUid(),
                            "refer",
                            referSource,
                            "scene",
                            scene,
                            "next_page_num",
                            nextPage,
                            "way",
                            way);
                    break;
            }
        }
    }

    private void openRecord() {
        NavigationUtils.openVideoRecord(this, scene);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Applies any rebuild deferred by events that arrived while the screen was in the
        // background.
        reloadIfNeeded();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (currentRequest != null) {
            // Cancels the running request so its result is not applied after the screen is gone.
            currentRequest.setCancelled(true);
        }
        // Empties the static bitmap cache, which is shared by the whole process.
        BitmapCache.clear();
        destroyed = true;
    }

    private void reloadIfNeeded() {
        // Rebuilds from data already held, with no network call; type -1 leaves the refresh
        // spinner and footer state untouched.
        if (needsRefresh && adapter != null) {
            List<UgcListItem> items = new ArrayList<>();
            addDrafts(items);
            items.addAll(videoList);
            adapter.replaceAll(items);
            updateContentState(-1);
            needsRefresh = false;
        }
    }

    private void scrollToTop() {
        if (recyclerView != null) {
            recyclerView.scrollToPosition(0);
        }
    }

    private void refreshList(String way) {
        // When busy or offline the pull spinner is stopped here, because no request callback will
        // run to stop it.
        if (!requesting && NetworkUtils.isNetworkAvailable()) {
            loadVideos(1, way);
        } else {
            if (refreshLayout != null) {
                refreshLayout.stopRefreshing();
            }
        }
    }

    private void loadMore(String way) {
        // A visible spinner means a load-more is already running; a null loadingBar blocks
        // load-more entirely.
        if (!requesting && (loadingBar != null && loadingBar.getVisibility() != View.VISIBLE) && NetworkUtils.isNetworkAvailable()) {
            loadVideos(3, way);
        }
    }

    /**
     * Adds the newest draft whose file still exists; drafts with missing files are dropped.
     */
    private void addDrafts(List<UgcListItem> items) {
        // Keeps the service's list in draftVideos and shortens it in place. Walking backwards lets
        // removal by index skip nothing: with drafts A, B and C where C's file is gone, C is
        // removed and B is added.
        draftVideos = ServiceLocator.get(UgcDraftService.class).getDrafts();
        if (draftVideos != null) {
            for (int i = draftVideos.size() - 1; i >= 0; i--) {
                DraftVideoInfo draft = draftVideos.get(i);
                if (FileUtils.hasContent(draft.path)) {
                    items.add(draft);
                    return;
                } else {
                    draftVideos.remove(i);
                }
            }
        }
    }

    private void setupUploadListener() {
        UploadHeaderView uploadProgressBar = (UploadHeaderView) findViewById(R.id.ugc_uploading_layout);
        uploadProgressBar.setVideoEventListener(new UploadHeaderView.VideoEventListener() {
            @Override
            public void onVideoEvent(UgcVideoEvent event) {
                // This local list shadows the field, so the field is reached through
                // UGCVideoPersonalActivity.this below.
                final List<UgcVideo> videoList = event.getVideos();
                switch (event.getMsg()) {
                    // The like count is updated in the held videos. The adapter itself is rebuilt
                    // on the next onResume.
                    case 0:
                        UgcUtils.syncLikeCountInList(UGCVideoPersonalActivity.this.videoList, videoList, new UgcUtils.Callback2() {
                            @Override
                            public void onFinished() {
                                updateContentState(-1);
                                needsRefresh = true;
                            }
                        });
                        break;
                    // With no videos yet, the loading view is shown and loadVideos is called
                    // directly, skipping refreshList's busy and network checks. Otherwise the grid
                    // stays up and the pull spinner runs while refreshList decides whether to
                    // load.
                    case 3:
                        // 上传成功后刷新视频列表
                        if (UGCVideoPersonalActivity.this.videoList == null || UGCVideoPersonalActivity.this.videoList.isEmpty()) {
                            statusView.showLoading();
                            loadVideos(1, "video_upload_success");
                        } else {
                            statusView.showContent();
                            refreshLayout.startRefreshing();
                            refreshList("video_upload_success");
                        }
                        break;
                    // Same handling as a finished upload, tracked with a delete-specific way.
                    case 6: {
                        if (UGCVideoPersonalActivity.this.videoList == null || UGCVideoPersonalActivity.this.videoList.isEmpty()) {
                            statusView.showLoading();
                            loadVideos(1, "video_delete_success");
                        } else {
                            statusView.showContent();
                            refreshLayout.startRefreshing();
                            refreshList("video_delete_success");
                        }
                        break;
                    }
                    // Only requests aimed at this scene load more; onSuccess returns the page as a
                    // type-9 event.
                    case 8: {
                        if (scene.equals(event.getTargetId())) {
                            pendingEventPost = true;
                            loadMore("detail");
                        }
                        break;
                    }
                    // Defers the rebuild to the next onResume.
                    case 10: {
                        needsRefresh = true;
                        break;
                    }
                }
            }
        });
    }
}
