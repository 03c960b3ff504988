/*
 * Full-screen list of the tracks in one music banner. It requests pages from MusicRepository and
 * updates the list only when UgcVideoEvent deliveries reach onQueryMusicBannerDetail on the main
 * thread. A single looping MediaPlayer previews tracks, and choosing a track returns it to the
 * caller as an activity result. The page number to request next comes from each successful event.
 * A scroll-triggered request sets loadingMore, and every event clears it, so repeated scrolls do
 * not request the same page twice.
 */
package com.uc.vadda.ui.ugc.record;

import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.uc.vadda.R;
import com.uc.vadda.common.Analytics;
import com.uc.vadda.common.eventbus.BaseEventBusFragmentActivity;
import com.uc.vadda.core.ServiceLocator;
import com.uc.vadda.core.ugc.MusicItem;
import com.uc.vadda.core.ugc.MusicRepository;
import com.uc.vadda.core.ugc.UgcDraftService;
import com.uc.vadda.mediaplayer.network.ToastUtil;
import com.uc.vadda.ui.ugc.UgcVideoEvent;
import com.uc.vadda.util.NetworkUtils;
import com.uc.vadda.util.StringUtils;
import com.uc.vadda.util.log.Logger;
import com.uc.vadda.widgets.loadingdrawable.LoadingView;

import java.util.List;

import org.greenrobot.eventbus.ThreadMode;
import org.greenrobot.eventbus.Subscribe;

public class VideoMusicBannerActivity extends BaseEventBusFragmentActivity {
    private Context context;
    private RecyclerView musicList;
    private UgcMusicAdapter musicAdapter;
    private MediaPlayer mediaPlayer;
    private LoadingView loadingView;
    private LinearLayoutManager layoutManager;
    /**
     * Next page to request. It starts at 1 and is replaced by event.getMode() after each
     * successful load; once it is 0 or less, scrolling no longer asks for more.
     */
    private int pageNo = 1;
    private int pageSize = 20;
    private View blankContainer;
    private ImageView blankImage;
    private TextView blankText;
    private int bannerId;
    private String bannerName;
    private String referFrom;
    private View backButton;
    private TextView titleText;
    private View titleDivider;
    private boolean loadingMore;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The window feature must be requested before the content view is set, so these calls come
        // ahead of setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        super.onCreate(savedInstanceState);
        setContentView(R.layout.ugc_music_banner_activity);
        context = this;
        // A missing banner_id reads as 0. bannerId, bannerName and referFrom must be set before
        // initViews, which passes them to the adapter.
        bannerId = getIntent().getIntExtra("banner_id", 0);
        bannerName = getIntent().getStringExtra("banner_name");
        referFrom = getIntent().getStringExtra("refer");
        initViews();
        // A single player serves every preview; playMusic resets it before each new track.
        mediaPlayer = new MediaPlayer();

        // Stays visible until the first UgcVideoEvent arrives, since onQueryMusicBannerDetail
        // hides it for any outcome.
        loadingView.setVisibility(View.VISIBLE);

        loadMusicList(pageNo, pageSize);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Exceptions are caught and printed, so a player in an invalid state cannot crash onPause.
        try {
            if (mediaPlayer != null && mediaPlayer.isPlaying()) {
                mediaPlayer.pause();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        try {
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.stop();
            }
            // Frees the native player; the player must not be used after this point.
            mediaPlayer.release();
        } catch (Exception e) {
            Logger.logTaggedWithThrowable(this, "error", e);
        }
    }

