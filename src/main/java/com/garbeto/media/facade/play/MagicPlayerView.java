/*
 * Plays a video with optional reverse, slow-motion, repeat, filter and background-music settings
 * into a SurfaceView (below API 18) or a TextureView. Every setting is cached in a field and
 * replayed by initPlayer, which throws away the current Player and builds a VideoPlayer or
 * MagicReversePlayer from scratch. Surface callbacks capture the Surface and the first size, then
 * post a RenderTask that calls initPlayer on the main thread. Seeks run on a HandlerThread that
 * pauses and seeks the player. surfaceLock keeps the seek thread, surface callbacks and player
 * rebuilds from touching the player or surface at the same time.
 */
package com.garbeto.media.facade.play;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.TextureView;
import android.view.View;
import android.widget.LinearLayout;

import com.garbeto.media.constant.FilterType;
import com.garbeto.media.facade.config.DurationCurve;
import com.garbeto.media.facade.config.SpeedRamp;
import com.garbeto.media.shortvideo.decode.MagicReversePlayer;
import com.garbeto.media.shortvideo.decode.Player;
import com.garbeto.media.shortvideo.decode.SampleFilter;
import com.garbeto.media.shortvideo.decode.VideoPlayer;
import com.garbeto.media.shortvideo.probe.DurationProbe;
import com.garbeto.media.utils.Logger;
import com.garbeto.media.utils.MediaUtil;

