/*
 * Wraps a Player built by PlayerFactory together with a surface view from SurfaceController,
 * turning surface lifecycle callbacks and caller commands into player calls and relaying player
 * events to one PlayerListener. initPlayer must run first, since it builds the surface and the
 * main-thread Handler and selects the player type. The player is built in openVideo only once a
 * path, a listener and a live surface all exist, so setVideoPath and onSurfaceCreated each try it
 * and whichever comes last succeeds. Most queries and commands act only when PreparedCallback has
 * set prepared and isReady accepts the listener's state; otherwise they return 0 or false, or do
 * nothing. release tears the player and surfaces down and nulls the fields.
 */
package com.uc.vadda.mediaplayer.surface;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.uc.vadda.common.Analytics;
import com.uc.vadda.util.log.Logger;
import com.uc.vadda.mediaplayer.network.StackTraces;
import com.uc.vadda.mediaplayer.output.Player;
import com.uc.vadda.mediaplayer.output.PlayerFactory;

import java.util.HashMap;
import java.util.Map;

public class VideoSurfacePlayer implements PlaybackListener {

    private String TAG = "VMatePlayer_" + VideoSurfacePlayer.class.getSimpleName();
    private Context context;
    private String videoPath;
    private Uri videoUri;
    private long lastPosition;

    private VideoSurface surface;
    private SurfaceController surfaceManager;

    private Player mediaPlayer = null;
    private PlayerFactory playerFactory;

    private PlayerListener listener;
    private PreparedCallback preparedCallback;
    /**
     * Set to true only by PreparedCallback.onPrepared, and cleared when openVideo builds a new
     * player and in release; nearly every getter and command checks it together with isReady.
     */
    private boolean prepared;
    private boolean looping;
    private int videoWidth;
    private int videoHeight;
    private int bufferPercent;
    /**
     * Duration cache in ms; -1 means not known yet, and getDuration refills it from the player.
     */
    private int cachedDuration;
    /**
     * Seek target recorded by seekTo while the player is not ready; it seeds each new
     * PreparedCallback and is applied in onPrepared.
     */
    private int seekWhenPrepared;
    /**
     * When non-null and the player type allows it, openVideo passes these with the Uri instead of
     * the plain path.
     */
    private Map<String, String> headers;
    private Player.VideoSizeChangedListener videoSizeListener;

    public VideoSurfacePlayer(Context context) {
        this.context = context;
    }

    /**
     * Must precede other use, because setDisplay and onSurfaceChanged post to mainHandler, which
     * is created only here. The surface is created before the factory picks the player type, but
     * surface.init runs after it.
     */
    public void initPlayer(boolean sysPlayer, int playerType) {
        createSurface(playerType);
        mainHandler = new Handler(Looper.getMainLooper());
        videoWidth = 0;
        videoHeight = 0;
        playerFactory = PlayerFactory.getInstance();
        playerFactory.selectPlayerType(sysPlayer, context);
        if (surface != null) {
            surface.init();
        }
    }

    private void createSurface(int playerType) {
        surfaceManager = new SurfaceController(context);
        surfaceManager.setPlaybackListener(this);
        surface = surfaceManager.createSurfaceView(playerType);

    }

    public View getSurfaceView() {
        if (surface != null) {
            return surface.getSurfaceView();
        }
        return null;
    }

    public void setListener(PlayerListener listener) {
        this.listener = listener;
    }

    public void setBackgroundColor(int color) {
        View view = getSurfaceView();
        if (view != null) {
            view.setBackgroundColor(color);
        }
    }

    public void setSurfaceLayoutParams(ViewGroup.LayoutParams lp) {
        View view = getSurfaceView();
        if (view != null) {
            view.setLayoutParams(lp);
        }
    }

    /**
     * 0 for the system player, 2 for Apollo, as PlayerFactory last chose.
     */
    public int getCoreType() {
        return playerFactory.getPlayerType();
    }