    private void initViews() {
        backButton = findViewById(R.id.back_img);
        titleText = (TextView) findViewById(R.id.title_tv);
        musicList = (RecyclerView) findViewById(R.id.ugc_music_list);
        blankContainer = findViewById(R.id.ugc_music_blank_container);
        blankImage = (ImageView) findViewById(R.id.ugc_music_blank_bg);
        blankText = (TextView) findViewById(R.id.ugc_music_blank_text);
        loadingView = (LoadingView) findViewById(R.id.loadingProgressBar);
        titleDivider = findViewById(R.id.title_divider);

        layoutManager = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
        musicList.setLayoutManager(layoutManager);
        musicAdapter = new UgcMusicAdapter(this, this.bannerId, this.bannerName, this.referFrom);
        musicAdapter.setListener(musicListener);
        musicList.setAdapter(musicAdapter);

        // Loads the next page once scrolling stops at the end of the list
        musicList.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    if (NetworkUtils.isNetworkAvailable()) {
                        // Example of the trigger below: with last fully visible position 9, 10
                        // children and 20 items, 9 + 10 = 19 is less than 20, so no load happens.
                        // At position 14 the sum is 24, so the next page is requested.
                        int lastCompletelyVisibleItemPosition = layoutManager
                                .findLastCompletelyVisibleItemPosition();
                        int totalItemCount = layoutManager.getItemCount();
                        int visibleItemCount = layoutManager.getChildCount();
                        if (!loadingMore) {
                            if ((lastCompletelyVisibleItemPosition + visibleItemCount) >= totalItemCount && pageNo > 0) {
                                musicAdapter.showLoadingView();
                                loadingMore = true;
                                loadMusicList(pageNo, pageSize);
                            } else {
                                // Reached when not at the end or when pageNo is 0 or less; it
                                // removes any footer loading row.
                                musicAdapter.removeLoadingView();
                            }
                        }
                    } else {
                        // Without a network, this toast appears each time scrolling comes to rest.
                        ToastUtil.showLongToast(context, R.string.g_network_error);
                    }
                }
            }
        });

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
    }

    /**
     * Returns nothing. The list changes only when onQueryMusicBannerDetail receives a
     * UgcVideoEvent.
     */
    private void loadMusicList(int pageNo, int pageSize) {
        ServiceLocator.getService(MusicRepository.class).fetchBannerMusic(bannerId, bannerName, pageNo, pageSize);
    }

    /**
     * The try block keeps a failure to set the image or text from escaping; the visibility changes
     * above have already been applied.
     */
    private void showEmptyView() {
        musicList.setVisibility(View.GONE);
        blankContainer.setVisibility(View.VISIBLE);
        try {
            this.blankImage.setImageResource(R.drawable.music_data_empty);
            this.blankText.setText(getString(R.string.ugc_no_music));
        } catch (Exception e) {
            Logger.logTaggedThrowable(this, e, "error");
        }
    }

    private void playMusic(final MusicItem musicItem) {
        // A null or empty path does nothing, so the previous track keeps playing.
        if (musicItem.path != null && !musicItem.path.isEmpty()) {
            try {
                // reset() returns the player to the idle state, which setDataSource requires
                // whatever was playing before.
                mediaPlayer.reset();
                if (musicItem.path != null && !musicItem.path.isEmpty()) {
                    mediaPlayer.setDataSource(musicItem.path);
                    // prepare() is synchronous and blocks the calling thread until the track is
                    // ready to play.
                    mediaPlayer.prepare();
                    mediaPlayer.setLooping(true);
                    mediaPlayer.start();
                }
            } catch (Exception e) {
                Logger.logTaggedWithThrowable(this, "error", e);
            }
        }
    }

    private void pauseMusic(final MusicItem musicItem) {
        try {
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.pause();
            }
        } catch (Exception e) {
            Logger.logTaggedWithThrowable(this, "error", e);
        }
    }

    private UgcMusicAdapter.MusicActionListener musicListener = new UgcMusicAdapter.MusicActionListener() {
        @Override
        public void onMusicAdd(MusicItem musicItem) {
            ServiceLocator.getService(MusicRepository.class).addMusic(musicItem);

            Intent intent = new Intent();
            intent.putExtra("music_path", musicItem.path);
            intent.putExtra("music_start_time", 0);
            intent.putExtra("music_end_time", musicItem.duration);
            intent.putExtra("music_title", musicItem.title);
            intent.putExtra("music_author", musicItem.artist);
            intent.putExtra("music_id", musicItem.remoteId);
            intent.putExtra("music_thumbnail", musicItem.poster);
            intent.putExtra("music_type", musicItem.flags);
            intent.putExtra("key_tab_id", 0);

            // The result must be set before finish() for the caller to receive it.
            setResult(RESULT_OK, intent);

            finish();
        }

        @Override
        public void onMusicStop(MusicItem musicItem) {
            pauseMusic(musicItem);
        }

        @Override
        public void onMusicPlay(MusicItem musicItem) {
            playMusic(musicItem);

            Analytics.getInstance().logEvent("ugc_video_generate", "action", "play_music_banner", "uid", ServiceLocator.getService(UgcDraftService.class).getCurrentUid(), "type", referFrom, "ac_name", bannerName, "banner_id", bannerName, "music_title", musicItem.title, "music_type", musicItem.flags, "music_id", musicItem.remoteId);
        }
    };

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onQueryMusicBannerDetail(UgcVideoEvent event) {
        loadingView.setVisibility(View.GONE);
        musicAdapter.hideLoadingView();
        this.loadingMore = false;
        // Only events whose getMsg() is 13 are read as results; any other value shows the network
        // error toast.
        if (event.getMsg() == 13) {
            // The event supplies the next page number, and the scroll listener requests that
            // value.
            this.pageNo = event.getMode();

            String bannerTitleName = event.getSource();
            this.titleText.setText(bannerTitleName);

            List<MusicItem> musicItemList = event.getAddedItems();
            if (StringUtils.isEmpty(musicItemList)) {
                // The empty state only appears when musicAdapter.getItemCount() returns 0, so
                // items from earlier pages stay on screen.
                if (musicAdapter != null && musicAdapter.getItemCount() == 0) {
                    showEmptyView();
                }

                musicAdapter.removeLoadingView();
            } else {
                String tab = event.getTag();
                if (musicAdapter != null) {
                    // Each successful page adds its tag as a banner and then appends its items
                    // after the existing ones.
                    musicAdapter.addBanner(tab);
                    musicAdapter.appendMusicItems(musicItemList);
                }
                // The divider is shown only when the tag is empty.
                if (TextUtils.isEmpty(tab)) {
                    this.titleDivider.setVisibility(View.VISIBLE);
                } else {
                    this.titleDivider.setVisibility(View.GONE);
                }
            }
        } else {
            ToastUtil.showLongToast(context, R.string.g_network_error);
            // After a failure the empty view appears only when nothing has loaded yet, so pages
            // already shown stay on screen.
            if (musicAdapter != null && musicAdapter.getItemCount() == 0) {
                showEmptyView();
            }
        }
    }
}
