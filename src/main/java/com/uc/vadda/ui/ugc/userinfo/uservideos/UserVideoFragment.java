/*
 * Shows one tab of a user's video grid, chosen by type: type 0 holds the user's works and may also
 * hold drafts, and type 1 holds the liked videos. The presenter feeds the tab through
 * handleMessage, which replaces or appends adapter items. The videos list mirrors only the real
 * videos, and hasOtherItems records whether non-video items are also shown, so adapter positions
 * can be offset on delete. A status view switches between loading, empty, error and content.
 * Reaching the bottom asks the presenter for more pages, and idle scrolls trigger visibility and
 * exposure reports. Event bus events keep the grid in sync with deletes, likes and draft changes.
 */
package com.uc.vadda.ui.ugc.userinfo.uservideos;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.uc.vadda.R;
import com.uc.vadda.common.Analytics;
import com.uc.vadda.common.BaseWidgetFragment;
import com.uc.vadda.common.PageRoutes;
import com.uc.vadda.core.ServiceLocator;
import com.uc.vadda.core.ugc.DraftVideoInfo;
import com.uc.vadda.core.ugc.UgcDraftService;
import com.uc.vadda.entity.event.UGCVideoDeleteSuccessEvent;
import com.uc.vadda.entity.event.UGCVideoLikeEvent;
import com.uc.vadda.manager.NavigationUtils;
import com.uc.vadda.manager.guide.GuideBackgroud;
import com.uc.vadda.manager.guide.UgcGuide;
import com.uc.vadda.ui.ugc.UgcListItem;
import com.uc.vadda.ui.ugc.UgcUtils;
import com.uc.vadda.ui.ugc.UgcVideo;
import com.uc.vadda.ui.ugc.UgcVideoEvent;
import com.uc.vadda.ui.ugc.author.AuthorVideoAdapter;
import com.uc.vadda.ui.ugc.record.entry.EntryStyles;
import com.uc.vadda.util.DeviceUtils;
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

/**
 *  UGC 用户主页Tab页Fragment
 */
public class UserVideoFragment extends BaseWidgetFragment {
    /**
     * True when the adapter was given at least one non-UgcVideo item; deletes then treat adapter
     * positions as one past the videos index.
     */
    private boolean hasOtherItems = false;
    private View rootView;
    private MultipleStatusView statusView;
    private RecyclerViewWithHeaderAndFooter recyclerView;
    private RecyclerView.LayoutManager layoutManager;
    private AuthorVideoAdapter adapter;

    /**
     * Only the UgcVideo items shown, without drafts or other items; used for delete and unlike
     * lookups and for exposure reports.
     */
    private List<UgcVideo> videos;

    private UserVideosPresenter presenter;
    private Activity activity;
    private String userId;

    private int type;
    /**
     * Set from message 1's arg1; a value of 1 on the works tab turns the empty state into a record
     * prompt.
     */
    private int recordState  = 0;
    /**
     * Cleared by message 7 and set again only through enableLoadMore; it gates bottom-of-list
     * paging and decides whether the footer spinner is hidden as INVISIBLE or GONE.
     */
    private boolean canLoadMore = true;

    private UgcGuide recordGuide;
    private View loadingMoreView;
    private View loadingView;
    /**
     * Set by message-10 video events on the works tab and consumed on the next resume to merge
     * drafts into the list.
     */
    private boolean needRefresh;

    /**
     * Presenter, tab type and user id must be set before the view is created, since onViewCreated
     * and every callback read them.
     */
    public static UserVideoFragment newInstance(UserVideosPresenter presenter, int type, String userId) {
        UserVideoFragment fragment = new UserVideoFragment();
        fragment.setPresenter(presenter);
        fragment.setType(type);;
        fragment.setUserId(userId);
        return fragment;
    }

    public void enableLoadMore() {
        canLoadMore = true;
    }

    private void setPresenter(UserVideosPresenter presenter) {
        this.presenter = presenter;
    }

    private void setUserId(String userId) {
        this.userId = userId;
    }
    
    private void setType(int type) {
        this.type = type;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.ugc_userinfo_video_fragment, container, false);
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        activity = getActivity();
        // Created here, so exposure and visibility reports can only be scheduled once the view
        // exists.
        handler = new Handler();

