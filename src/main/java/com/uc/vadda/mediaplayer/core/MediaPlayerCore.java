/*
 * Turns lifecycle calls, control clicks and player events into numeric codes for StateMachine, and
 * offers set*State methods that carry out a state on the surface and panel: start, pause, load a
 * path, or show buffering, error and no-network views. Playback begins when setPrepareState
 * reaches playVideo with the path stored by setVPath, so that path must be set first. A
 * MessageHandler switches the surface background between black and transparent, so a stopped or
 * not-yet-started surface stays dark. The screen type picks the layout size: full screen for 1, 3
 * and 4, and the default height for 0.
 */
package com.uc.vadda.mediaplayer.core;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;

import com.uc.vadda.R;
import com.uc.vadda.util.log.Logger;
import com.uc.vadda.mediaplayer.control.ControlPanel;
import com.uc.vadda.mediaplayer.control.MediaControl;
import com.uc.vadda.mediaplayer.mode.VideoInfo;
import com.uc.vadda.mediaplayer.network.MediaUtils;
import com.uc.vadda.mediaplayer.network.NetworkUtil;
import com.uc.vadda.mediaplayer.network.ToastUtil;
import com.uc.vadda.mediaplayer.output.Player;
import com.uc.vadda.mediaplayer.state.StateMachine;
import com.uc.vadda.mediaplayer.surface.PlayerListener;
import com.uc.vadda.mediaplayer.surface.VideoSurfacePlayer;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Hosts the video surface and its control panel, and forwards surface and panel events to the
 * StateMachine and to the MediaPlayerCallback. Nearly every method null-checks videoSurface,
 * controlPanel, stateMachine, handler or callback. Before createPlayer() and after onDestroy()
 * those calls do nothing or return defaults.
 */
public class MediaPlayerCore extends FrameLayout implements MediaControl, PlayerListener {
    private static final String TAG = "VMatePlayer_" + MediaPlayerCore.class
        .getSimpleName();
    /**
     * Codes for MessageHandler; only the three background codes have a case there.
     */
    private static final int MSG_REVEAL_SURFACE = 9;
    private static final int MSG_SURFACE_ENABLED = 5;
    private static final int MSG_BLACK_OUT_SURFACE = 8;
    private static final int MSG_SETTED_URI = 16;
    /**
     * 0 is the default inline size, 1 is full screen opened from inline, and 3 and 4 also get full
     * screen; handleBackPressed reacts to 1 only.
     */
    public int screenType = 0;
    public String videoPath;
    /**
     * Created once and then reused by each setVideoAreaSize call for this view's own size.
     */
    private FrameLayout.LayoutParams videoLayoutParams;

    protected VideoSurfacePlayer videoSurface = null;
    private MediaPlayerCallback callback;
    private Context context;
    private StateMachine stateMachine;
    /**
     * Delay before the surface turns transparent in onResume and setPlayState; with the default 0
     * it happens on the next message-queue pass.
     */
    protected int delayMillis = 0;
    protected ControlPanel controlPanel;

    /**
     * Read only by createPlayer, so a change applies to the next surface built, not the current
     * one.
     */
    public void setOnlySystemPlayer(boolean onlySystemPlayer) {
        this.onlySystemPlayer = onlySystemPlayer;
    }

    private boolean onlySystemPlayer = false;
    private int surfaceType;

    /**
     * Like setOnlySystemPlayer, this only reaches a surface built by a later createPlayer call.
     */
    public void setSufaceType(int type) {
        surfaceType = type;
    }

    public MediaPlayerCore(Context context) {
        super(context);
        initView(context);
    }

