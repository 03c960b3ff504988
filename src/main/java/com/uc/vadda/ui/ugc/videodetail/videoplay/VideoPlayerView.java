/*
 * Plays one video on a detail screen, in a view that stacks a cover image over a container; both
 * are sized to the poster's aspect ratio and a MediaPlayerCore is put into the container on
 * demand. Lifecycle calls and the recycler adapter's attach and detach of position 0 post or
 * cancel one main-thread task that either starts playback or resumes it, depending on the player's
 * state. Player callbacks feed a VideoPlayStats session that reports start, render, buffering,
 * seek, error and summary events, and they drive the loading indicator and the cover fade.
 * bindVideo is expected before prepare, and after release the null handler turns the lifecycle
 * calls into no-ops.
 */
package com.uc.vadda.ui.ugc.videodetail.videoplay;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

import com.nineoldandroids.animation.ValueAnimator;
import com.nineoldandroids.view.ViewHelper;
import com.uc.vadda.R;
import com.uc.vadda.common.AppConfig;
import com.uc.vadda.core.ServiceLocator;
import com.uc.vadda.core.ugc.UgcDraftService;
import com.uc.vadda.mediaplayer.core.MediaPlayerCallback;
import com.uc.vadda.mediaplayer.core.MediaPlayerCore;
import com.uc.vadda.mediaplayer.mode.VideoInfo;
import com.uc.vadda.mediaplayer.network.NetworkUtil;
import com.uc.vadda.mediaplayer.network.ToastUtil;
import com.uc.vadda.mediaplayer.output.Player;
import com.uc.vadda.ui.ugc.Hashtag;
import com.uc.vadda.ui.ugc.UgcUtils;
import com.uc.vadda.ui.ugc.UgcVideo;
import com.uc.vadda.ui.ugc.comment.treecomment.TreeCommentAdapter;
import com.uc.vadda.ui.ugc.videodetail.VideoDetailRecyclerView;
import com.uc.vadda.util.DensityUtil;
import com.uc.vadda.util.ImageLoaderManager;
import com.uc.vadda.util.log.Logger;
import com.uc.vadda.widgets.UGCVideoImageView;
import com.uc.vadda.widgets.easing.EasingFactory;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.UUID;

public class VideoPlayerView implements MediaPlayerCallback, TreeCommentAdapter.AttachStateListener, PlayerView {

    private final String TAG = VideoPlayerView.class.getSimpleName();

    private Activity activity;
    private Handler handler;

    /**
     * Read from the "refer" argument and passed to each new VideoPlayStats session.
     */
    private String referer;

    private FrameLayout container;
    private UGCVideoImageView coverImage;
    private VideoLoadingProgress loadingProgress;

    private View playView;
    private PlayRequestListener callback;

    private EasingFactory.CurveInterpolator coverInterpolator; // 封面淡出的插值器

    private MediaPlayerCore player;

    private int screenWidth;// 屏幕宽度

    /**
     * Lower bound for playerHeight when a wide poster would give a shorter area.
     */
    private int minHeight;

    private int playerHeight; // 播放器区域高度

    private boolean stalled = false;

    private int coverWidth;// 封面宽度

    /**
     * Width used to derive playerHeight from the poster ratio; it equals the screen width.
     */
    private int displayWidth;// 实际显示宽度

    private VideoPlayStats playSession; // 播放信息

    private int dataPosition; // 视频在列表中的index
    private UgcVideo videoInfo;

    /**
     * Set while a play URL is chosen in initVideoPlayer, then recorded in the stats session.
     */
    private String definition; // 当前视频使用的清晰度
    /**
     * Stored by stopPlayback and release before destroyVideo, so the play summary carries it.
     */
    private int exitReason;

    public VideoPlayerView(Activity activity) {
        this.activity = activity;
        // Bound to the main looper, so posted tasks and the progress report run on the UI thread;
        // it must exist before initView, which posts through it.
        handler = new Handler(Looper.getMainLooper());
        coverInterpolator = EasingFactory.create(6);
        minHeight = activity.getResources().getDimensionPixelSize(R.dimen.video_detail_player_min_h);
        initView();
    }

