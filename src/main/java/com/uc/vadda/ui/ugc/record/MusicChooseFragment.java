/*
 * Lets the user browse, preview and pick a background music track, and hands the pick back to the
 * hosting activity as an OK result. The tab id read in onCreate picks the mode. -1 shows
 * recommended online music with operations banners. -2 and -3 list saved and used music from
 * MusicRepository. -4, -5 and -6 are search pages over online, local and used music. Any other id
 * is an online category with its own title bar. Every mode fills one MusicListAdapter:
 * synchronously from the repository, from paged HTTP requests, or from UgcVideoEvent results
 * received on the main thread through the event bus. One MediaPlayer previews the selected row,
 * driven by a self-reposting runnable on mainHandler, which must be removed before each new seek,
 * selection, pause or release.
 */
package com.uc.vadda.ui.ugc.record;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.uc.vadda.R;
import com.uc.vadda.common.Analytics;
import com.uc.vadda.common.eventbus.BaseEventBusFragment;
import com.uc.vadda.core.ServiceLocator;
import com.uc.vadda.core.ugc.MusicItem;
import com.uc.vadda.core.ugc.MusicRepository;
import com.uc.vadda.core.ugc.UgcDraftService;
import com.uc.vadda.entity.event.MusicSearchShowEvent;
import com.uc.vadda.util.log.Logger;
import com.uc.vadda.network.ApiUrls;
import com.uc.vadda.network.HttpException;
import com.uc.vadda.network.HttpManager;
import com.uc.vadda.network.RequestParams;
import com.uc.vadda.operate.OperateManager;
import com.uc.vadda.operate.ResultCallback;
import com.uc.vadda.ui.ugc.UgcVideoEvent;
import com.uc.vadda.ui.ugc.record.config.BannerConfig;
import com.uc.vadda.mediaplayer.network.ToastUtil;
import com.uc.vadda.util.AesCipher;
import com.uc.vadda.util.KeyboardUtil;
import com.uc.vadda.util.NetworkUtils;
import com.uc.vadda.util.StringUtils;
import com.uc.vadda.widgets.loadingdrawable.LoadingView;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 配乐界面
 */
public class MusicChooseFragment extends BaseEventBusFragment implements View.OnClickListener {

    //私有成员
    private int tabId;
    /**
     * Used as the title text only in category mode; the search and browse modes hide the title
     * bar.
     */
    private String tabName;
    /**
     * Set only by newInstance, not stored in the arguments. Sent as the "from" value of every
     * analytics event and passed to the adapter.
     */
    private String fromSource;
    private View rootView;
    private RecyclerView recyclerView;
    private LinearLayoutManager layoutManager;
    private MusicListAdapter musicAdapter;
    /**
     * Created in onCreate and released in onDestroy. Each new selection reuses it through reset()
     * rather than creating another player.
     */
    private MediaPlayer mediaPlayer;
    /**
     * Offset in milliseconds where each preview loop restarts. Also returned as the start of the
     * chosen clip.
     */
    private int startTime;
    /**
     * Length of the clip to use, the smaller of the track length and maxRecordTime.
     */
    private int clipDuration;
    /**
     * Handed to the adapter in setupViews. Its size is the offset for the next used-music page.
     */
    private List<MusicItem> musicList;
    private int maxRecordTime;
    /**
     * Next page index for online loads, taken from the server's "next" field or the search event's
     * mode. Scroll paging only continues while it is above zero.
     */
    private int nextPage = 1;
    private Handler mainHandler;
    private final String logTag = MusicChooseFragment.class.getSimpleName();
    private EditText searchEdit;
    private ImageView searchCloseButton;
    /**
     * Blocks a second page request while one is in flight. Cleared by every load callback.
     */
    private boolean isLoadingMore;
    /**
     * Full track length reported by the player. It is the repost delay of the preview loop when
     * not in repeat mode.
     */
    private int playDuration;
    private int pageSize = 20;//每页数量显示
    private View blankContainer;
    private ImageView blankImage;
    private TextView blankText;
    /**
     * Nothing in this class sets it back to false, so the input event is reported at most once per
     * fragment instance.
     */
    private boolean hasReportedInput = false;//一次输入中是否上报过
    private TextView searchCancelButton;
    private TextView rightTipsView;
    /**
     * 1 means cached results were shown, 2 means a keyword found nothing, 3 means results arrived.
     * It is logged when a search item is clicked.
     */
    private int searchType = 0;//搜索结果状态
    /**
     * Holds the removed items from the last result event that had no added items. They are shown
     * again when the keyword is empty.
     */
    private List<MusicItem> cachedSearchResults;
    /**
     * Trimmed text of the latest search, reused when scrolling loads further online pages.
     */
    private String searchKeyword;
    private int scrollThresholdPx = 2; // 滑动多少距离要收起键盘；onActivityCreated()中初始化
    private LoadingView loadingView;