    public MediaPlayerCore(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    /**
     * The handler exists from construction on, before any surface, so its messages find
     * videoSurface null until createPlayer runs.
     */
    private void initView(Context context) {
        this.context = context;
        setBackgroundColor(getResources().getColor(android.R.color.black));
        handler = new MessageHandler(this);
    }

    /**
     * screenType is stored before createPlayer() because the new control panel reads it while
     * being built. Each call builds a new surface and panel; a surface from an earlier call is
     * released first and its views removed.
     */
    public void applyScreenType(int type) {
        screenType = type;
        if (videoSurface != null) {
            closePlayer();
            removeAllViews();
        }
        createPlayer();
    }

    /**
     * Order matters here. The surface starts with fitXY off and a black background, and the
     * handler makes it transparent later. stateMachine is built last and gets its first message
     * only after videoSurface and controlPanel exist. It holds this view and may call back into
     * setters that do nothing while those fields are null.
     */
    public void createPlayer() {
        Logger.logError(TAG, "onCreate");
        videoSurface = new VideoSurfacePlayer(context);
        videoSurface.initPlayer(onlySystemPlayer, surfaceType);
        videoSurface.setListener(this);
        videoSurface.setBackgroundColor(Color.BLACK);
        videoSurface.setFitXY(false);

        controlPanel = new ControlPanel(context);
        controlPanel.setPlayer(this);

        addView(videoSurface.getSurfaceView());

        controlPanel.setScreenType(screenType, this);

        stateMachine = new StateMachine(this);
        // Code 16777217 is sent here with a fresh surface and panel, and again in onDestroy after
        // the surface is released.
        stateMachine.handleMessage(16777217);
    }

    public void setFitXY(boolean fitXY) {
        if (videoSurface != null) {
            videoSurface.setFitXY(fitXY);
        }
    }

    public void setMediaPlayerCallback(MediaPlayerCallback callback) {
        this.callback = callback;
    }

    /**
     * 0 means the default mode height comes from MediaUtils.getVideoHeight(context).
     */
    private int defaultHeight;

    public void setDefaultHeight(int defaultHeight) {
        this.defaultHeight = defaultHeight;
    }

    /**
     * Unlike applyScreenType, this keeps the current surface and only updates the panel and layout
     * size.
     */
    public void setScreenType(int screenType) {
        Logger.logError(TAG, "setScreenType :" + screenType);
        this.screenType = screenType;
        if (controlPanel != null) {
            controlPanel.setScreenType(screenType, this);
        }

        // Re-sends the stored title so the panel shows it after its screen type changes, even if
        // setTitle ran while the panel was null.
        setTitle(title);
        // Example: 3 gives MATCH_PARENT for both sides, 0 gives MATCH_PARENT width with the
        // default height, and 2 leaves the layout as it is.
        switch (screenType) {
            case 1:
                switchFullScreenMode();
                break;
            case 0:
                switchDefaultScreenMode();
                break;
            case 3:
            case 4:
                switchFullScreenMode();
                break;
            default:
                break;
        }
    }

    /**
     * Only stored; it is used when setPrepareState calls playVideo.
     */
    public void setVPath(String videoPath) {
        this.videoPath = videoPath;
    }

    public String getVPath() {
        return this.videoPath;
    }

    public void reportPlayStart() {
        if (stateMachine != null) {
            stateMachine.handleMessage(16777220);
        }
    }

    public void reportPlayStop() {
        if (stateMachine != null) {
            stateMachine.handleMessage(16777237);
        }
    }

    public void reportPlayComplete() {
        if (stateMachine != null) {
            stateMachine.handleMessage(16777248);
        }
    }

    public String title;

    /**
     * The title is stored even without a panel, so a later setScreenType can pass it on.
     */
    public void setTitle(final String title) {
        this.title = title;
        if (controlPanel != null) {
            controlPanel.setTitle(title);
        }
    }

    public String getTitle() {
        return title;
    }

    /**
     * Not stored, so a subtitle set while controlPanel is null is lost.
     */
    public void setSubTitle(String title) {
        if (controlPanel != null) {
            controlPanel.setSubTitle(title);
        }
    }

    /**
     * Seeks like seekTo, but neither logs the seek nor reports it to the StateMachine.
     */
    public void seekToUnreported(int pos) {
        if (videoSurface != null) {
            videoSurface.seekTo(pos, false);
        }
    }

    /**
     * The surface is revealed after delayMillis (0 by default). MSG_REVEAL_SURFACE also drops any
     * queued MSG_BLACK_OUT_SURFACE.
     */
    public void onResume() {
        Logger.logError(TAG, "onResume");
        if (handler != null) {
            handler.sendEmptyMessageDelayed(MSG_REVEAL_SURFACE, delayMillis);
        }
        if (stateMachine != null) {
            stateMachine.handleMessage(16777236);
        }
    }

    /**
     * MSG_BLACK_OUT_SURFACE is posted with no delay, so it runs on the next pass of the message
     * queue, not inline.
     */
    public void onStop() {
        // The state machine is told before the blackout is queued.
        Logger.logError(TAG, "onStop");
        if (stateMachine != null) {
            stateMachine.handleMessage(16777235);
        }
        if (handler != null) {
            handler.sendEmptyMessageDelayed(MSG_BLACK_OUT_SURFACE, 0);
        }
    }

    /**
     * The panel is released first, and the stop message is sent while the surface still exists.
     * After the surface is released, the reset message is sent with videoSurface null. Clearing
     * the handler drops pending reveal or hide messages. The 500 ms runnable from setPlayState
     * goes through View.postDelayed and is not removed here, so it depends on controlPanel being
     * null. stateMachine is kept, and context is cleared last, so methods that read context are
     * not to be called after this.
     */
    public void onDestroy() {
        Logger.logError(TAG, "onDestroy");
        if (controlPanel != null) {
            controlPanel.release();
            controlPanel = null;
        }
        if (stateMachine != null) {
            stateMachine.handleMessage(16777237);
        }
        closePlayer();
        // closePlayer keeps its reference, so the surface is dropped here to make later calls
        // no-ops.
        videoSurface = null;
        if (stateMachine != null) {
            stateMachine.handleMessage(16777217);
        }
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }
        removeAllViews();
        context = null;
    }