    private void initView() {
        // The loading indicator below is looked up in the activity, not in this inflated view, so
        // it is an indicator owned by the screen.
        playView = LayoutInflater.from(activity).inflate(R.layout.video_detail_play_view, null);
        container = (FrameLayout) playView.findViewById(R.id.video_container);
        coverImage = (UGCVideoImageView) playView.findViewById(R.id.video_cover);
        loadingProgress = (VideoLoadingProgress) activity.findViewById(R.id.vlp_loading);

        screenWidth = DensityUtil.getScreenWidth(activity);
        displayWidth = screenWidth;

        // Until a video with a poster width is bound, the player area is as tall as the screen.
        playerHeight = DensityUtil.getScreenHeight(activity);
        // The height is applied on a later main-loop turn rather than inline.
        handler.post(new Runnable() {
            @Override
            public void run() {
                applyPlayerHeight();
            }
        });
        setLoadingState(View.GONE, 0);

        ((VideoDetailRecyclerView) activity.findViewById(R.id.video_detail_recyclerview_id)).getAdapter().setAttachStateListener(this);
    }

    /**
     * Both casts assume the container and the cover sit inside FrameLayouts.
     */
    private void applyPlayerHeight() {
        ((FrameLayout.LayoutParams) container.getLayoutParams()).height = playerHeight;
        ((FrameLayout.LayoutParams) coverImage.getLayoutParams()).height = playerHeight;
    }

    /**
     * Only visibility decides anything here: VISIBLE starts the indicator, any other value stops
     * it, and the progress argument is not used.
     */
    private void setLoadingState(int visibility, int progress) {
        if (visibility == View.VISIBLE) {
            loadingProgress.start();
        } else {
            loadingProgress.stop();
        }
    }

    private void updateHeightAndCover() {
        if (videoInfo != null) {
            // A zero poster width would divide by zero, so the previous height is kept in that
            // case.
            if (videoInfo.getPosterWidth() > 0) {
                // Integer math, multiplied before dividing: with displayWidth 1080 and a 720x1280
                // poster this gives 1080*1280/720 = 1920; a 1280x720 poster gives 607, which is
                // then raised to minHeight if smaller.
                playerHeight = displayWidth * videoInfo.getPosterHeight() / videoInfo.getPosterWidth();
                playerHeight = playerHeight < minHeight ? minHeight : playerHeight;
                applyPlayerHeight();
            }
            loadCover();
        }
    }

    /**
     * A cached default cover is shown with no fade; otherwise a cached fallback cover, if any, is
     * shown first while the default one loads over a placeholder colour picked by list position.
     */
    private void loadCover() {
        try {
            //封面已缓存时直接显示
            String url = UgcUtils.buildDefaultCoverUrl(videoInfo);
            if (ImageLoaderManager.isImageCached(url)) {
                ImageLoaderManager.getInstance().displayImageDirect(url, coverImage, ImageLoaderManager.buildFadeOptions(0));
            } else {
                //否则先显示已缓存的备用封面
                String downSizeUrl = UgcUtils.buildFallbackCoverUrl(videoInfo);
                if (ImageLoaderManager.isImageCached(downSizeUrl)) {
                    ImageLoaderManager.getInstance().displayImageDirect(downSizeUrl, coverImage, ImageLoaderManager.buildFadeOptions(0));
                }
                url = UgcUtils.buildDefaultCoverUrl(videoInfo);
                ImageLoaderManager.getInstance().displayImageDirect(url, coverImage, ImageLoaderManager.buildPlaceholderOptions(UgcUtils.getCoverColor(dataPosition)));
            }
        } catch (OutOfMemoryError oe) {
            oe.printStackTrace();
        }
    }