import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class MagicPlayerView extends LinearLayout {

    private Context context;
    private View playerView;
    private String dataSource;
    private int videoWidth;
    private int videoHeight;
    private int displayWidth;
    private int displayHeight;
    /**
     * maxWidth and maxHeight are the first surface size seen and are never updated afterwards; the
     * layout methods fit the video into this area.
     */
    private int maxWidth;
    private int maxHeight;
    private Surface surface;
    // 0: crop to fill, 1: letterbox, 2: chosen by video orientation
    private int displayType = 2;
    // 1: initial, 2: preparing, 3: playing, 4: paused, 5: stopped
    private int playState = 1;
    private Player player;
    private long duration;
    private boolean reversed = false;
    private boolean looping = true;
    private String musicPath;
    private long clipStart;
    private long clipEnd;
    private DurationCurve slowEffect;
    private SpeedRamp repeatEffect;
    private SampleFilter errorListener;
    private FilterType filterType = FilterType.NONE;
    private SizeChangedListener sizeChangedListener;
    private Handler mainHandler;
    private PlayListener playListener;
    private HandlerThread seekThread;
    private Handler seekHandler;
    /**
     * Last position sent to the seek thread; -100 lets the first seekTo(0) pass the 5-unit
     * threshold.
     */
    private long lastSeekPosition = -100;
    private int rotation;
    private float volume = 1.0f;
    private float musicVolume = 1.0f;
    /**
     * Must be reentrant: RenderTask holds it while calling initPlayer, which locks it again on the
     * same thread.
     */
    private Lock surfaceLock = new ReentrantLock();

    RenderTask renderTask;

    private Handler.Callback seekCallback = new Handler.Callback() {

        // Runs on the seek thread; the lock stops initPlayer from swapping the player, or a
        // destroy callback from clearing the surface, in the middle of a seek.
        @Override
        public boolean handleMessage(Message msg) {
            try {
                long time = (long) msg.obj;
                surfaceLock.lock();
                try {
                    if (player != null) {
                        player.pause();
                        // The requested time is multiplied by 1000 before reaching the player, so
                        // seekTo(2) asks the player for 2000.
                        player.seekTo(time * 1000);
                        // A seek always leaves playback paused, even if it was playing.
                        playState = 4;
                    }
                } finally {
                    surfaceLock.unlock();
                }
            } catch (IllegalStateException ignored) {
            }
            return false;
        }
    };

    private MagicReversePlayer.OnFinishListener playerListener = new MagicReversePlayer.OnFinishListener() {
        // Reverse playback ends by rebuilding or stopping the player; forward playback only reacts
        // when looping is off.
        @Override
        public void onFinish() {
            if (reversed) {
                handleLoop();
            } else {
                handleEnd();
            }
        }

        private void handleLoop() {
            if (looping) {
                // Looping in reverse builds a fresh MagicReversePlayer on the UI thread, starting
                // the reversed clip again; it is skipped if the surface is gone by then.
                post(new Runnable() {
                    @Override
                    public void run() {
                        if (surface != null) {
                            initPlayer(reversed);
                        }
                    }
                });
            } else {
                // Without looping, reverse play ends stopped (state 5), while forward play below
                // ends paused (state 4) and can still be resumed.
                player.stop();
                playState = 5;
                if (playListener != null) {
                    playListener.onComplete();
                }
            }
        }

        private void handleEnd() {
            if (!looping) {
                player.pause();
                playState = 4;
                if (playListener != null) {
                    playListener.onComplete();
                }
            }
        }
    };

    private Player.ProgressListener progressListener = new Player.ProgressListener() {
        @Override
        public void onProgress(double progress) {
            if (playListener != null) {
                playListener.onProgress(progress);
            }
        }
    };

    public MagicPlayerView(Context context) {
        this(context, null);
    }

    public MagicPlayerView(Context context, AttributeSet attributeSet) {
        this(context, attributeSet, 0);
    }

    public MagicPlayerView(Context context, AttributeSet attributeSet, int defStyle) {
        super(context, attributeSet, defStyle);
        // Created on the constructing thread, normally the UI thread; RenderTask is posted to it.
        mainHandler = new Handler();
        this.context = context;
        initView();
    }

    private void initView() {
        // Below Jelly Bean MR2 a SurfaceView is used, otherwise a TextureView; both callbacks lead
        // to the same surface capture and RenderTask.
        if (MediaUtil.isVerLessThan(Build.VERSION_CODES.JELLY_BEAN_MR2)) {
            playerView = new SurfaceView(context);
        } else {
            playerView = new TextureView(context);
        }
        LinearLayout.LayoutParams layoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        playerView.setLayoutParams(layoutParams);
        if (MediaUtil.isVerLessThan(Build.VERSION_CODES.JELLY_BEAN_MR2)) {
            ((SurfaceView)playerView).getHolder().addCallback(surfaceCallback);
        } else {
            ((TextureView)playerView).setSurfaceTextureListener(textureListener);
        }
        addView(playerView);
        // Started in the constructor, so the first attach finds a thread already running and does
        // not start a second one.
        startSeekThread();
    }

    private void startSeekThread() {
        seekThread = new HandlerThread("MagicSeekThread");
        seekThread.start();
        seekHandler = new Handler(seekThread.getLooper(), seekCallback);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Started again after a detach quit it.
        if (seekThread == null) {
            startSeekThread();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // seekHandler still points at the quit looper until the next attach, so seekTo calls made
        // while detached are lost.
        if (seekThread != null) {
            seekThread.quit();
            seekThread = null;
        }
    }

    public void setDataSource(String dataSource) {
        this.dataSource = dataSource;
        DurationProbe durationReader = new DurationProbe(dataSource, false);
        videoWidth = durationReader.getWidth();
        videoHeight = durationReader.getHeight();
        duration = durationReader.getDuration();
        rotation = durationReader.getRotation();
        // Width and height are swapped for rotated streams so every later layout and listener call
        // sees the displayed orientation.
        if(rotation == 90 || rotation == 270) {
            videoWidth = durationReader.getHeight();
            videoHeight = durationReader.getWidth();
        }
        // If no surface exists yet, RenderTask builds the player once one arrives.
        if (surface != null) {
            initPlayer(reversed);
        }
        if(sizeChangedListener != null) {
            sizeChangedListener.onVideoSizeChanged(videoWidth, videoHeight);
        }
    }

    public void setSizeChangedListener(SizeChangedListener listener) {
        this.sizeChangedListener = listener;
        // A listener added after setDataSource is told the current size at once; videoWidth 0
        // means no source has been read yet.
        if(this.sizeChangedListener != null && videoWidth != 0) {
            listener.onVideoSizeChanged(videoWidth, videoHeight);
        }
    }

    public int getVideoWidth() {
        return videoWidth;
    }

    public int getVideoHeight() {
        return videoHeight;
    }

    public void setOnPlayListener(PlayListener listener) {
        this.playListener = listener;
    }

    public void setLooping(boolean looping) {
        this.looping = looping;
    }

    /**
     * Volumes are kept so initPlayer can apply them to each new player.
     */
    public void setVolume(float volume) {
        this.volume = volume;
        if(player != null) {
            player.setAudioVolume(volume);
        }
    }

    public void setMusicVolume(float volume) {
        musicVolume = volume;
        if(player != null) {
            player.setBgMusicVolume(volume);
        }
    }

    public int getDisplayWidth() {
        return displayWidth;
    }

    public int getDisplayHeight() {
        return displayHeight;
    }

    public int getMaxWidth() {
        return maxWidth;
    }

    public int getMaxHeight() {
        return maxHeight;
    }

    /**
     * Takes effect on the next initPlayer, because layout is applied only there.
     */
    public void setDisplayType(int type) {
        this.displayType = type;
    }

    public long getDuration() {
        return duration;
    }

    public void setFilterType(FilterType type) {
        // The same filter type is ignored, so the player is not asked to rebuild an unchanged
        // filter.
        if (filterType != type) {
            filterType = type;
            if (player != null) {
                player.setFilter(context, filterType);
            }
        }
    }

    public void setMusicClip(String musicPath, long start, long end) {
        this.musicPath = musicPath;
        this.clipStart = start;
        this.clipEnd = end;
        if (player != null) {
            player.setBgMusic(musicPath, start, end);
        }
    }

    public void setOnErrorListener(SampleFilter listener) {
        this.errorListener = listener;
        if (player != null) {
            player.setErrorListener(errorListener);
        }
    }

    public void seekTo(long us) {
        // Example: after a seek to 100, a request for 103 is dropped and 105 is sent; only the
        // newest queued request survives.
        if (Math.abs(us - lastSeekPosition) >= 5) {
            seekHandler.removeCallbacksAndMessages(null);
            Message message = seekHandler.obtainMessage();
            message.obj = us;
            seekHandler.sendMessage(message);
            // Recorded when the request is queued, not when the seek finishes.
            lastSeekPosition = us;
        }
    }

    public boolean isPaused() {
        return playState == 4;
    }

    public boolean isPlaying() {
        return playState == 3;
    }

    public boolean isStopped() {
        return playState == 5;
    }

    /**
     * Builds a new player, which is started at once, in the current direction with all cached
     * settings.
     */
    public void refresh() {
        if (surface != null) {
            initPlayer(reversed);
        }
    }

    public void pause() {
        if (player != null) {
            player.pause();
        }
        // The state changes even with no player, so isPaused can be true before playback exists.
        playState = 4;
    }

    public void play() {
        if (player != null) {
            player.resume();
        }
        playState = 3;
    }

    public void stop() {
        if (player != null) {
            player.stop();
        }
        playState = 5;
    }

    public void release() {
        // The edit screens call this from onDestroy.
        if (player != null) {
            player.release();
        }
    }

    public void clearEffects() {
        // initPlayer(false) is given the direction directly, so the forward player is built before
        // the flag is cleared.
        if (reversed) {
            if (surface != null && dataSource != null) {
                initPlayer(false);
            }
            reversed = false;
        }
        repeatEffect = null;
        slowEffect = null;
        if (player != null) {
            player.reset();
        }
    }

    public void playReverse() {
        // Effects are cleared before initPlayer, so the new reverse player is not given slow or
        // repeat settings.
        repeatEffect = null;
        slowEffect = null;
        if (surface != null && dataSource != null) {
            initPlayer(true);
        }
        // Set even without a surface, so the later RenderTask builds a reverse player.
        reversed = true;
    }

    public void setSlowEffect(DurationCurve slowEffect) {
        // Slow and repeat effects apply only to forward play, so reverse play is turned off first.
        if (reversed) {
            if (surface != null && dataSource != null) {
                initPlayer(false);
            }
            reversed = false;
        }
        // Slow and repeat exclude each other: setting one clears the other.
        repeatEffect = null;
        this.slowEffect = slowEffect;
        if (player != null) {
            player.setDurationCurve(slowEffect);
        }
    }

    public DurationCurve getSlowEffect() {
        // Read from the player, not the cached field, so it returns null while no player exists
        // even if an effect is waiting.
        return player != null ? player.getDurationCurve() : null;
    }

    public void setRepeatEffect(SpeedRamp repeatEffect) {
        if (reversed) {
            if (surface != null && dataSource != null) {
                initPlayer(false);
            }
            reversed = false;
        }
        this.repeatEffect = repeatEffect;
        this.slowEffect = null;
        if (player != null) {
            player.setSpeedRamp(repeatEffect);
        }
    }

    public SpeedRamp getRepeatEffect() {
        return player != null ? player.getSpeedRamp() : null;
    }

    public boolean isReversed() {
        return reversed;
    }

    public boolean hasEffect() {
        // Because getSlowEffect and getRepeatEffect ask the player, this reports only reverse play
        // until a player has been built.
        return reversed || getSlowEffect() != null || getRepeatEffect() != null;
    }

    /**
     * Called on the main thread by RenderTask, posted loops and setters; every call fully replaces
     * the player and then starts it.
     */
    private void initPlayer(boolean reverse) {
        surfaceLock.lock();
        try {
            Log.i("MagicPlayerView", "initPlayer with reverse:" + reverse);
            // Layout runs first so displayWidth and displayHeight are ready for setViewSize.
            applyDisplayType();
            if (player != null) {
                player.release();
            }
            if (!reverse) {
                player = new VideoPlayer();
            } else {
                player = new MagicReversePlayer();
            }
            player.setDataSource(dataSource);
            player.setSurface(surface);
            player.setViewSize(displayWidth, displayHeight);
            player.setFilter(context, filterType);
            player.setAudioVolume(volume);
            player.setBgMusicVolume(musicVolume);
            player.setErrorListener(errorListener);
            player.setFinishListener(playerListener);
            player.setProgressListener(progressListener);
            if (musicPath != null) {
                player.setBgMusic(musicPath, clipStart, clipEnd);
            }
            // Effects are applied after prepare, and playState stays 2 until start returns, then
            // moves to 3.
            player.prepare();
            Log.i("MagicPlayerView", "player has prepared!");
            if (slowEffect != null) {
                player.setDurationCurve(slowEffect);
            }
            if (repeatEffect != null) {
                player.setSpeedRamp(repeatEffect);
            }
            playState = 2;
            player.start();
            Log.i("MagicPlayerView", "player is playing!");
            playState = 3;
            if (playListener != null) {
                playListener.onStart();
            }
        } finally {
            surfaceLock.unlock();
        }
    }

    private void applyDisplayType() {
        // Unknown values behave like 2, the orientation-based choice.
        switch (displayType) {
            case 0: {
                layoutCropToFill();
                break;
            }
            case 1: {
                layoutLetterbox();
                break;
            }
            case 2: {
                layoutAuto();
                break;
            }
            default:
                layoutAuto();
                break;
        }
    }

    // Scales the video to cover the whole area, overflow is centered with negative margins
    private void layoutCropToFill() {
        // Example: area 1080x1920, video 1920x1080 gives ratios 0.5625 and 1.78, so the view is
        // 3413x1920 with a left margin of -(3413-1080)/2 = -1166.
        int topMargin = 0;
        int leftMargin = 0;
        LayoutParams params = (LayoutParams) playerView.getLayoutParams();
        float baseRatio = (float) maxWidth / videoWidth;
        float targetRatio = (float) maxHeight / videoHeight;
        if (baseRatio == targetRatio) {
            params.width = maxWidth;
            params.height = maxHeight;
        } else if (baseRatio > targetRatio) {
            int height = (int) (baseRatio * videoHeight);
            params.width = maxWidth;
            params.height = height;
            topMargin = -(height - maxHeight) / 2;
        } else {
            int width = (int) (targetRatio * videoWidth);
            params.width = width;
            params.height = maxHeight;
            leftMargin = -(width - maxWidth) / 2;
        }
        params.leftMargin = leftMargin;
        params.topMargin = topMargin;
        displayWidth = params.width;
        displayHeight = params.height;
        playerView.setLayoutParams(params);
    }

    // Scales the video to fit inside the area, centered
    private void layoutLetterbox() {
        // Example: area 1080x1920, video 1920x1080 gives a 1080x607 view with a top margin of
        // (1920-607)/2 = 656.
        int topMargin = 0;
        int leftMargin = 0;
        LayoutParams params = (LayoutParams) playerView.getLayoutParams();
        float baseRatio = (float) maxWidth / videoWidth;
        float targetRatio = (float) maxHeight / videoHeight;
        if (baseRatio == targetRatio) {
            params.width = maxWidth;
            params.height = maxHeight;
        } else if (baseRatio > targetRatio) {
            params.width = (int) (targetRatio * videoWidth);
            params.height = maxHeight;
            leftMargin = (maxWidth - params.width) / 2;
        } else {
            int newHeight = (int) (baseRatio * videoHeight);
            params.width = maxWidth;
            params.height = newHeight;
            topMargin = (maxHeight - newHeight) / 2;
        }
        params.leftMargin = leftMargin;
        params.topMargin = topMargin;
        displayWidth = params.width;
        displayHeight = params.height;
        playerView.setLayoutParams(params);
    }

    private void layoutAuto() {
        // Portrait video (height greater than width, after rotation) is cropped to fill; landscape
        // or square video is letterboxed.
        if (videoHeight > videoWidth) {
            layoutCropToFill();
        } else {
            layoutLetterbox();
        }
    }

    private SurfaceHolder.Callback surfaceCallback = new SurfaceHolder.Callback() {
        @Override
        public void surfaceCreated(SurfaceHolder surfaceHolder) {
            Log.i("MagicPlayerView", "surfaceCreated holder:" + surfaceHolder);
            surfaceLock.lock();
            try {
                surface = surfaceHolder.getSurface();
            } finally {
                surfaceLock.unlock();
            }
        }

        @Override
        public void surfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height) {
            Log.i("MagicPlayerView", "surfaceChanged holder:" + surfaceHolder + ", width:" + width + ", height:" + height);
            // Cancelling a pending RenderTask collapses quick successive size changes into a
            // single player rebuild.
            if (renderTask != null) mainHandler.removeCallbacks(renderTask);
            surfaceLock.lock();
            if (surface == null) {
                surface = surfaceHolder.getSurface();
            }
            // Only the first size is kept, so later size changes do not change the layout area.
            if (maxWidth == 0) {
                maxWidth = width;
            }
            if (maxHeight == 0) {
                maxHeight = height;
            }
            surfaceLock.unlock();
            renderTask = new RenderTask();
            mainHandler.post(renderTask);
        }

        @Override
        public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
            Log.i("MagicPlayerView", "surfaceDestroyed holder:" + surfaceHolder);
            surfaceLock.lock();
            try {
                // Playback stops and the surface is cleared under the lock, so a seek or rebuild
                // never uses a destroyed surface.
                stop();
                surface = null;
            } finally {
                surfaceLock.unlock();
            }
        }
    };

    private TextureView.SurfaceTextureListener textureListener = new TextureView.SurfaceTextureListener() {

        @Override
        public void onSurfaceTextureAvailable(SurfaceTexture surfaceTexture, int width, int height) {
            Log.i("MagicPlayerView", "onSurfaceTextureAvailable surfaceTexture:" + surfaceTexture +
                    ", width:" + width + ", height:" + height);
            updateSurface(surfaceTexture, width, height, true);
        }

        @Override
        public void onSurfaceTextureSizeChanged(SurfaceTexture surfaceTexture, int width, int height) {
            Log.i("MagicPlayerView", "onSurfaceTextureSizeChanged surfaceTexture:" + surfaceTexture +
                    ", width:" + width + ", height:" + height);
            updateSurface(surfaceTexture, width, height, false);
        }

        @Override
        public boolean onSurfaceTextureDestroyed(SurfaceTexture surfaceTexture) {
            Log.i("MagicPlayerView", "onSurfaceTextureDestroyed surfaceTexture:" + surfaceTexture);
            surfaceLock.lock();
            try {
                stop();
                surface = null;
            } finally {
                surfaceLock.unlock();
            }
            // Returning true lets the TextureView release the SurfaceTexture itself.
            return true;
        }

        @Override
        public void onSurfaceTextureUpdated(SurfaceTexture surfaceTexture) {
        }
    };

    private void updateSurface(SurfaceTexture surfaceTexture, int width, int height, boolean newSurface) {
        if (renderTask != null) mainHandler.removeCallbacks(renderTask);
        surfaceLock.lock();
        // A size change keeps the existing Surface; a new SurfaceTexture, or a missing Surface,
        // gets a new wrapper.
        if (newSurface || surface == null) {
            surface = new Surface(surfaceTexture);
        }
        if (maxWidth == 0) {
            maxWidth = width;
        }
        if (maxHeight == 0) {
            maxHeight = height;
        }
        surfaceLock.unlock();
        renderTask = new RenderTask();
        mainHandler.post(renderTask);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right,
                            int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        Logger.debug("MagicPlayerView", "onLayout " + left + "," + top + "," + right + "," + bottom);
        if (sizeChangedListener != null) {
            // Reported on every layout pass, whether or not the size changed.
            sizeChangedListener.onLayoutSizeChanged(right - left, bottom - top);
        }
    }

    /**
     * onStart fires after each player build, including loop rebuilds; onComplete fires only when
     * playback ends without looping.
     */
    public interface PlayListener {
        void onStart();
        void onProgress(double progress);
        void onComplete();
    }

    public interface SizeChangedListener {
        void onVideoSizeChanged(int width, int height);
        void onLayoutSizeChanged(int width, int height);
    }

    /**
     * Skips the rebuild while no data source is set; setDataSource then builds the player itself.
     */
    private class RenderTask implements Runnable {

        @Override
        public void run() {
            surfaceLock.lock();
            try {
                if (dataSource != null && surface != null) {
                    initPlayer(reversed);
                }
            } finally {
                surfaceLock.unlock();
            }
            // Clearing the reference marks that no rebuild is pending.
            renderTask = null;
        }
    }
}