    @Override
    public int getMode() {
        // Returns -1 once release has cleared the factory.
        return playerFactory != null ? playerFactory.getPlayerType() : -1;
    }

    @Override
    public int getVideoWidth() {
        try {
            // Answers 0 until preparation and a ready listener state, and also when the player
            // throws.
            if (mediaPlayer != null && prepared && isReady()) {
                return mediaPlayer.getVideoWidth();
            }
        } catch (Exception e) {
            if (Logger.debugEnabled) e.printStackTrace();
        }
        return 0;
    }

    @Override
    public int getVideoHeight() {
        try {
            if (mediaPlayer != null && prepared && isReady()) {
                return mediaPlayer.getVideoHeight();
            }
        } catch (Exception e) {
            if (Logger.debugEnabled) e.printStackTrace();
        }
        return 0;
    }

    public float getVideoRatio() {
        try {
            if (mediaPlayer != null && prepared && isReady()) {
                int height = mediaPlayer.getVideoHeight();
                if (height > 0) {
                    // Example: 1920 by 1080 gives about 1.778; a height of 0 leaves the result at
                    // 0f instead of dividing by zero.
                    return (float) mediaPlayer.getVideoWidth() / height;
                }
            }
        } catch (Exception e) {
            if (Logger.debugEnabled) e.printStackTrace();
        }
        return 0f;
    }

    private boolean fitXY = false;

    /**
     * The flag is passed straight to the surface manager's setFitXY. When there is no surface
     * manager, it is only stored.
     */
    public void setFitXY(boolean fitXY) {
        this.fitXY = fitXY;
        if (surfaceManager != null) {
            surfaceManager.setFitXY(this.fitXY);
        }
    }

    public void requestSurfaceFocus() {
        View view = getSurfaceView();
        if (view != null) {
            view.requestFocus();
        }
    }

    /**
     * Used for the type 1 relayouts in onSurfaceChanged, the size callback and onPrepared; no
     * shown code changes it from 1.
     */
    private int layoutMode = 1;

    public void setVideoLayoutWithRatio(int mode, float userRatio) {
        Logger.logObject(TAG, "setVideoLayout mode = " + mode + " userRatio = " + userRatio);
        // Calls made before preparation are dropped, not queued; the type 1 paths call this again
        // once size or preparation arrives.
        if (prepared && isReady() && surfaceManager != null) {
            surfaceManager.updateLayout(mode, userRatio, getVideoWidth(), getVideoHeight(), getVideoRatio());
        }
    }

    public void setVideoLayoutMode(int mode) {
        Logger.logObject(TAG, "setVideoLayout mode = " + mode);
        if (prepared && isReady() && surfaceManager != null) {
            surfaceManager.applyScaleMode(mode);
        }
    }

    /**
     * Bound to the main looper, so surface attachment and onSurfaceReady run on the UI thread.
     */
    private Handler mainHandler;

    public void setVideoPath(String path) {
        // The string is kept because openVideo requires it, and both the plain data source and
        // captureFrame read it.
        videoPath = path;
        setVideoUri(Uri.parse(path));
    }

    public void setVideoUri(Uri uri) {
        videoUri = uri;
        Logger.logError(TAG, "setVideoURI mSeekWhenPrepared = " + seekWhenPrepared);
        // Does nothing until the surface exists; onSurfaceCreated calls openVideo again.
        openVideo();
        View surfaceView = getSurfaceView();
        if (surfaceView != null) {
            surfaceView.requestLayout();
            surfaceView.invalidate();
        }

        Logger.logWarning(TAG, "statistics setVideoURI time = " + System.currentTimeMillis());
    }