    /**
     * maxVideoTime, tabId and tabName go into the arguments so that onCreate can read them back
     * when the fragment is created.
     */
    public static MusicChooseFragment newInstance(int maxVideoTime,
                                                  int tabId, String tabName, String from) {
        MusicChooseFragment fragment = new MusicChooseFragment();
        fragment.setTabId(tabId);
        fragment.setTabName(tabName);
        fragment.fromSource = from;
        Bundle args = new Bundle();
        args.putInt("music_max_record_time", maxVideoTime);
        args.putInt("key_tab_id", tabId);
        args.putString("key_tab_name", tabName);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mediaPlayer = new MediaPlayer();
        mainHandler = new Handler(Looper.getMainLooper());
        // Arguments are read here, so tabId and tabName from the arguments override the values the
        // setters stored.
        maxRecordTime = getArguments().getInt("music_max_record_time");
        tabId = getArguments().getInt("key_tab_id");
        tabName = getArguments().getString("key_tab_name");
        // Saved music (-2) is loaded whole and used music (-3) starts with its first 20 rows. All
        // other tabs start empty and fill later.
        if (tabId == -2) {
            musicList = ServiceLocator.get(MusicRepository.class).getMusicList();
        } else if (tabId == -3) {
            musicList = ServiceLocator.get(MusicRepository.class).getUsedMusicPage(0, 20);
        } else {
            musicList = new ArrayList<>();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.ugc_music_fragment, container, false);
        setupViews();
        // Initial loading happens only when onCreate produced no rows. A non-empty local or used
        // list is shown as it is.
        if (StringUtils.isEmpty(musicList)) {
            if (tabId == -1) {
                List<MusicItem> list = new ArrayList<>();
                MusicItem item1 = new MusicItem();
                // Two placeholder rows, positions 2 and 3, go in first. The banner row is later
                // inserted at index 0 ahead of them, and online pages are appended after them.
                item1.position = 2;
                list.add(item1);

                MusicItem item2 = new MusicItem();
                item2.position = 3;
                list.add(item2);

                musicAdapter.appendItems(list);
                loadingView.setVisibility(View.VISIBLE);
                loadOperateMusic();
                loadOnlineMusic(nextPage, pageSize);
            } else if (tabId != -3
                    && tabId != -2) {
                // Search tabs start empty here. Their content comes from the posted focus runnable
                // in setupViews or from typing.
                if (tabId != -4
                        && tabId != -5
                        && tabId != -6) {
                    loadingView.setVisibility(View.VISIBLE);
                    loadOnlineMusic(nextPage, pageSize);
                }
            } else {
                // Only -2 and -3 reach this branch, when the repository had no rows for them.
                showEmptyState();
            }
        }
        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Converts 1dp to pixels so the keyboard-hiding scroll check works the same at any screen
        // density.
        scrollThresholdPx = getActivity().getResources().getDimensionPixelSize(R.dimen.general_size_1dp);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pauses and clears the selection only if a preview is actually playing. The keyboard is
        // hidden either way.
        try {
            if (mediaPlayer != null && mediaPlayer.isPlaying()) {
                mainHandler.removeCallbacks(playProgressRunnable);
                mediaPlayer.pause();
                if (musicAdapter != null) {
                    musicAdapter.clearSelection();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        KeyboardUtil.hideKeyboard(getActivity());
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Clean up edit-text state
        if (searchEdit != null) {
            // Cancels the posted focus runnable so it cannot show the keyboard or start a search
            // after the view is gone.
            if (pendingFocusRunnable != null) {
                searchEdit.removeCallbacks(pendingFocusRunnable);
            }
            // Remove the text watcher
            searchEdit.removeTextChangedListener(searchTextWatcher);
            // Ensure keyboard is hidden
            KeyboardUtil.hideKeyboard(getActivity());
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The loop runnable is removed before release so it never calls seekTo or start on a
        // released player.
        mainHandler.removeCallbacks(playProgressRunnable);
        try {
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.stop();
            }
            mediaPlayer.release();
        } catch (Exception e) {
            Logger.logTaggedWithThrowable(this, "error", e);
        }
    }

    /**
     * The page was left: its preview stops and the selection is cleared.
     */
    public void resetPage() {
        // Unlike onPause, the selection is cleared even when nothing was playing, and only
        // IllegalStateException is caught.
        mainHandler.removeCallbacks(playProgressRunnable);
        try {
            if (mediaPlayer != null && mediaPlayer.isPlaying()) {
                mediaPlayer.pause();
            }
        } catch (IllegalStateException e) {
            Logger.logTaggedWithThrowable(this, "error", e);
        }
        if (musicAdapter != null) {
            musicAdapter.clearSelection();
        }
    }

    public void setTabId(int id) {
        this.tabId = id;
    }

    public void setTabName(String name) {
        this.tabName = name;
    }

    public String getTabName() {
        return tabName;
    }


    /**
     * Each run seeks to startTime, starts playback and reposts itself. Example: with clipDuration
     * 15000 in repeat mode, playback jumps back to startTime every 15000 ms. Otherwise it waits
     * the full playDuration.
     */
    Runnable playProgressRunnable = new Runnable() {

        @Override
        public void run() {
            mediaPlayer.seekTo(startTime);
            mediaPlayer.start();
            //播放完毕，再次播放开始点截取的视频频时长
            mainHandler.postDelayed(playProgressRunnable,
                    isRepeatPlay ? clipDuration : playDuration);
        }
    };
    /**
     * False after a fresh selection and true after onCutStart. Chooses which delay the loop
     * runnable uses.
     */
    private boolean isRepeatPlay;
    private MusicListAdapter.MusicSelectListener musicItemListener = new MusicListAdapter.MusicSelectListener() {

        @Override
        public void onSeek(long seekTime) {
            //用户拖动进度条停止后，从拖动后的位置开始播放
            mainHandler.removeCallbacks(playProgressRunnable);
            // The pending loop is cancelled and reposted with no delay, so playback restarts at
            // once from the dragged position.
            startTime = (int) seekTime;
            mainHandler.postDelayed(playProgressRunnable, 0);

        }

        @Override
        public void onMusicSelected(MusicItem item, final int position) {
            //用户选择某一项的时候，播放起始点开始播，默认播clipDuration的时长视频
            item.startPosition = 0;
            startTime = 0;
            isRepeatPlay = false;
            try {
                mainHandler.removeCallbacks(playProgressRunnable);
                mediaPlayer.reset();
                if (item.path == null || item.path.isEmpty()) {
                    return;
                }
                mediaPlayer.setDataSource(item.path);
                mediaPlayer.prepare();
                //设置loop，如果没截取完，mediaplayer会循环播放，所以这个语句不是必须的
                mediaPlayer.setLooping(true);

                //当播放准备就绪时回调该接口进行回调，可以在这里实现播放的逻辑，因为播放不就绪, 调用start()不能起播
                mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                    @Override
                    public void onPrepared(MediaPlayer player) {
                        // Example: a 40000 ms track with maxRecordTime 15000 gives clipDuration
                        // 15000. A 9000 ms track gives 9000.
                        playDuration = player.getDuration();
                        if (playDuration < maxRecordTime) {
                            clipDuration = playDuration;
                        } else {
                            clipDuration = maxRecordTime;
                        }
                        mainHandler.postDelayed(playProgressRunnable, 0);
                    }
                });

            } catch (Exception e) {
                Logger.logTaggedWithThrowable(this, "error", e);
            }

            // Reads the view type of the first adapter row, not the tapped one. Types 4 or 5 are
            // reported as "recommend".
            int musicType = musicAdapter.getItemViewType(0);
            Analytics.getInstance().logEvent("choose_music_result",
                    "uid", ServiceLocator.get(UgcDraftService.class).getCurrentUid(),
                    "from", fromSource,
                    "position", position,
                    "source", (musicType == 4 || musicType == 5 ? "recommend" : "result"),
                    "type", tabId);
        }

        @Override
        public void onPlaybackStop() {
            try {
                // Only stops a running preview; the selection and startTime stay as they are.
                if (mediaPlayer.isPlaying()) {
                    mainHandler.removeCallbacks(playProgressRunnable);
                    mediaPlayer.pause();
                }
            } catch (Exception e) {
                Logger.logTaggedWithThrowable(this, "error", e);
            }
        }

        @Override
        public void onAddMusic(MusicItem item) {
            // Playback stops before the result is built, because finishing the activity does not
            // pause the player.
            mainHandler.removeCallbacks(playProgressRunnable);
            mediaPlayer.pause();
            finishWithResult(item);
        }

        @Override
        public void onListEmpty() {
            showEmptyState();
        }

        @Override
        public void onCutStart() {
            //点击裁剪按钮，立刻播放第一秒的内容
            isRepeatPlay = true;
            // Repeat mode makes the loop restart every clipDuration from 0 instead of after the
            // full track.
            mainHandler.removeCallbacks(playProgressRunnable);
            startTime = 0;
            mainHandler.postDelayed(playProgressRunnable, 0);
        }

        @Override
        public void onSelectionChanged() {
            // Item clicks are logged only on the online search page, together with the current
            // searchType.
            if (tabId == -4) {
                //点击搜索结果列表item
                Analytics.getInstance().logEvent("online_search_music_item_click",
                        "uid", ServiceLocator.get(UgcDraftService.class).getCurrentUid(),
                        "from", fromSource,
                        "type", searchType);
            }
        }

        @Override
        public void onItemTapped() {
            //点击当前输入框之外的任意区域需要收起键盘
            if (tabId < -3) {
                // Below -3 means the search tabs -4, -5 and -6, the only ones with an editable
                // search box.
                KeyboardUtil.hideKeyboard(getActivity());
            }
        }
    };


    /**
     * startTime is written into the item before addMusic, so the repository receives the clip
     * start. The end extra is start plus clipDuration, for example 5000 + 15000 = 20000.
     */
    private void finishWithResult(MusicItem item) {
        if (searchEdit != null) {
            searchEdit.removeTextChangedListener(searchTextWatcher);
            KeyboardUtil.hideKeyboard(getActivity());
        }
        item.startPosition = startTime;
        ServiceLocator.get(MusicRepository.class).addMusic(item);
        Intent intent = new Intent();
        intent.putExtra("music_path", item.path);
        intent.putExtra("music_start_time", startTime);
        intent.putExtra("music_end_time", startTime + clipDuration);
        intent.putExtra("music_title", item.title);
        intent.putExtra("music_author", item.artist);
        intent.putExtra("music_id", item.remoteId);
        intent.putExtra("music_thumbnail", item.poster);
        intent.putExtra("music_type", item.flags);
        intent.putExtra("key_tab_id", tabId);
        getActivity().setResult(Activity.RESULT_OK, intent);
        getActivity().finish();
    }

    /**
     * Needs musicList, tabId and maxRecordTime from onCreate, because the adapter is built from
     * them here.
     */
    private void setupViews() {
        loadingView = (LoadingView) rootView.findViewById(R.id.loadingProgressBar);
        FrameLayout titleBar = (FrameLayout) rootView.findViewById(R.id.title_bar);
        ImageView titleDivider = (ImageView) rootView.findViewById(R.id.title_divider);
        RelativeLayout searchBar = (RelativeLayout) rootView.findViewById(R.id.search_bar);//搜索框父view
        FrameLayout searchLayout = (FrameLayout) rootView.findViewById(R.id.search_view);
        //搜索框布局（显示开关）
        searchEdit = (EditText) rootView.findViewById(R.id.search_et);
        searchCloseButton = (ImageView) rootView.findViewById(R.id.search_close);
        searchCloseButton.setOnClickListener(this);
        searchCancelButton = (TextView) rootView.findViewById(R.id.search_cancle);
        rightTipsView = (TextView) rootView.findViewById(R.id.ugc_music_right_tips);
        // The right-hand tip shows only for the saved music list and the local search page.
        if (tabId == -5 || tabId == -2) {
            rightTipsView.setVisibility(View.VISIBLE);
        } else {
            rightTipsView.setVisibility(View.GONE);
        }
        // The empty listener makes the bar clickable, so taps on it are consumed by the bar
        // itself.
        titleBar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });
        // Browse tabs show the search box only as a tappable entry. Tapping it leads to onClick,
        // which asks for the search page.
        if (tabId == -1
                || tabId == -2
                || tabId == -3) {
            titleBar.setVisibility(View.GONE);
            titleDivider.setVisibility(View.GONE);
            searchBar.setVisibility(View.VISIBLE);//搜索框父view显示
            searchLayout.setVisibility(View.VISIBLE);//搜索框布局（显示开关）
            searchEdit.setVisibility(View.GONE);
            searchCloseButton.setVisibility(View.GONE);
            searchCancelButton.setVisibility(View.GONE);
            // The tap goes to onClick, which posts a MusicSearchShowEvent for the matching search
            // type.
            rootView.findViewById(R.id.search_view).setOnClickListener(this);
        } else if (tabId == -4
                || tabId == -6
                || tabId == -5) {
            // Search tabs get a live, focused input with the debounce watcher and the IME action
            // listener.
            titleBar.setVisibility(View.GONE);
            titleDivider.setVisibility(View.GONE);
            searchBar.setVisibility(View.VISIBLE);//搜索框父view显示
            searchLayout.setVisibility(View.GONE);//搜索框布局（显示开关）
            searchCancelButton.setVisibility(View.VISIBLE);
            searchCancelButton.setOnClickListener(this);
            searchEdit.setVisibility(View.VISIBLE);
            searchEdit.setFocusable(true);
            searchEdit.requestFocus();
            searchCloseButton.setVisibility(View.GONE);
            searchEdit.addTextChangedListener(searchTextWatcher);
            searchEdit.setOnEditorActionListener(editorActionListener);
            // Show the keyboard once the posted runnable runs
            searchEdit.post(pendingFocusRunnable = new Runnable() {
                @Override
                public void run() {
                    if (getActivity() != null) {
                        KeyboardUtil.showKeyboard(getActivity(), searchEdit);
                        // 在线搜索页打开时立即查询（type=-4）
                        if (tabId == -4) {
                            runSearchNow();
                        }
                    }
                }
            });
        } else {
            // Category tabs get a title bar with tabName and a back button instead of a search
            // box.
            titleBar.setVisibility(View.VISIBLE);
            titleDivider.setVisibility(View.VISIBLE);
            searchBar.setVisibility(View.GONE);
            rootView.findViewById(R.id.back_img).setOnClickListener(this);
            TextView textView = (TextView) rootView.findViewById(R.id.title_tv);
            textView.setText(tabName);
        }