    /**
     * Releases the surface but keeps the field; callers either null it (onDestroy) or replace it
     * through createPlayer (applyScreenType).
     */
    private void closePlayer() {
        Logger.logError(TAG, "closePlayer");
        if (videoSurface != null) {
            videoSurface.release();
        }
    }

    public void setInitState() {
        Logger.logError(TAG, "setInitState");
        if (controlPanel != null) {
            controlPanel.setInitState();
        }
    }

    public void setPrepareState() {
        Logger.logError(TAG, "setPrepareState");
        if (controlPanel != null) {
            controlPanel.setPrepareState();
        }
        // checkNetworkToPlay does no network check of its own; it goes straight to
        // playVideo(videoPath).
        checkNetworkToPlay();
    }

    /**
     * Shows buffering in the panel and then sends code 16777249.
     */
    public void setBuffering() {
        if (controlPanel != null) {
            controlPanel.showBuffering();
        }
        if (stateMachine != null) {
            stateMachine.handleMessage(16777249);
        }
    }

    public void setNoNetErr() {
        Logger.logError(TAG, "setNoNetErr");
        if (controlPanel != null) {
            controlPanel.showNoNetwork();
        }
    }

    /**
     * Playback starts at once, the surface turns transparent after delayMillis, and the panel
     * switches to playing 500 ms later, while the callback hears onPlayStarted right away.
     */
    public void setPlayState() {
        Logger.logError(TAG, "setPlayState");
        if (videoSurface != null) {
            videoSurface.start();
        }
        if (handler != null) {
            // An earlier pending reveal is dropped, so repeated calls leave one reveal scheduled
            // from the latest call.
            handler.removeMessages(MSG_SURFACE_ENABLED);
            handler.sendEmptyMessageDelayed(MSG_SURFACE_ENABLED, delayMillis);
        }
        postDelayed(new Runnable() {
            @Override
            public void run() {
                if (controlPanel != null) {
                    controlPanel.showPlaying();
                }
            }
        }, 500);
        if (callback != null) {
            callback.onPlayStarted();
        }
    }

    /**
     * The surface background is not touched, so a paused frame stays visible.
     */
    public void setPauseState() {
        Logger.logError(TAG, "setPauseState");
        if (videoSurface != null) {
            videoSurface.pause();
        }
        if (controlPanel != null) {
            controlPanel.showPaused();
        }
        if (callback != null) {
            callback.onPlayPaused();
        }
    }

    public void hideControls() {
        if (controlPanel != null) {
            controlPanel.hideControls();
        }
    }

    public void showControls() {
        if (controlPanel != null) {
            controlPanel.showControls();
        }
    }

    public void setPlayErrState() {
        Logger.logError(TAG, "setPlayErrState");
        // With no network, the no-network view takes priority over the generic play error.
        if (!NetworkUtil.isNetworkAvailable(context)) {
            setNoNetErr();
            return;
        }
        if (controlPanel != null) {
            controlPanel.showPlayError();
        }
    }

    public void showLoading() {
        if (controlPanel != null) {
            controlPanel.showLoading();
        }
    }

    public void hideLoading() {
        if (controlPanel != null) {
            controlPanel.hideLoading();
        }
    }

    private void checkNetworkToPlay() {
        Logger.logError(TAG, "checkNetwork2Play");
        playFirstVideo();
    }

    private void playFirstVideo() {
        Logger.logError(TAG, "first2PlayVideo");
        playVideo(videoPath);
    }