    private void openVideo() {
        Logger.logError(TAG, "openVideo");
        // Every one of these must be present. videoPath is set only by setVideoPath, so a Uri
        // given to setVideoUri alone does not open a player.
        if (videoPath == null || videoUri == null || listener == null || surface == null || surface.getSurface() == null) {
            return;
        }
        Logger.logError(TAG, "openVideo mIsPrepared = " + prepared);
        try {
            // An existing player, such as one kept after onSurfaceDestroyed, is only reattached to
            // the surface and not rebuilt.
            if (mediaPlayer != null) {
                setDisplay();
            } else {
                // Resets state so values from an earlier player are not reported before the new
                // one prepares.
                prepared = false;
                cachedDuration = -1;
                bufferPercent = 0;
                mediaPlayer = PlayerFactory.getInstance().createPlayer(context);
                resetPlayer();
                // The callback captures any seek requested before this point, so onPrepared can
                // apply it.
                preparedCallback = new PreparedCallback(seekWhenPrepared);
                // All listeners are installed before setDataSource and prepareAsync, so no event
                // from preparation is missed.
                mediaPlayer.setOnPreparedListener(preparedCallback);
                mediaPlayer.setOnVideoSizeChangedListener(sizeChangeListener);
                mediaPlayer.setOnCompletionListener(completionListener);
                mediaPlayer.setOnErrorListener(errorListener);
                mediaPlayer.setOnBufferingUpdateListener(bufferUpdateListener);
                mediaPlayer.setOnInfoListener(infoListener);
                mediaPlayer.setOnSeekCompleteListener(seekCompleteListener);
                mediaPlayer.setAudioStream(AudioManager.STREAM_MUSIC);
                mediaPlayer.setStatisticHelper(statisticListener);
                mediaPlayer.setExternalValueListener(optionListener);
                int mode = playerFactory.getPlayerType();
                // Headers go with the Uri only for type 2, or for type 0 on API 14 and up;
                // otherwise the raw path string is used and the headers are ignored.
                if (headers != null && (mode == 2 || (mode == 0 && Build.VERSION.SDK_INT >= 14))) {
                    mediaPlayer.setDataSource(context, videoUri, headers);
                } else {
                    mediaPlayer.setDataSource(videoPath);
                }
                setDisplay();
                mediaPlayer.setScreenOnWhilePlaying(true);
                // Preparation is asynchronous; PreparedCallback.onPrepared sets prepared when it
                // finishes.
                mediaPlayer.prepareAsync();
                mediaPlayer.setLooping(looping);
            }
        } catch (Throwable ex) {
            // A failure anywhere above, including in player creation, is sent to analytics and
            // reported to the listener as error 1, 0; mediaPlayer may still be null at this point.
            if (Logger.debugEnabled) ex.printStackTrace();
            Analytics.getInstance().logEvent("player_crash", "class", VideoSurfacePlayer.class.getSimpleName(), "function", "openVideo", "crash", StackTraces.stackTraceToString(ex));
            if (listener != null) {
                listener.onErrorOccurred(mediaPlayer, 1, 0);
            }
        }
    }