        blankContainer = rootView.findViewById(R.id.ugc_music_blank_container);
        blankImage = (ImageView) rootView.findViewById(R.id.ugc_music_blank_bg);
        blankText = (TextView) rootView.findViewById(R.id.ugc_music_blank_text);

        recyclerView = (RecyclerView) rootView.findViewById(R.id.ugc_music_list);
        layoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false);
        recyclerView.setLayoutManager(layoutManager);
        // The adapter receives musicList itself, so the used-music paging adds rows both to this
        // list and through appendItems.
        musicAdapter = new MusicListAdapter(getActivity(), musicList, maxRecordTime, tabId, fromSource);
        musicAdapter.setListener(musicItemListener);
        recyclerView.setAdapter(musicAdapter);

        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                // -2, -5 and -6 have no paging. -3 pages through the saved used music, using the
                // current list size as the offset.
                if (tabId == -2
                        || tabId == -5
                        || tabId == -6) {
                    //本地没有分页加载
                } else if (tabId == -3) {
                    loadUsedMusicPage(musicList.size(), 20);
                } else {
                    // Online and search tabs load a further page only once scrolling has come to
                    // rest.
                    if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                        //判断断网
                        if (NetworkUtils.isNetworkAvailable()) {
                            int firstItemPos = layoutManager.findFirstVisibleItemPosition();
                            int totalCount = layoutManager.getItemCount();
                            int screenCount = layoutManager.getChildCount();
                            if (!isLoadingMore) {
                                // Example: first visible 15, 6 children and 20 items give 15 + 6 =
                                // 21 >= 20, so the next page loads. A nextPage of 0 stops paging.
                                if (firstItemPos + screenCount >= totalCount && nextPage > 0) {
                                    // 列表已经移到底部则立马加载
                                    musicAdapter.showLoading();
                                    isLoadingMore = true;
                                    if (tabId == -4) {
                                        // Search pages are requested through the repository. Their
                                        // rows arrive later as a UgcVideoEvent in
                                        // onMusicSearchResultEvent.
                                        ServiceLocator.get(MusicRepository.class).searchOnlineMusic(searchKeyword, nextPage, pageSize);
                                    } else {
                                        loadOnlineMusic(nextPage, pageSize);
                                    }
                                } else {
                                    musicAdapter.dismissLoading();
                                }
                            }
                        } else {
                            ToastUtil.showLongToast(getContext(), R.string.g_network_error);
                        }
                    }
                }
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                // 当处于搜索模式，且存在滚动时收起键盘
                if (tabId < -3) {
                    // Any vertical scroll of at least the 1dp threshold hides the keyboard on the
                    // search tabs.
                    if (Math.abs(dy) >= scrollThresholdPx) {
                        KeyboardUtil.hideKeyboard(getActivity());
                    }
                }
            }
        });
    }

    /**
     * 加载运营音乐数据
     */
    private void loadOperateMusic() {
        // The config request is asynchronous. When banners exist, their single row is put at the
        // very top, above the placeholder rows.
        OperateManager.getInstance().queryConfig("music", new ResultCallback<BannerConfig>() {
            @Override
            public void onResult(int status, BannerConfig data) {
                if (data != null) {
                    List<MusicItem> operateMusicList = buildMusicList(data);
                    //将运营数据添加到推荐音乐之前
                    if (musicAdapter != null && operateMusicList != null) {
                        musicAdapter.insertItems(0, operateMusicList);
                    }
                }
            }
        });
    }

    /**
     * startIndex is an offset into the saved used-music rows, and the page is added both to
     * musicList and to the adapter.
     */
    private void loadUsedMusicPage(int startIndex, int pageSize) {
        // Example: with 20 rows already in musicList, the startIndex of 20 fetches rows 20 to 39
        // of the saved used music.
        List<MusicItem> usedMusic = ServiceLocator.get(MusicRepository.class).getUsedMusicPage(startIndex, pageSize);
        musicList.addAll(usedMusic);
        musicAdapter.appendItems(usedMusic);
    }

    /**
     * The recommended tab (-1) uses its own list path and sends no tab_id. Every other tab sends
     * its id to the song list path.
     */
    private void loadOnlineMusic(int page, int pageSize) {
        Logger.logTaggedInfo(logTag, "loadMoreOnlineMusic page="
                + page + " pageSize=" + pageSize);
        RequestParams params = RequestParams.createDefault();
        params.addIntParam("page", page);
        params.addIntParam("pagesize", pageSize);
        if (tabId != -1) {//推荐类型，不传该参数
            params.addIntParam("tab_id", tabId);
        }
        String onlineMusicUrl = tabId == -1
                ? ApiUrls.bgMusicListPath : ApiUrls.bgMusicSongListPath;
        onlineMusicUrl = ApiUrls.buildConfiguredUrl(onlineMusicUrl);
        HttpManager.getInstance().postAsync(onlineMusicUrl, params, new HttpManager.ResponseHandler() {
            @Override
            public void onError(HttpException e) {
                Logger.logTaggedWithThrowable(this, "error", e);
                // The toast needs an attached context. The loading flags below are still cleared
                // when it is skipped.
                if (getContext() != null) {
                    ToastUtil.showLongToast(getContext(), R.string.g_network_error);
                }
                loadingView.setVisibility(View.GONE);
                musicAdapter.hideLoading();
                isLoadingMore = false;
                // When the adapter holds one row or none after a failure, the empty state replaces
                // the list.
                if (musicAdapter.getItemCount() <= 1) {
                    //首次全部失败时显示空界面
                    showEmptyState();
                }
            }

            @Override
            public boolean onData(String data) {
                try {
                    JSONObject obj = new JSONObject(data);
                    int status = obj.optInt("status");
                    // "next" is read before the status check, so the page index updates even when
                    // status is not 1. A missing field gives 0, which ends paging.
                    nextPage = obj.optInt("next");
                    if (status == 1) {
                        // The data field holds a string that is decrypted first and then parsed as
                        // a JSON array of items.
                        String realData = AesCipher.decrypt(obj.optString("data"));
                        JSONArray jsonArray = new JSONArray(realData);
                        List<MusicItem> musicItems = new ArrayList<>();
                        for (int i = 0; i < jsonArray.length(); i++) {
                            JSONObject item = jsonArray.optJSONObject(i);
                            MusicItem musicItem = MusicItem.fromJson(item);
                            // Every online row gets position 0 and flags 1. The flags value is
                            // returned to the caller as music_type.
                            musicItem.position = 0;
                            musicItem.flags = 1;
                            musicItems.add(musicItem);
                        }
                        musicAdapter.appendItems(musicItems);
                    }
                } catch (Exception ex) {
                    Logger.logTaggedWithThrowable(this, "error", ex);
                    if (getContext() != null) {
                        ToastUtil.showLongToast(getContext(), R.string.g_network_error);
                    }
                }
                // These steps run after both success and parse failure, so the loading footer and
                // the isLoadingMore flag are always reset.
                musicAdapter.hideLoading();
                isLoadingMore = false;
                if (musicAdapter.getItemCount() <= 1) {
                    //首次全部失败时显示空界面
                    showEmptyState();
                }
                loadingView.setVisibility(View.GONE);
                return false;
            }
        });
    }

    /**
     * Returns null when the config has no banners. Otherwise it returns a single row with position
     * 7 that carries the whole config.
     */
    private List<MusicItem> buildMusicList(BannerConfig data) {
        List<MusicItem> list = null;
        if (data.banners != null && data.banners.size() > 0) {
            list = new ArrayList<>();
            MusicItem item1 = new MusicItem();
            item1.position = 7;
            item1.category = data;
            list.add(item1);
        }
        return list;
    }

    private void showEmptyState() {
        recyclerView.setVisibility(View.GONE);
        blankContainer.setVisibility(View.VISIBLE);
        try {
            // getString needs the fragment to be attached to an activity, so the text and image
            // are set only while getActivity() is non-null.
            if (getActivity() != null) {
                blankImage.setImageResource(R.drawable.music_data_empty);
                blankText.setText(getString(R.string.ugc_no_music));
            }
        } catch (Exception ex) {
            Logger.logTaggedThrowable(this, ex, "error");
        }
    }

    @Override
    public void onClick(View v) {
        int vId = v.getId();
        if (vId == R.id.back_img) {
            getActivity().onBackPressed();
        } else if (vId == R.id.search_view) {
            //通知显示搜索页
            MusicSearchShowEvent event = new MusicSearchShowEvent();
            // The search entry is clickable only on tabs -1, -2 and -3, so each of them gets its
            // own type label here.
            if (tabId == -2) {
                event.musicType = "Local";
                event.clickMusicType = -2;
            } else if (tabId == -1) {
                event.musicType = "Online";
                event.clickMusicType = -1;
            } else if (tabId == -3) {
                event.musicType = "Used";
                event.clickMusicType = -3;
            }
            Analytics.getInstance().logEvent("enter_music_search",
                    "uid", ServiceLocator.get(UgcDraftService.class).getCurrentUid(),
                    "from", fromSource,
                    "type", event.clickMusicType);
            // 切换前停止当前播放
            pausePlayback();
            // Playback is paused first so the preview does not keep playing after the switch to
            // the search page.
            EventBus.getDefault().post(event);
        } else if (vId == R.id.search_close) {
            // Clearing the text triggers afterTextChanged, so a search with an empty keyword
            // follows 500 ms later.
            searchEdit.setText("");
            // 重置分页与适配器，并停止播放
            nextPage = 1;
            musicAdapter.reset();
            pausePlayback();
            //手动拉起键盘
            KeyboardUtil.showKeyboard(getActivity(), searchEdit);
        } else if (vId == R.id.search_cancle) {
            // The watcher is removed before leaving, so no debounced search is scheduled while the
            // page closes.
            if (searchEdit != null) {
                searchEdit.removeTextChangedListener(searchTextWatcher);
                KeyboardUtil.hideKeyboard(getActivity());
            }
            pausePlayback();
            getActivity().onBackPressed();
        }
    }

    /**
     * Does nothing unless a preview is playing. In that case it stops the loop, pauses and clears
     * the selected row.
     */
    public void pausePlayback() {
        try {
            if (mediaPlayer.isPlaying()) {
                mainHandler.removeCallbacks(playProgressRunnable);
                mediaPlayer.pause();
                musicAdapter.clearSelection();
            }
        } catch (Exception e) {
            Logger.logTaggedWithThrowable(this, "error", e);
        }
    }

    private TextWatcher searchTextWatcher = new TextWatcher() {

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // ignore
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            // ignore
        }

        @Override
        public void afterTextChanged(Editable s) {
            // Every text change restarts the debounce timer, and the close button shows only when
            // there is text.
            scheduleSearch();
            if (TextUtils.isEmpty(s.toString())) {
                searchCloseButton.setVisibility(View.GONE);
            } else {
                searchCloseButton.setVisibility(View.VISIBLE);
                if (!hasReportedInput) {
                    Analytics.getInstance().logEvent("input_search_word",
                            "uid", ServiceLocator.get(UgcDraftService.class).getCurrentUid(),
                            "from", fromSource,
                            "type", tabId);
                    hasReportedInput = true;
                }
            }
        }
    };

    private TextView.OnEditorActionListener editorActionListener = new TextView.OnEditorActionListener() {
        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            Logger.logObject("onEditorAction", "actionId=" + actionId);
            // The keyboard's search or done key skips the debounce and searches at once.
            if (actionId == EditorInfo.IME_ACTION_SEARCH
                    || actionId == EditorInfo.IME_ACTION_DONE) {
                runSearchNow();
                return true;
            }
            return false;
        }
    };

    // 去抖搜索：延迟 500ms 后执行，避免每个字符都立刻检索
    private Runnable searchRunnable;
    /**
     * Holds the focus runnable posted in setupViews, so onDestroyView can remove it.
     */
    private Runnable pendingFocusRunnable = null;
    {
        // Runs in the instance initializer at construction, so searchRunnable exists before any
        // view or watcher uses it.
        searchRunnable = new Runnable() {
            @Override
            public void run() {
                doSearch();
            }
        };
    }

    /**
     * Example: typing "abc" with gaps under 500 ms cancels the first two posts, so one search runs
     * 500 ms after the "c".
     */
    private void scheduleSearch() {
        if (handler != null) {
            handler.removeCallbacks(searchRunnable);
            handler.postDelayed(searchRunnable, 500);
        }
    }

    /**
     * Any pending debounced run is dropped first, so an immediate search is not followed by a
     * duplicate one.
     */
    private void runSearchNow() {
        if (handler != null) {
            handler.removeCallbacks(searchRunnable);
            handler.post(searchRunnable);
        }
    }

    private void doSearch() {
        // Every search first stops the preview and clears the adapter, so old rows never mix with
        // new ones.
        searchKeyword = searchEdit.getText().toString().trim();
        // 发起新搜索：停止播放并复位 selection
        pausePlayback();
        // The first online request asks for page 0. The result event then sees nextPage <= 1 and
        // resets the list before adding rows.
        nextPage = 0;
        musicAdapter.reset();
        // An empty keyword only searches on the online page (-4). That case either shows the cache
        // or fetches default results.
        if (!TextUtils.isEmpty(searchKeyword) || tabId == -4) {
            if (tabId == -5) {
                searchLocalMusic();
            } else if (tabId == -6) {
                searchUsedMusic();
            } else {
                searchOnlineMusic();
            }
        }
    }

    private void searchUsedMusic() {
        List<MusicItem> items = ServiceLocator.get(MusicRepository.class).searchUsedMusic(searchKeyword);
        int code;
        if (items != null && !items.isEmpty()) {
            code = 1;
            musicAdapter.appendItems(items);
        } else {
            code = 0;
            List<MusicItem> list = new ArrayList<>();
            MusicItem item = new MusicItem();
            // An empty used-music result shows a single placeholder row with position 6 and logs
            // result 0.
            item.position = 6;
            list.add(item);
            musicAdapter.appendItems(list);
        }
        Analytics.getInstance().logEvent("return_music_search_result",
                "uid", ServiceLocator.get(UgcDraftService.class).getCurrentUid(),
                "from", fromSource,
                "keywords", searchKeyword,
                "result", code,
                "type", -3);
    }

    //本地搜索为同步，不存在分页加载
    private void searchLocalMusic() {
        List<MusicItem> items = ServiceLocator.get(MusicRepository.class).searchMusic(searchKeyword);
        int code;
        if (items != null && !items.isEmpty()) {
            code = 1;
            musicAdapter.appendItems(items);
        } else {
            code = 0;
            List<MusicItem> list = new ArrayList<>();
            MusicItem item = new MusicItem();
            // An empty local result shows a single placeholder row with position 5. Results are
            // synchronous, so there is no paging.
            item.position = 5;
            list.add(item);
            musicAdapter.appendItems(list);
        }
        Analytics.getInstance().logEvent("return_music_search_result",
                "uid", ServiceLocator.get(UgcDraftService.class).getCurrentUid(),
                "from", fromSource,
                "keywords", searchKeyword,
                "result", code,
                "type", -2);
    }

    private void searchOnlineMusic() {
        // The cache is created lazily on the first empty-keyword search or result event. With a non-empty keyword
        // the isEmpty check below is never reached.
        if (TextUtils.isEmpty(searchKeyword) && cachedSearchResults == null) {
            cachedSearchResults = new ArrayList<>();
        }
        // With an empty keyword and a non-empty cache, the cached rows are shown instead of
        // sending a request.
        if (TextUtils.isEmpty(searchKeyword) && !cachedSearchResults.isEmpty()) {
            //空的时候再次加载历史搜索结果，不重新分页请求,同上次一样的分页结果
            nextPage = 0;
            musicAdapter.appendItems(cachedSearchResults);
            musicAdapter.hideLoading();
            isLoadingMore = false;
            searchType = 1;
        } else {
            //发起在线搜索
            ServiceLocator.get(MusicRepository.class).searchOnlineMusic(searchKeyword, nextPage, pageSize);
            Analytics.getInstance().logEvent("start_music_search",
                    "uid", ServiceLocator.get(UgcDraftService.class).getCurrentUid(),
                    "from", fromSource,
                    "keywords", searchKeyword,
                    "type", -1);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMusicSearchResultEvent(UgcVideoEvent event) {
        // Only the search tabs react. Browse and category pages ignore the search result events.
        if (event == null || (tabId != -4
                && tabId != -5
                && tabId != -6)) {
            return;
        }
        switch (event.getMsg()) {
            // Message 11 is a failure. The whole list becomes one position-4 row and the loading
            // indicators are cleared.
            case 11:
                List<MusicItem> failureList = new ArrayList<>();
                MusicItem failureItem = new MusicItem();
                failureItem.position = 4;
                failureList.add(failureItem);
                musicAdapter.refreshItems(failureList);
                musicAdapter.hideLoading();
                isLoadingMore = false;
                loadingView.setVisibility(View.GONE);
                Analytics.getInstance().logEvent("return_music_search_result",
                        "uid", ServiceLocator.get(UgcDraftService.class).getCurrentUid(),
                        "from", fromSource,
                        "keywords", searchKeyword,
                        "result", 0,
                        "type", -1);
                break;
            case 12:
                // A first-page result replaces the list. Later pages are appended to it.
                if (nextPage <= 1) {//页码未加1
                    musicAdapter.reset();
                }
                int code = 0;
                if (event.getAddedItems() != null && !event.getAddedItems().isEmpty()) {
                    code = 1;
                    musicAdapter.appendItems(event.getAddedItems());
                    searchType = 3;//缓存搜索结果状态
                } else {
                    //无法继续加载，缓存搜索结果
                    if (musicAdapter.getItemCount() <= 1 && !TextUtils.isEmpty(searchKeyword)) {
                        searchType = 2;//缓存搜索结果状态
                    } else {
                        searchType = 1;
                    }
                    if (cachedSearchResults == null) {
                        cachedSearchResults = new ArrayList<>();
                    }
                    cachedSearchResults.clear();
                    // The removed items replace the cache, which an empty-keyword search shows
                    // later.
                    cachedSearchResults.addAll(event.getRemovedItems());
                    if (searchType == 2) {
                        // For an empty keyword result, a position-4 row goes in front of the
                        // fallback rows.
                        List<MusicItem> list = new ArrayList<>();
                        MusicItem item = new MusicItem();
                        item.position = 4;
                        list.add(item);
                        list.addAll(event.getRemovedItems());
                        musicAdapter.appendItems(list);
                    } else {
                        musicAdapter.appendItems(event.getRemovedItems());
                    }
                }
                // The event's mode becomes the next page index, so a mode of 0 ends scroll paging.
                nextPage = event.getMode();//页码
                musicAdapter.hideLoading();
                isLoadingMore = false;
                loadingView.setVisibility(View.GONE);

                Analytics.getInstance().logEvent("return_music_search_result",
                        "uid", ServiceLocator.get(UgcDraftService.class).getCurrentUid(),
                        "from", fromSource,
                        "keywords", searchKeyword,
                        "result", code,
                        "type", -1);
                break;
            default:
                break;
        }
    }
}