        videos = new ArrayList<>();
        statusView = (MultipleStatusView)rootView.findViewById(R.id.state_layout);
        statusView.setOnMultipleStatusListener(new MultipleStatusView.StatusListener() {
            @Override
            public void onEmptyView(View emptyView) {
                ImageView ivRecord = (ImageView)emptyView.findViewById(R.id.img_record);
                ViewGroup containerView = (ViewGroup)emptyView.findViewById(R.id.ugc_container);

                ivRecord.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        NavigationUtils.openVideoRecord(activity, "UserVideoFragment");

                        Analytics.getInstance().logEvent("ugc_video", "action", "click_main_btn",
                                "entry_style", EntryStyles.getMainTipsStyle(),
                                "uid", ServiceLocator.get(UgcDraftService.class).getUserId(),
                                "refer", "UserVideoFragment");
                    }
                });

                // On the works tab with recordState 1, the empty state hides its message and shows
                // the record button with a guide bubble; otherwise it shows the standard empty
                // picture and text and hides the button.
                if (recordState == 1 && type == 0) {
                    emptyView.findViewById(R.id.empty_view).setVisibility(View.GONE);

                    ivRecord.setVisibility(View.VISIBLE);
                    showRecordGuide(ivRecord, containerView);

                    Analytics.getInstance().logEvent("ugc_video", "action", "show_main_btn",
                            "entry_style", EntryStyles.getMainBgStyle(),
                            "uid", ServiceLocator.get(UgcDraftService.class).getUserId(),
                            "refer", "UserVideoFragment");
                }
                else {
                    ((ImageView)emptyView.findViewById(R.id.img_empty)).setImageResource(R.drawable.bg_load_empty);
                    ((ImageView)emptyView.findViewById(R.id.img_record)).setVisibility(View.GONE);
                    ((TextView)emptyView.findViewById(R.id.tv_message)).setText(R.string.ugc_author_video_empty);
                }
            }

            @Override
            public void onErrorView(View errorView) {
                errorView.findViewById(R.id.tv_retry).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        presenter.retry(type);
                    }
                });
            }

            @Override
            public void onContentView(View contentView) {
                recyclerView = (RecyclerViewWithHeaderAndFooter) contentView.findViewById(R.id.rv_ugc_videos);
            }
        });
        // 依次切换各状态，触发各状态视图的初始化回调
        statusView.showEmpty();
        statusView.showError();
        // Ending on content makes onContentView assign recyclerView, which the setup below needs.
        statusView.showContent();
        
        // Inflated without a parent so the adapter can attach it as the footer; its layout params
        // are filled in later by setLoadMoreLayoutParams.
        loadingMoreView = LayoutInflater.from(getContext()).inflate(R.layout.loading_more_lottie_author, null);
        loadingView = loadingMoreView.findViewById(R.id.loading_view);
        
        layoutManager = new SafeGridLayoutManager(getContext(), 3);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.addItemDecoration(new GridSpacingItemDecoration(3, DeviceUtils.dipToPx(1f, activity), false));
        // Three equal columns, e.g. a 1080 px wide screen gives 360 px cells; the same width is
        // passed to the detail page.
        final int itemWidth = DeviceUtils.getScreenWidth(getContext()) / 3;
        adapter = new AuthorVideoAdapter(itemWidth);
        adapter.setOnItemClickListener(new BaseRecyclerAdapter.OnItemClickListener<UgcListItem>() {
            @Override
            public void onItemClick(View view, UgcListItem data, int pos) {

                // Position -1 opens recording; a video opens the detail page at its position, and
                // a draft opens the draft list.
                if (pos == -1) {
                    NavigationUtils.openVideoRecord(activity, getReferName());
                } else if (data != null && data instanceof UgcVideo) {
                    NavigationUtils.openVideoDetailAt((UgcVideo)data, getReferName(), true, itemWidth, pos);
                } else if (data != null && data instanceof DraftVideoInfo) {
                    NavigationUtils.openDraftList(activity, "author");
                }
            }
        });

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
                // When paging is allowed, the next page is requested from the presenter and the
                // footer spinner is shown.
                if (canLoadMore) {
                    presenter.onScrollToBottom(type);
                    showLoadMore();
                }
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            }

            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                // Reports run only once scrolling settles, so positions passed mid-fling are not
                // reported.
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    reportVisibleVideos();
                    scheduleExposureReport();
                }
            }

            @Override
            public void onItemCountChanged() {
            }
        });

        // Replaces the content state used for setup until the presenter's first message arrives.
        statusView.showLoading();
        // Paired with the unregister in onDestroyView, so events arrive only while the view
        // exists.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Merges drafts into the grid if a draft change was flagged while away.
        appendPendingVideos();
    }

    private void showRecordGuide(final ImageView ivRecord, final ViewGroup container) {
        // Hides a guide left from an earlier empty-state callback before a new one is built.
        if (recordGuide != null) {
            recordGuide.hide(true);
        }

        // Deferred with post so the button has been laid out and its measured size and window
        // location are valid.
        ivRecord.post(new Runnable() {
            @Override
            public void run() {
                recordGuide = new UgcGuide(ivRecord.getContext());
                recordGuide.setText(R.string.guide_record_old_user);
                recordGuide.setIcon(ivRecord, R.drawable.ugc_icon_record_big_highlight);
                recordGuide.setArrow(GuideBackgroud.ArrowSide.BOTTOM, GuideBackgroud.ArrowAlign.CENTER, 0);
                recordGuide.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        NavigationUtils.openVideoRecordWithMusic(ivRecord.getContext(), "", "UserVideoFragment", null);
                        
                        Analytics.getInstance().logEvent("ugc_video", "action", "click_main_tips",
                                "entry_style", EntryStyles.getMainTipsStyle(),
                                "uid", ServiceLocator.get(UgcDraftService.class).getUserId(),
                                "refer", "UserVideoFragment");
                    }
                });

                int pos[] = new int[2];
                ivRecord.getLocationInWindow(pos);

                int contPos[] = new int[2];
                container.getLocationInWindow(contPos);
                // Centres the guide horizontally on the button and places it a quarter of the
                // button height above the button's top, in the container's coordinates; e.g. a
                // button at window y 800 with height 120 and a container at y 200 gives 800 - 30 -
                // 200 = 570.
                recordGuide.positionViews(pos[0] + ivRecord.getMeasuredWidth() / 2, pos[1] - ivRecord.getMeasuredHeight() / 4 - contPos[1]);
                container.addView(recordGuide);
                recordGuide.show();

                Analytics.getInstance().logEvent("ugc_video", "action", "show_main_tips",
                        "entry_style", EntryStyles.getMainTipsStyle(),
                        "uid", ServiceLocator.get(UgcDraftService.class).getUserId(),
                        "refer", "UserVideoFragment");
            }
        });
    }

    protected void reportVisibleVideos() {
        UgcUtils.reportVisibleVideos(recyclerView, "author_video_show", userId, getReferName(), false, handler);
    }

    private void appendPendingVideos() {
        if (type == 0 && needRefresh && adapter != null) {
            // Drafts are placed ahead of the already loaded videos, and hasOtherItems records
            // whether any were found.
            List<UgcListItem> newItems = presenter.collectDrafts();
            hasOtherItems = !newItems.isEmpty();
            newItems.addAll(videos);
            adapter.replaceAll(newItems);
            // Cleared so the merge happens once per flagged draft change.
            needRefresh = false;
            updateLoadingState();
        }
    }

    private void updateLoadingState() {
        if (adapter != null && statusView != null) {
            // An empty adapter shows the empty state and anything else shows content; the footer
            // is then shown or hidden by canLoadMore.
            if (adapter.getDataCount() <= 0) {
                statusView.showEmpty();
            }
            else {
                statusView.showContent();
            }
        }

        updateLoadMoreVisibility();
    }

    private void updateErrorState() {
        if (adapter != null && statusView != null) {
            // The error screen replaces the grid only when nothing is shown yet; with items
            // present the content stays.
            if (adapter.getDataCount() <= 0) {
                statusView.showError();
            }
            else {
                statusView.showContent();
            }
        }

        updateLoadMoreVisibility();
    }

    private void updateLoadMoreVisibility() {
        if (loadingView != null) {
            // INVISIBLE keeps the footer's space while more pages may come; GONE removes it after
            // paging stops.
            if (canLoadMore) {
                loadingView.setVisibility(View.INVISIBLE);
            }
            else {
                loadingView.setVisibility(View.GONE);
            }
        }
    }

    private void showLoadMore() {
        if (loadingView != null) {
            loadingView.setVisibility(View.VISIBLE);
        }
        setLoadMoreLayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, 0);
    }

    private void setLoadMoreLayoutParams(int height, int bottom) {
        RecyclerView.LayoutParams layoutParams = (RecyclerView.LayoutParams) loadingMoreView.getLayoutParams();
        // Creates params on first use; later calls write only when the height differs, so repeated
        // calls with the same height skip a relayout.
        if (layoutParams == null) {
            layoutParams = new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height);
            layoutParams.bottomMargin = bottom;
            loadingMoreView.setLayoutParams(layoutParams);
        }
        else if (layoutParams.height != height) {
            layoutParams.height = height;
            layoutParams.bottomMargin = bottom;
            loadingMoreView.setLayoutParams(layoutParams);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onUGCVideoEventMainThread(UgcVideoEvent event) {
        if (event != null) {
            switch (event.getMsg()) {
                case 10:
                    // Message code 10 only marks the works tab; the reload itself waits for
                    // onResume.
                    if (type == 0) {
                        needRefresh = true;
                    }
                    break;
                default:
                    break;
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onUGCVideoDeleteSuccessEvent(UGCVideoDeleteSuccessEvent event) {
        // Only the works tab removes deleted videos.
        if (type != 0) {
            return;
        }
        
        if (event != null && !TextUtils.isEmpty(event.videoId) && videos != null && videos.size() > 0) {
            int size = videos.size();
            for (int i = 0; i < size; i++) {
                UgcVideo ugcVideo = videos.get(i);
                if (ugcVideo != null && ugcVideo.getId().equals(event.videoId)) {
                    videos.remove(i);

                    // When hasOtherItems is set, the adapter index is taken as one past the videos
                    // index; e.g. videos index 2 becomes adapter index 3.
                    int pos = hasOtherItems ? i + 1 : i;
                    adapter.removeItemAt(pos);
                    break;
                }
            }

            // Refreshes the status view so removing the last item shows the empty state.
            updateLoadingState();
        }
    }

    //喜欢时添加视频，取消喜欢时移除相应的ugc_video
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onUGCVideoLikeEventMainThread(UGCVideoLikeEvent event) {
        // Only the liked tab reacts.
        if (type != 1) {
            return;
        }

        if (event != null) {
            try {
                if (event.mUGCVideo != null) {
                    // A like appends the video to the end of both videos and the adapter; an
                    // unlike removes the first entry with the same id from both.
                    if ("1".equals(event.mUGCVideo.getLikeFlag())) {
                        videos.add(event.mUGCVideo);
                        adapter.addItem(event.mUGCVideo);
                    }
                    else {
                        if (videos != null && videos.size() > 0 && event != null && event.mUGCVideo != null) {
                            int size = videos.size();
                            for (int i = 0; i < size; i++) {
                                UgcVideo ugcVideo = videos.get(i);
                                if (ugcVideo != null && ugcVideo.getId().equals(event.mUGCVideo.getId())) {
                                    adapter.removeItem(i);
                                    videos.remove(i);
                                    break;
                                }
                            }
                        }
                    }
                }
            }
            catch (Exception e) { }
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Matches the register in onViewCreated.
        EventBus.getDefault().unregister(this);
        statusView = null;
        rootView = null;
    }

    public String getReferName() {
        return PageRoutes.PageName.author_video_list.toString();
    }

    @Override
    public View getScrollableView() {
        return recyclerView;
    }

    // 处理Presenter发来的消息
    public void handleMessage(Message msg) {
        if (msg == null) {
            return;
        }

        // Codes: 1 sets recordState and refreshes the status view, 2 shows the error state, 3
        // schedules an exposure report, 4 reports visible videos, 5 replaces the whole list, 6
        // appends a page, and 7 stops further paging.
        switch (msg.what) {
            case 1:
                recordState = msg.arg1;
                updateLoadingState();
                break;
            case 2:
                updateErrorState();
                break;
            case 3:
                scheduleExposureReport();
                break;
            case 4:
                reportVisibleVideos();
                break;
            case 5:
                // videos is cleared before collecting, so it mirrors the new data. hasOtherItems
                // is reset as well, so it reflects only the new data.
                videos.clear();
                hasOtherItems = false;
                collectVideos((List)msg.obj);
                // The adapter gets the full list, drafts included, while videos keeps only the
                // UgcVideo items.
                adapter.replaceAll((List)msg.obj);
                break;
            case 6:
                updateLoadMoreVisibility();
                // Adds the page's videos to videos; any non-video item in the page also sets
                // hasOtherItems.
                collectVideos((List)msg.obj);
                adapter.appendItems((List)msg.obj);
                break;
            case 7:
                canLoadMore = false;
                break;
            default:
                break;
        }
    }

    /**
     * Does nothing for a null or empty list.
     */
    private void collectVideos(List<UgcListItem> videos) {
        if (videos != null && videos.size() > 0) {
            for (UgcListItem ugcListItem : videos) {
                if (ugcListItem instanceof UgcVideo ) {
                    this.videos.add((UgcVideo)ugcListItem);
                } else {
                    hasOtherItems = true;
                }
            }
        }
    }

    public void scheduleExposureReport()
    {
        // Runs after a 200 ms delay on the handler, passing the grid, the current videos list, 0.1
        // and the page name.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                UgcUtils.reportExposure(recyclerView, videos, 0.1, getReferName());
            }
        }, 200);
    }
}