    @Override
    public void onSurfaceChanged() {
        // Without a listener or a factory, which is the case before initPlayer or after release,
        // the change is ignored.
        if (listener == null || playerFactory == null) {
            return;
        }
        Logger.logObject(TAG, "surfaceChanged");
        int mode = playerFactory.getPlayerType();
        if (mediaPlayer != null && surface != null && mode != 1) {
            // Only type 0 on API 14 and up reattaches the display on a surface change, and only
            // after preparation.
            if (mode == 0 && Build.VERSION.SDK_INT >= 14 && prepared) {
                setDisplay();
            }
        }
        // The readiness check runs inside the posted task, so it sees the state at the moment the
        // main thread handles it.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (listener != null && mediaPlayer != null && prepared && isReady()) {
                    listener.onSurfaceReady();
                }
            }
        });
        // Type 1 recomputes the layout from the current video size instead.
        if (mode == 1 && mediaPlayer != null) {
            setVideoLayoutWithRatio(layoutMode, 0f);
        }
    }

    @Override
    public void onSurfaceCreated() {
        Logger.logError(TAG, "surfaceCreated mSeekWhenPrepared1 = " + seekWhenPrepared);
        openVideo();
    }

    @Override
    public void onSurfaceDestroyed() {
        Logger.logError(TAG, "surfaceDestroyed mSeekWhenPrepared1 = " + seekWhenPrepared);
        // Only stops playback, and the player object and prepared flag survive, so the next
        // surface creation takes the reattach path in openVideo.
        stopPlayer();
    }

    private void setDisplay() {
        Logger.logObject(TAG, "setDisplay");
        if (mediaPlayer != null && surfaceManager != null) {
            // Attaching happens on the main thread; the fields are checked again inside because
            // release may null them before the task runs.
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (mediaPlayer != null && surfaceManager != null) {
                        try {
                            surfaceManager.attachSurface(mediaPlayer);
                        } catch (Exception e) {
                            if (Logger.debugEnabled) e.printStackTrace();
                        }
                    }
                }
            });
        }
    }

    // Hands the requested position to the player, then stores it.
    public void setStartPosition(long posInMills) {
        // Before preparation the player is not told; only the stored value remains.
        if (mediaPlayer != null && prepared && isReady()) {
            mediaPlayer.setStartPosition(posInMills);
        }
        lastPosition = posInMills;
    }

    /**
     * As with setMuted, a call made before the player is ready is dropped and not replayed later.
     */
    public void setBufferSize(int size) {
        if (mediaPlayer != null && prepared && isReady()) {
            mediaPlayer.setBufferSize(size);
        }
    }

    public void setMuted(boolean muted) {
        if (mediaPlayer != null && prepared && isReady()) {
            mediaPlayer.setMuted(muted);
        }
    }

    /**
     * Pauses, stops, resets and releases the player before releasing the surfaces. It then nulls
     * the fields, so later calls fall into their null checks and already posted tasks skip their
     * work.
     */
    public void release() {
        stop();
        stopPlayer();
        resetPlayer();
        destroyPlayer();
        if (surfaceManager != null) {
            surfaceManager.release();
        }
        if (surface != null) {
            surface.release();
        }
        surface = null;
        surfaceManager = null;
        mediaPlayer = null;
        listener = null;
        prepared = false;
        playerFactory = null;
    }
    /**
     * Returns true only when the player accepted start; false when not ready or when it threw.
     */
    public boolean start() {
        Logger.logWarning(TAG, "start");
        if (mediaPlayer != null && prepared && isReady()) {
            try {
                mediaPlayer.start();
                return true;
            } catch (Exception e) {
                if (Logger.debugEnabled) e.printStackTrace();
            }
        }
        return false;
    }

    public void pause() {
        Logger.logWarning(TAG, "pause");
        // Pausing is skipped when the player reports that it is not playing.
        if (mediaPlayer != null && prepared && isReady() && isPlaying()) {
            try {
                mediaPlayer.pause();
                Logger.logWarning(TAG, "pause real");
            } catch (Exception e) {
                if (Logger.debugEnabled) e.printStackTrace();
            }
        }
    }

    /**
     * This only pauses. The player's own stop is issued by stopPlayer.
     */
    public void stop() {
        Logger.logWarning(TAG, "stop");
        if (mediaPlayer != null && prepared && isReady() && isPlaying()) {
            try {
                mediaPlayer.pause();
            } catch (Exception e) {
                if (Logger.debugEnabled) e.printStackTrace();
            }
        }
    }

    /**
     * Unlike stop, this ignores the prepared and ready checks.
     */
    public void stopPlayer() {
        if (mediaPlayer != null) {
            try {
                mediaPlayer.stop();
            } catch (Exception e) {
                if (Logger.debugEnabled) e.printStackTrace();
            }
        }
    }

    public void resetPlayer() {
        if (mediaPlayer != null) {
            try {
                mediaPlayer.reset();
            } catch (Exception e) {
                if (Logger.debugEnabled) e.printStackTrace();
            }
        }
    }

    public void destroyPlayer() {
        if (mediaPlayer != null) {
            try {
                mediaPlayer.release();
            } catch (Exception e) {
                if (Logger.debugEnabled) e.printStackTrace();
            }
        }
    }

    /**
     * Positive durations are cached. Example: the first call gets 60000 from the player and later
     * calls return the cache. A result of 0 is returned but fetched again next time. Any call made
     * while not ready, and any failure, set the cache back to -1.
     */
    public int getDuration() {
        if (mediaPlayer != null && prepared && isReady()) {
            if (cachedDuration > 0) {
                return cachedDuration;
            }
            try {
                cachedDuration = mediaPlayer.getDuration();
                return cachedDuration;
            } catch (Exception e) {
                if (Logger.debugEnabled) {
                    e.printStackTrace();
                }
            }
        }
        cachedDuration = -1;
        return cachedDuration;
    }

    public int getCurrentPosition() {
        if (mediaPlayer != null && prepared && isReady()) {
            try {
                return mediaPlayer.getCurrentPosition();
            } catch (Exception e) {
                if (Logger.debugEnabled) {
                    e.printStackTrace();
                }
            }
        }
        return 0;
    }

    /**
     * While ready, the listener is told first, with the current playing state and the caller's
     * playing flag, and then the player seeks. Otherwise the target is kept in seekWhenPrepared
     * and in the live PreparedCallback, so onPrepared applies it.
     */
    public void seekTo(int msec, boolean playing) {
        Logger.logWarning(TAG, "seekTo Buffer msec = " + msec);
        if (mediaPlayer != null && prepared && isReady()) {
            if (listener != null) {
                listener.onSeekRequested(msec, isPlaying(), playing);
            }
            try {
                mediaPlayer.seekTo(msec);
            } catch (Exception e) {
                if (Logger.debugEnabled) {
                    e.printStackTrace();
                }
            }
        } else {
            seekWhenPrepared = msec;
            if (preparedCallback != null) {
                preparedCallback.setPendingPosition(msec);
            }
        }
    }

    public boolean isPlaying() {
        if (mediaPlayer != null && prepared && isReady()) {
            try {
                return mediaPlayer.isPlaying();
            } catch (Exception e) {
                if (Logger.debugEnabled) {
                    e.printStackTrace();
                }
            }
        }
        return false;
    }

    /**
     * The value comes from bufferUpdateListener and reads as 0 until ready.
     */
    public int getBufferPercent() {
        if (mediaPlayer != null && prepared && isReady()) {
            return bufferPercent;
        }
        return 0;
    }

    // Listener states 0, 1 and 6 count as not ready.
    public boolean isReady() {
        // With no listener the wrapper is never ready, which blocks every gated call; release
        // clears the listener.
        if (listener != null && mediaPlayer != null) {
            int state = listener.getCurrState();
            return !(state == 0 ||
                    state == 1 ||
                    state == 6);
        }
        return false;
    }

    @TargetApi(Build.VERSION_CODES.GINGERBREAD_MR1)
    public Bitmap captureFrame() {
        // Only types 2 and 0 can capture a frame; any other type, or a call made before ready,
        // returns null.
        if (mediaPlayer == null || playerFactory == null) {
            return null;
        }
        int mode = playerFactory.getPlayerType();
        Bitmap snapShot = null;
        if (mode == 2 && prepared && isReady()) {
            try {
                snapShot = mediaPlayer.getCurrentFrame();
            } catch (Exception e1) {
                if (Logger.debugEnabled) {
                    e1.printStackTrace();
                }
            }
        } else if (mode == 0 && Build.VERSION.SDK_INT >= 10 && prepared && isReady()) {
            MediaMetadataRetriever mmr = null;
            try {
                mmr = new MediaMetadataRetriever();
                mmr.setDataSource(videoPath);
                // getFrameAtTime takes microseconds, so a position of 2500 ms becomes 2500000.
                snapShot = mmr.getFrameAtTime(getCurrentPosition() * 1000L);
            } catch (Exception ex) {
                if (Logger.debugEnabled) {
                    ex.printStackTrace();
                }
            } finally {
                // The retriever is released even when reading the frame fails.
                try {
                    if (mmr != null) {
                        mmr.release();
                    }
                } catch (Exception ex) {
                    if (Logger.debugEnabled) {
                        ex.printStackTrace();
                    }
                }
            }
        }
        return snapShot;
    }

    public void setLooping(boolean looping) {
        // Read only when openVideo creates a player, so a change here does not reach a player that
        // already exists.
        this.looping = looping;
    }

    public boolean isSurfaceReady() {
        return surface != null && surface.hasSurface();
    }

    private Player.VideoSizeChangedListener sizeChangeListener = new Player.VideoSizeChangedListener() {
        @Override
        public void onVideoSizeChanged(Player mp, int width, int height) {
            Logger.logObject(TAG, "onVideoSizeChanged width = " + width + " height = " + height);
            // These read through the guarded getters rather than the callback arguments, so before
            // preparation both become 0 and setFixedSize is skipped.
            videoWidth = getVideoWidth();
            videoHeight = getVideoHeight();
            // The outer listener receives the raw callback size, not the guarded values.
            if (videoSizeListener != null) {
                videoSizeListener.onVideoSizeChanged(mp, width, height);
            }
            // Type 1 recomputes the layout instead of fixing the surface size.
            if (playerFactory != null && mediaPlayer != null && playerFactory.getPlayerType() == 1) {
                setVideoLayoutWithRatio(layoutMode, 0f);
            } else if (videoWidth != 0 && videoHeight != 0 && surface != null) {
                surface.setFixedSize(videoWidth, videoHeight);
            }
        }
    };
    private Player.CompletionListener completionListener = new Player.CompletionListener() {
        @Override
        public void onCompletion(Player mp) {
            if (listener != null) {
                listener.onCompletion(mp);
            }
        }
    };
    private Player.ErrorListener errorListener = new Player.ErrorListener() {
        @Override
        public boolean onError(Player mp, int what, int extra) {
            Logger.logError(TAG, "Error: " + what + "," + extra);
            if (mediaPlayer != null && extra != mediaPlayer.getErrorIoCode()) {

            }
            // The listener's answer becomes the player's return value; with no listener the error
            // counts as unhandled.
            return listener != null && listener.onErrorOccurred(mediaPlayer, what, extra);
        }
    };
    private Player.BufferingUpdateListener bufferUpdateListener = new Player.BufferingUpdateListener() {
        @Override
        public void onBufferingUpdate(Player mp, int percent) {
            // Stored even before preparation, but getBufferPercent reveals it only once ready.
            bufferPercent = percent;
            if (listener != null) {
                listener.onBufferingUpdate(percent);
            }
        }
    };

    private Player.InfoListener infoListener = new Player.InfoListener() {
        @Override
        public boolean onInfo(Player mp, int what, int extra) {
            if (mediaPlayer != null) {
                // The buffering start and end codes are asked of the player, while 602 and 3 are
                // compared as literals.
                if (what == mediaPlayer.getBufferingStartCode()) {
                    Logger.logWarning(TAG, "BufferingStart currPos = " + getCurrentPosition());
                    if (listener != null) {
                        listener.onBufferingStart();
                    }
                } else if (what == mediaPlayer.getBufferingEndCode()) {
                    Logger.logWarning(TAG, "BufferingEnd");
                    if (listener != null) {
                        listener.onBufferingEnd();
                    }
                } else if (what == 602) {
                    Logger.logWarning(TAG, "onInfo T3");
                    if (listener != null) {
                        listener.onLongBuffering();
                    }
                } else if (what == 3) {
                    Logger.logWarning(TAG, "onInfo rendering start");
                    if (listener != null) {
                        listener.onRenderingStart();
                    }
                }
            }
            // Returns false whichever code arrived.
            return false;
        }
    };

    private Player.SeekCompleteListener seekCompleteListener = new Player.SeekCompleteListener() {
        @Override
        public void onSeekComplete(Player player) {
            if (listener != null) {
                // Passes the current field, not the callback argument.
                listener.onSeekComplete(mediaPlayer);
            }
        }
    };

    private Player.StatisticListener statisticListener = new Player.StatisticListener() {
        @Override
        public boolean upload(HashMap<String, String> map) {
            // Without a listener the statistics are reported as not uploaded.
            if (listener != null) {
                return listener.uploadStatistics(map);
            }
            return false;
        }
    };

    private Player.ExternalValueListener optionListener = new Player.ExternalValueListener() {
        @Override
        public int getIntValue(int key, String option) {
            // With no listener the player gets 0, 0f or null for an option.
            if (listener != null) {
                return listener.getIntOption(key, option);
            }
            return 0;
        }

        @Override
        public float getFloatValue(int key, String option) {
            if (listener != null) {
                return listener.getFloatOption(key, option);
            }
            return 0;
        }

        @Override
        public String getStringValue(int key, String option) {
            if (listener != null) {
                return listener.getStringOption(key, option);
            }
            return null;
        }
    };



    /**
     * Runs when preparation finishes. It marks the wrapper prepared, tells the listener, fixes the
     * surface size, applies any pending seek, and starts playback when the listener reports state
     * 3.
     */
    private final class PreparedCallback implements Player.PreparedListener {

        private int pendingPosition;

        public PreparedCallback(int seekWhenPrepared) {
            this.pendingPosition = seekWhenPrepared;
        }

        @Override
        public void onPrepared(Player mp) {
            Logger.logWarning(TAG, "onPrepared");
            // Set first so the seekTo and start calls below pass the prepared check; they still
            // need isReady.
            prepared = true;
            if (listener != null) {
                listener.onPrepared(mediaPlayer);
            }
            videoWidth = mp.getVideoWidth();
            videoHeight = mp.getVideoHeight();
            // With a known size, the seek and the automatic start happen only if the surface
            // already has exactly that size; otherwise seekWhenPrepared stays set.
            if (videoWidth != 0 && videoHeight != 0 && surface != null) {
                surface.setFixedSize(videoWidth, videoHeight);
                if (surface.getSurfaceWidth() == videoWidth && surface.getSurfaceHeight() == videoHeight) {
                    if (seekWhenPrepared != 0) {
                        Logger.logError(TAG, "onPrepared mSeekWhenPrepared1 = " + seekWhenPrepared);
                        seekTo(seekWhenPrepared, true);
                        seekWhenPrepared = 0;
                    }
                    if (listener != null && listener.getCurrState() == 3) {
                        start();
                    }
                }
            } else {
                if (seekWhenPrepared != 0) {
                    Logger.logError(TAG, "onPrepared mSeekWhenPrepared2 = " + seekWhenPrepared);
                    seekTo(seekWhenPrepared, true);
                    seekWhenPrepared = 0;
                }
                if (listener != null && listener.getCurrState() == 3) {
                    start();
                }
            }
            Logger.logError(TAG, "onPrepared position = " + pendingPosition);
            // pendingPosition holds the constructor value or the latest seekTo target given before
            // preparation. A target of 5000 set that way is therefore sought here even when the
            // block above already sought it.
            if (pendingPosition > 0) {
                Logger.logError(TAG, "seekTo position = " + pendingPosition);
                seekTo(pendingPosition, true);
                pendingPosition = 0;
            }
            // Type 1 gets its layout computed now that size queries pass the prepared check.
            if (playerFactory != null && mediaPlayer != null && playerFactory.getPlayerType() == 1) {
                setVideoLayoutWithRatio(layoutMode, 0f);
            }
        }

        /**
         * Called by seekTo while not ready, so the latest target replaces any earlier one.
         */
        public void setPendingPosition(int msec) {
            this.pendingPosition = msec;
        }
    }
}