    /**
     * An empty or null path shows a toast, sends code 16777222 and returns without touching the
     * surface; otherwise the path is set before the surface asks for focus.
     */
    protected void playVideo(String path) {
        Logger.logError(TAG, "playVideo vPath = " + path);
        if (TextUtils.isEmpty(path)) {
            ToastUtil.showLongToast(context, R.string.player_play_error);
            if (stateMachine != null) {
                stateMachine.handleMessage(16777222);
            }
            return;
        }
        if (videoSurface != null) {
            videoSurface.setVideoPath(path);
            videoSurface.requestSurfaceFocus();
        }
    }

    /**
     * 1 fills the parent, 0 uses MATCH_PARENT width with defaultHeight, or the MediaUtils height
     * when defaultHeight is 0; other values change nothing.
     */
    private void setVideoScaleType(int type) {
        switch (type) {
            case 1:
                setVideoAreaSize(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
                break;
            case 0:
                setVideoAreaSize(LayoutParams.MATCH_PARENT, defaultHeight == 0 ? MediaUtils.getVideoHeight
                    (context) : defaultHeight);
                break;
            default:
                break;
        }
    }

    /**
     * Created in initView and never replaced; onDestroy clears its queue but keeps it.
     */
    protected MessageHandler handler;

    /**
     * Static with a weak reference, so queued messages do not keep the view alive; once the view
     * is collected, messages are dropped. The no-argument Handler constructor binds it to the
     * looper of the thread that builds the view.
     */
    protected static class MessageHandler extends Handler {
        private WeakReference<MediaPlayerCore> coreRef;

        MessageHandler(MediaPlayerCore core) {
            coreRef = new WeakReference<MediaPlayerCore>(core);
        }

        @Override
        public void handleMessage(Message msg) {
            MediaPlayerCore core = coreRef.get();
            if (core == null) {
                return;
            }
            switch (msg.what) {
                case MSG_BLACK_OUT_SURFACE:
                    if (core.videoSurface != null) {
                        core.videoSurface.setBackgroundColor(Color.BLACK);
                    }
                    break;
                case MSG_REVEAL_SURFACE:
                    // Cancels a blackout still queued from onStop or the back button, so a resume
                    // is not darkened again afterwards.
                    removeMessages(MSG_BLACK_OUT_SURFACE);
                    if (core.videoSurface != null) {
                        core.videoSurface.setBackgroundColor(Color.TRANSPARENT);
                    }
                    break;
                // Same effect as the reveal, but any pending blackout stays queued.
                case MSG_SURFACE_ENABLED:
                    if (core.videoSurface != null) {
                        core.videoSurface.setBackgroundColor(Color.TRANSPARENT);
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * This view gets the reused params object, while the surface gets a new centered params of the
     * same size each call.
     */
    public void setVideoAreaSize(int width, int height) {
        Logger.logError(TAG, "setVideoAreaSize");
        if (videoLayoutParams == null) {
            videoLayoutParams = new LayoutParams(width, height);
        }
        videoLayoutParams.width = width;
        videoLayoutParams.height = height;
        this.setLayoutParams(videoLayoutParams);
        LayoutParams surfaceLp = new LayoutParams(width, height);
        surfaceLp.gravity = Gravity.CENTER;
        surfaceLp.height = height;
        surfaceLp.width = width;
        if (videoSurface != null) {
            videoSurface.setSurfaceLayoutParams(surfaceLp);
        }
    }

    private void switchFullScreenMode() {
        Logger.logError(TAG, "switchFullScreenMode");
        setVideoScaleType(1);
    }

    private void switchDefaultScreenMode() {
        Logger.logError(TAG, "switchDefaultScreenMode");
        setVideoScaleType(0);
    }

    @Override
    public int getDuration() {
        // Position, duration and buffer getters report 0 while no surface exists.
        return videoSurface != null ? videoSurface.getDuration() : 0;
    }

    @Override
    public int getCurrentPosition() {
        return videoSurface != null ? videoSurface.getCurrentPosition() : 0;
    }

    @Override
    public int getBufferPercentage() {
        return videoSurface != null ? videoSurface.getBufferPercent() : 0;
    }

    @Override
    public void onGestureStart() {
        if (stateMachine != null) {
            stateMachine.handleMessage(16777240);
        }
    }

    @Override
    public void onGestureEnd() {
        if (stateMachine != null) {
            stateMachine.handleMessage(16777241);
        }
    }

    /**
     * Unlike seekToUnreported, this logs the seek and sends code 16777232 after it.
     */
    @Override
    public void seekTo(int msec) {
        Logger.logError(TAG, "onSeekTo msec = " + msec);
        if (videoSurface != null) {
            videoSurface.seekTo(msec, false);
        }
        if (stateMachine != null) {
            stateMachine.handleMessage(16777232);
        }
    }

    @Override
    public boolean isPlaying() {
        return videoSurface != null && videoSurface.isPlaying();
    }

    /**
     * The panel is updated before the callback, as in the other buffering events.
     */
    @Override
    public void onBufferingStart() {
        if (controlPanel != null) {
            controlPanel.showBufferingStart();
        }
        if (callback != null) {
            callback.onBufferingStart();
        }
    }

    @Override
    public void onBufferingEnd() {
        if (controlPanel != null) {
            controlPanel.hideBuffering();
        }
        if (callback != null) {
            callback.onBufferingEnd();
        }
    }

    @Override
    public void onLongBuffering() {
        if (callback != null) {
            callback.onLongBuffering();
        }
    }

    @Override
    public void onRenderingStart() {
        if (callback != null) {
            callback.onRenderingStart();
        }
    }

    @Override
    public void onBufferingUpdate(int percent) {
        if (controlPanel != null) {
            controlPanel.setBufferPercent(percent);
        }
        if (callback != null) {
            callback.onBufferingUpdate(percent);
        }
    }

    /**
     * The state machine hears of the prepare before the callback does; MSG_SETTED_URI is removed
     * before sending so at most one stays queued.
     */
    @Override
    public void onPrepared(Player player) {
        Logger.logError(TAG, "onPrepared");
        if (stateMachine != null) {
            stateMachine.handleMessage(16777224);
        }
        if (callback != null) {
            callback.onMediaPrepared(player);
        }
        if (handler != null) {
            handler.removeMessages(MSG_SETTED_URI);
            handler.sendEmptyMessage(MSG_SETTED_URI);
        }
    }

    @Override
    public boolean onErrorOccurred(Player player, int error, int errorCode) {
        if (stateMachine != null) {
            stateMachine.handleMessage(16777233);
        }
        if (callback != null) {
            callback.onMediaError(player, error, errorCode);
        }
        return true;
    }

    @Override
    public void onCompletion(Player player) {
        if (stateMachine != null) {
            stateMachine.handleMessage(16777234);
        }
        if (callback != null) {
            callback.onMediaCompletion(player);
        }
    }

    @Override
    public int getCurrState() {
        // -1 means no state machine has been created yet.
        return stateMachine != null ? stateMachine.getCurrentState() : -1;
    }

    @Override
    public void onSurfaceReady() {
        if (callback != null) {
            callback.onSurfaceReady();
        }
    }

    @Override
    public void onSeekRequested(int target, boolean playing, boolean resume) {
        if (callback != null) {
            callback.onSeekRequested(target, playing, resume);
        }
    }

    @Override
    public void onSeekComplete(Player player) {
        if (callback != null) {
            callback.onSeekComplete(player);
        }
    }

    /**
     * Without a callback, statistics are not uploaded and false is returned.
     */
    @Override
    public boolean uploadStatistics(HashMap<String, String> statistics) {
        return callback != null && callback.uploadStatistics(statistics);
    }

    /**
     * These option getters fall back to 0, 0f and null when no callback is set.
     */
    @Override
    public int getIntOption(int action, String param) {
        return callback != null ? callback.queryInt(action, param) : 0;
    }

    @Override
    public float getFloatOption(int key, String option) {
        return callback != null ? callback.queryFloat(key, option) : 0f;
    }

    @Override
    public String getStringOption(int key, String option) {
        return callback != null ? callback.queryString(key, option) : null;
    }

    public void setStartPosition(long position) {
        if (videoSurface != null) {
            videoSurface.setStartPosition(position);
        }
    }

    public void setBufferSize(int size) {
        if (videoSurface != null) {
            videoSurface.setBufferSize(size);
        }
    }

    public void setMuted(boolean muted) {
        if (videoSurface != null) {
            videoSurface.setMuted(muted);
        }
    }

    public int getVideoWidth() {
        return videoSurface != null ? videoSurface.getVideoWidth() : 0;
    }

    public int getVideoHeight() {
        return videoSurface != null ? videoSurface.getVideoHeight() : 0;
    }

    public float getVideoAspectRatio() {
        return videoSurface != null ? videoSurface.getVideoRatio() : 0f;
    }

    public boolean isVideoPrepared() {
        return videoSurface != null && videoSurface.isReady();
    }

    @Override
    public void onControlClick(View view) {
        // Each branch handles one control; after any branch, including an unknown id, the callback
        // still gets the click.
        int id = view.getId();
        if (id == R.id.back_btn) {
            // Only full screen opened from inline (type 1) blacks out on back, since
            // handleBackPressed then shrinks it back to inline.
            if (screenType == 1 && handler != null) {
                handler.sendEmptyMessageDelayed(MSG_BLACK_OUT_SURFACE, 0);
            }
        } else if (id == R.id.scale_button) {
            // Re-applies the size for the current type, e.g. 0 with defaultHeight 0 uses the
            // MediaUtils height; types 3 and 4 are left alone here.
            switch (screenType) {
                case 1:
                    switchFullScreenMode();
                    break;
                case 0:
                    switchDefaultScreenMode();
                    break;
                default:
                    break;
            }
        } else if (id == R.id.no_network_view) {
            // A retry code is sent only when the network is back; otherwise only a toast shows.
            if (NetworkUtil.isNetworkAvailable(context)) {
                if (stateMachine != null) {
                    stateMachine.handleMessage(16777238);
                }
            } else {
                ToastUtil.showShortToast(context, context.getString(R.string.g_network_error));
            }
        } else if (id == R.id.turn_button) {
            if (stateMachine != null) {
                stateMachine.handleMessage(16777223);
            }
        } else if (id == R.id.play_btn) {
            if (stateMachine != null) {
                stateMachine.handleMessage(16777218);
            }
        }
        if (callback != null) {
            callback.onClick(view);
        }
    }

    @Override
    public int getCoreType() {
        return videoSurface != null ? videoSurface.getCoreType() : 0;
    }

    public boolean isPanelShowing() {
        return controlPanel != null && controlPanel.isShowing();
    }

    @Override
    public int getVideoType() {
        // -1 without a callback, the same fallback as getVideoId.
        return callback != null ? callback.getVideoType() : -1;
    }

    @Override
    public void setVideoLayoutWithRatio(int mode, float ratio) {
        if (videoSurface != null) {
            videoSurface.setVideoLayoutWithRatio(mode, ratio);
        }
    }

    @Override
    public void setVideoLayout(int layout) {
        if (videoSurface != null) {
            videoSurface.setVideoLayoutMode(layout);
        }
    }

    public int getVideoId() {
        return callback != null ? callback.getVideoId() : -1;
    }

    /**
     * Only the panel is told; the video layout size is not recomputed here.
     */
    public void applyConfiguration(Configuration newConfig) {
        if (controlPanel != null) {
            controlPanel.onConfigurationChanged(newConfig);
        }
    }

    /**
     * Forwards the new video size to the callback; this view's layout is not changed here.
     */
    @Override
    public void setSize(int videoWidth, int videoHeight) {
        if (callback != null) {
            callback.onVideoSizeChanged(videoWidth, videoHeight);
        }
    }

    /**
     * Back leaves the full screen that an inline player (type 1) opened; the other types let the
     * page handle it.
     */
    public boolean handleBackPressed() {
        if (screenType == 1) {
            // Returns to inline mode, which also resizes this view to the default height.
            setScreenType(0);
            return true;
        }
        return false;
    }

    public boolean isPanelLocked() {
        return controlPanel != null && controlPanel.isLocked();
    }

    public Bitmap getCurrentFrame() {
        // null when no surface exists, as well as whatever the surface returns.
        return videoSurface != null ? videoSurface.captureFrame() : null;
    }

    @Override
    public boolean isLiveStream() {
        return callback != null && callback.isLiveStream();
    }

    @Override
    public ArrayList<VideoInfo> getVideoList() {
        return callback != null ? callback.getVideoList() : null;
    }

    public String getFileTitle() {
        return callback != null ? callback.getFileTitle() : null;
    }

    @Override
    public int getQuality() {
        return callback != null ? callback.getQuality() : 0;
    }

    public void setLooping(boolean looping) {
        if (videoSurface != null) {
            videoSurface.setLooping(looping);
        }
    }

    public boolean isLooping() {
        return videoSurface != null && videoSurface.isSurfaceReady();
    }
}