    /**
     * Returns without creating a player when there is no video, no container or no network;
     * callers check player for null afterwards.
     */
    private void initVideoPlayer() {
        if (videoInfo == null || container == null) {
            return;
        }

        if (!NetworkUtil.isNetworkAvailable(activity)) {
            ToastUtil.showShortToast(activity, R.string.player_no_net);
            return;
        }

        player = new MediaPlayerCore(activity);
        player.setClickable(false);
        // Each call builds a fresh player and drops whatever view the container held before.
        container.removeAllViews();
        container.addView(player, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        player.applyScreenType(4);
        player.setVideoAreaSize(DensityUtil.getScreenWidth(activity), -1);
        player.setFitXY(true);
        // resumeVideo only resumes a looping player, and this is the only place looping is set.
        player.setLooping(true);// 是否重复播放
        player.setMediaPlayerCallback(VideoPlayerView.this);

        String playUrl = "";
        definition = "";
        //判断是否有主标签
        Hashtag mainHashtag = videoInfo.mainHashtag;
        if (mainHashtag != null) {
            playUrl = mainHashtag.id;
            definition = mainHashtag.name;
        }
        //主标签的路径为空时按网络类型选取
        if (TextUtils.isEmpty(playUrl)) {
            Hashtag hastag = UgcUtils.pickQualityUrl(videoInfo.hashtags, NetworkUtil.getNetworkTypeCode());
            if ((null != hastag) && !TextUtils.isEmpty(hastag.id)) {
                playUrl = hastag.id;
                definition = hastag.name;
            }
        }
        //还是为空就用默认地址
        if (TextUtils.isEmpty(playUrl)) {
            playUrl = videoInfo.getUrl();
            definition = "default";
        }
        if (TextUtils.isEmpty(playUrl)) {
            ToastUtil.showShortToast(activity, R.string.player_file_deleted);
            return;
        }

        //本地缓存存在时从缓存地址播放
        String localPath = ServiceLocator.get(UgcDraftService.class).getUserId() + File.separator + videoInfo.getId() + ".vcache";
        playUrl = (new File(localPath)).exists() ? localPath : playUrl;
        player.setVPath(playUrl);
        setLoadingState(View.GONE, 0);
        Logger.logObject(TAG, "initVideoPlayer, " + videoInfo.getId());
    }

    /**
     * Each call opens a new stats session under a new UUID and schedules one progress report two
     * seconds later.
     */
    private void playVideo() {
        if (player == null || videoInfo == null) {
            return;
        }
        setLoadingState(View.GONE, 0);
        player.reportPlayStart();
        Logger.logObject(TAG, "playVideo");
        // The session records the path actually set on the player, which may be the local cache
        // file.
        playSession = new VideoPlayStats(referer, definition, player.getVPath());
        playSession.setVideoInfo(videoInfo);
        playSession.reportPlayStart();
        videoInfo.setUuid(String.valueOf(UUID.randomUUID())); // 标识播放session
        handler.postDelayed(progressReporter, 2000L);
    }

    /**
     * Does nothing unless the player is in the same state that playOrResumeVideo routes here.
     */
    private void resumeVideo() {
        if (player == null || player.getCurrState() != 4) {
            return;
        }
        if (player.isLooping()) {
            player.onResume();
        }
        Logger.logObject(TAG, "resumeVideo");
    }

    private void pauseVideo() {
        if (player == null || videoInfo == null) {
            return;
        }
        // The player object is kept, so a later resume goes through playOrResumeVideo's state
        // switch.
        player.onStop();
        Logger.logObject(TAG, "pauseVideo");
    }

    /**
     * Creates the player lazily, then starts playback or resumes it from the player's state; any
     * other state leaves it alone.
     */
    private void playOrResumeVideo() {
        if (activity == null || videoInfo == null) {
            return;
        }
        if (player == null) {
            initVideoPlayer();
        }
        if (player == null) {
            return;
        }
        switch (player.getCurrState()) {
            case 0:
                playVideo();
                break;
            case 4:
                resumeVideo();
                break;
        }
        Logger.logObject(TAG, "playOrResumeVideo");
    }

    private void destroyVideo() {
        if (player == null || videoInfo == null) {
            return;
        }
        // Duration, position and state are captured first because closePlayer clears player.
        String duration = String.valueOf(player.getDuration());
        String endPosition = String.valueOf(player.getCurrentPosition());
        int status = player.getCurrState();
        playSession.reportPlaySummary(duration, endPosition, exitReason);
        closePlayer();
        if (null != coverImage) {
            // Full cover opacity is restored so the next playback starts behind the cover.
            ViewHelper.setAlpha(coverImage, 1f);
        }
        Logger.logObject(TAG, "destroyVideo");
        playSession.reportPlayExit(duration, endPosition, status);
        // Cancels the delayed progress report if it has not yet run.
        handler.removeCallbacks(progressReporter);
        setLoadingState(View.GONE, 0);
    }

    private void closePlayer() {
        Logger.logWarning(TAG, "closePlayer");
        if (player != null) {
            player.onDestroy();
            // Unhooking the callback stops late player events reaching this object; nulling player
            // lets the next play request build a new one.
            player.setMediaPlayerCallback(null);
            player = null;
        }
    }

    /**
     * Runs once per playVideo: if buffering has begun by then, the loading indicator is started,
     * and a click event is reported either way.
     */
    private Runnable progressReporter = new Runnable() {
        @Override
        public void run() {
            if (playSession == null) {
                return;
            }
            if (playSession.getBufferStartTime() > 0) {
                setLoadingState(View.VISIBLE, -1);
            }
            playSession.reportClick();
        }
    };

    /**
     * One shared instance, so pause can remove a prepare or resume that is still queued.
     */
    private Runnable playOrResumeTask = new Runnable() {
        @Override
        public void run() {
            playOrResumeVideo();
        }
    };

    @Override
    public void setPlayRequestListener(PlayRequestListener callback) {
        this.callback = callback;
    }

    @Override
    public void bindVideo(UgcVideo video) {
        videoInfo = video;
        updateHeightAndCover();
    }

    @Override
    public void setArguments(Bundle arg) {
        if (arg == null) {
            return;
        }
        // Missing keys leave referer null and the two ints zero.
        referer = arg.getString("refer");
        coverWidth = arg.getInt("video_img_width");
        dataPosition = arg.getInt("video_data_positon");
    }

    @Override
    public void prepare() {
        // The handler is null after release, which turns prepare, resume and pause into
        // no-ops.
        if (handler != null) {
            handler.post(playOrResumeTask);
        }
    }

    @Override
    public void resume() {
        Logger.logObject(TAG, "resume");
        if (handler != null) {
            handler.post(playOrResumeTask);
        }
    }

    @Override
    public void pause() {
        Logger.logObject(TAG, "pause");
        if (handler != null) {
            // Dropping the queued task first keeps a pending prepare or resume from restarting
            // playback after the pause.
            handler.removeCallbacks(playOrResumeTask);
            pauseVideo();
        }
    }

    @Override
    public void stopPlayback(int exitReason) {
        Logger.logObject(TAG, "onActivityStop");
        this.exitReason = exitReason;
        destroyVideo();
        playSession = null;
    }

    @Override
    public void release(int exitReason) {
        Logger.logObject(TAG, "release");
        this.exitReason = exitReason;
        // Clears every reference after stopping; with activity null, attach and detach events are
        // ignored too.
        pauseVideo();
        destroyVideo();
        playSession = null;
        callback = null;
        handler = null;
        activity = null;
    }

    /**
     * 返回View实例，以便attach到上级容器
     */
    @Override
    public View getVideoView() {
        return playView;
    }

    @Override
    public void onClick(View v) {

    }

    @Override
    public void onSurfaceReady() {

    }

    @Override
    public int getVideoType() {
        return 0;
    }

    @Override
    public int getVideoId() {
        return 0;
    }

    @Override
    public boolean isLiveStream() {
        return false;
    }

    @Override
    public void onSeekComplete(Player mediaPlayer) {
        Logger.logObject(TAG, "onSeekComplete");
        // Reports the seek with the current duration as a string.
        if (player == null || playSession == null) {
            return;
        }
        String duration = String.valueOf(player.getDuration());
        playSession.onSeekComplete(duration);
    }

    @Override
    public void onMediaCompletion(Player mediaPlayer) {

    }

    @Override
    public void onMediaPrepared(Player mediaPlayer) {

        if (player == null || playSession == null) {
            return;
        }
        // Playback success is reported with the duration known once prepared.
        playSession.reportPlaySuccess(player.getDuration());
    }

    @Override
    public void onBufferingStart() {
        Logger.logObject(TAG, "onMediaInfoBufferingStart");
        // The indicator is shown only when buffering starts more than 1000 ms into the session: at
        // 600 ms it stays hidden and the listener is notified, at 1500 ms it starts.
        int loadingVisibility = (System.currentTimeMillis() - playSession.getStartTime()) > 1000 ? View.VISIBLE : View.GONE;
        setLoadingState(loadingVisibility, 0);
        playSession.onBufferStart();
        if (loadingVisibility == View.VISIBLE) {
            stalled = false;
        } else {
            stalled = true;
            if (callback != null) {
                callback.onPlayRequested();
            }
        }
    }

    @Override
    public void onBufferingEnd() {
        // Ending a buffer always hides the indicator and notifies the listener.
        setLoadingState(View.GONE, 100);
        playSession.onBufferEnd();
        stalled = true;
        if (callback != null) {
            callback.onPlayRequested();
        }
    }

    @Override
    public void onRenderingStart() {
        Logger.logObject(TAG, "onMediaInfoRenderingStart");
        if (coverImage == null || player == null || playSession == null) {
            return;
        }
        // Reports the first rendered frame with the current duration.
        playSession.reportRendering(player.getDuration());
        // The cover fades on the first rendered frame; onPlayStarted fades it again only once the
        // session has started.
        startCoverFade();
    }

    @Override
    public void onLongBuffering() {
        Logger.logObject(TAG, "onMediaInfoT3");
    }

    /**
     * 封面渐隐
     */
    private void startCoverFade() {
        // Fades cover alpha from 1 to 0 over 300 ms; each call starts a new animator from 1, so a
        // second call restarts the fade from fully opaque.
        ValueAnimator animator = ValueAnimator.ofFloat(new float[]{1.0f, 0.0f});
        animator.setInterpolator(coverInterpolator);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float alpha = (Float) animation.getAnimatedValue();
                ViewHelper.setAlpha(coverImage, alpha);
            }
        });
        animator.setDuration(300L);
        animator.start();
    }

    @Override
    public void onPlayStarted() {
        Logger.logObject(TAG, "onVideoPlay");
        if (coverImage == null || playSession == null || !playSession.isStarted()) {
            return;
        }
        startCoverFade();
    }

    @Override
    public void onPlayPaused() {

    }

    @Override
    public void onVideoSizeChanged(int videoWidth, int videoHeight) {

    }

    @Override
    public void onBufferingUpdate(int percent) {
        // Uses the same 1000 ms rule as onBufferingStart.
        Logger.logObject(TAG, "onBufferingUpdate, percent = " + percent);
        int loadingVisibility = (System.currentTimeMillis() - playSession.getStartTime()) > 1000 ? View.VISIBLE : View.GONE;
        // The listener is notified only when the indicator is visible and the rule now says to
        // hide it.
        if (loadingProgress.getVisibility() == View.VISIBLE && loadingVisibility == View.GONE) {
            stalled = true;
            if (callback != null) {
                callback.onPlayRequested();
            }
        }
        setLoadingState(loadingVisibility, percent);
    }

    @Override
    public ArrayList<VideoInfo> getVideoList() {
        return null;
    }

    @Override
    public String getFileTitle() {
        return null;
    }

    @Override
    public int getQuality() {
        return 0;
    }

    @Override
    public boolean onMediaError(Player mediaPlayer, int error, int errorCode) {
        Logger.logWarning(TAG, "onError");
        // The player is closed, so the next prepare or resume builds a new one; the session stays
        // for the error report.
        closePlayer();
        ToastUtil.showShortToast(activity, R.string.player_play_error);
        if (playSession != null) {
            playSession.reportPlayError(error, errorCode, activity);
        }
        setLoadingState(View.GONE, 0);
        // Returning true marks the error as handled here.
        return true;
    }

    @Override
    public void onSeekRequested(int target, boolean playing, boolean resume) {

    }

    @Override
    public boolean uploadStatistics(HashMap<String, String> map) {
        // Returns false when no session is open.
        return null != playSession && playSession.reportApolloStatistic(map);
    }

    @Override
    public int queryInt(int id, String name) {
        return 0;
    }

    @Override
    public float queryFloat(int id, String name) {
        return 0;
    }

    /**
     * Only id 1 is answered, from the "apollo_cd" config value; an empty value or any other id
     * gives null.
     */
    @Override
    public String queryString(int id, String name) {
        Logger.logObject(TAG, "getStringValue");
        String result = null;
        // 获取apollo配置
        if (id == 1) {
            result = AppConfig.readValue("apollo_cd");
            if (!TextUtils.isEmpty(result)) {
                return result;
            }
        }
        return null;
    }

    @Override
    public void onItemAttached(int position) {
        // Only position 0 drives playback, and only until release clears the activity.
        if (activity != null && position == 0) {
            resume();
        }
    }

    @Override
    public void onItemDetached(int position) {
        if (activity != null && position == 0) {
            pause();
        }
    }
}
