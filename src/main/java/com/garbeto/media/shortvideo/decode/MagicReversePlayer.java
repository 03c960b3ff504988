package com.garbeto.media.shortvideo.decode;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaPlayer;
import android.opengl.EGLSurface;
import android.opengl.GLES20;
import android.util.Log;
import android.view.Surface;

import com.garbeto.media.constant.FilterType;
import com.garbeto.media.gl.EglCore;
import com.garbeto.media.gl.FilterRenderer;
import com.garbeto.media.gl.FrameDrawer;
import com.garbeto.media.gl.TextureMatrix;
import com.garbeto.media.gl.SurfaceTextureHolder;
import com.garbeto.media.facade.config.DurationCurve;
import com.garbeto.media.facade.config.SpeedRamp;
import com.garbeto.media.utils.FileUtil;
import com.garbeto.media.utils.Logger;
import com.garbeto.media.utils.MediaUtil;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.LinkedList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.ReentrantLock;

/*
 * 特效倒放播放器
 */

@TargetApi(18)
public class MagicReversePlayer implements AudioDecoder.DecodeListener,
  Player, NormalDecoder.DecoderListener{
    /**
     * Receives the code prepare left in errorCode (1 no track, 2 video codec, 3 audio codec) or 4
     * for a start outside PREPARE; all of these are reported from start, not from prepare.
     */
    private SampleFilter errorListener;

    private OnFinishListener finishListener;

    private ProgressListener progressListener;

    @Override
    public void setErrorListener(SampleFilter errorListener) {
        this.errorListener = errorListener;
    }

    @Override
    public void setFinishListener(OnFinishListener finishListener) {
        this.finishListener = finishListener;
    }

    @Override
    public void setProgressListener(ProgressListener listener) {
        this.progressListener = listener;
    }

    @Override
    public void reset() {

    }

    @Override
    public void seekTo(long time) {

    }

    @Override
    public void setDataSource(String filePath) {
        this.dataSource = filePath;
    }

    @Override
    public void setDurationCurve(DurationCurve durationCurve) {

    }

    @Override
    public DurationCurve getDurationCurve() {
        return null;
    }

    @Override
    public void setSpeedRamp(SpeedRamp speedRamp) {

    }

    @Override
    public SpeedRamp getSpeedRamp() {
        return null;
    }

    /**
     * prepare gives PREPARE, start gives START, the first onLoop gives PLAY, pause and resume
     * toggle PLAY and PAUSE, stop returns to PREPARE, and release returns to INIT.
     */
    private enum PlayerState {
        INIT, PREPARE, START, PLAY, PAUSE
    }

    public interface OnFinishListener {
        void onFinish();
    }

    private Surface surface;
    private FrameDrawer frameDrawer;
    private int viewWidth;
    private int viewHeight;
    private AudioDecoder audioDecoder;
    private NormalDecoder videoDecoder;

    private final Object sleepLock = new Object();
    /**
     * Guards the makeCurrent/makeNothingCurrent spans in onFrameDecoded, setFilter and the play
     * thread; prepare and drainFrames take the context without it.
     */
    private ReentrantLock renderReentrantLock = new ReentrantLock();
    private EGLSurface eglSurface;
    private PlayThread playThread;
    private AudioTrack audioTrack;
    /**
     * Used both as the AudioTrack buffer size and as the chunk size in writeAudio.
     */
    private int minBufferSize;
    private EglCore eglCore;
    private FilterRenderer filterRenderer;
    private Bitmap filterBitmap;
    private SurfaceTextureHolder surfaceHolder;

    private long videoDurationUs;
    private int videoWidth;
    private int videoHeight;
    /**
     * Together with pausedPositionUs this is the pacing reference: wall time and media time at
     * which the clock restarts; set on the first onLoop (media time 0), on pause and on resume.
     */
    private long startNanos;
    private long pausedPositionUs;
    private boolean hasVideo;
    private boolean hasAudio;
    private long audioDurationUs;
    /**
     * Timestamp of the last frame passed to shouldRenderFrame, whether it was drawn or skipped.
     */
    private long lastPositionUs;
    private String bgMusicPath;
    private long bgMusicStartMs;
    private long bgMusicEndMs;
    private boolean hasBgMusic;
    private MediaPlayer bgMusicPlayer;

    private String dataSource;
    private PlayerState state = PlayerState.INIT;
    /**
     * 0 means prepare succeeded; it is only read by start.
     */
    private int errorCode = 0;
    @Override
    public void setSurface(Surface surface) {
        this.surface = surface;
    }

    @Override
    public void setViewSize(int width, int height) {
        this.viewWidth = width;
        this.viewHeight = height;
        if (filterRenderer != null) {
            filterRenderer.setViewSize(viewWidth, viewHeight);
        }
    }

    @Override
    public synchronized void prepare() {
        Logger.i("MagicReversePlayer", "Prepare");
        // Cleared first so a failure from an earlier prepare does not block a later start.
        errorCode = 0;
        MediaExtractor audioExtractor = null;
        int audioTrackIndex = -1;
        try {
            // Audio and video get separate extractors, so each selected track keeps its own read
            // position.
            audioExtractor = MediaUtil.createExtractor(dataSource);
            audioTrackIndex = MediaUtil.getAndSelectAudioTrackIndex(audioExtractor);
            if (audioTrackIndex != -1) {
                hasAudio  = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        MediaExtractor videoExtractor = null;
        int videoTrackIndex = -1;
        try {
            videoExtractor = MediaUtil.createExtractor(dataSource);
            videoTrackIndex = MediaUtil.getAndSelectVideoTrackIndex(videoExtractor);
            if (videoTrackIndex != -1) {
                hasVideo = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // With no usable track the state is left unchanged and start reports error 1.
        if (audioTrackIndex == -1 && videoTrackIndex == -1) {
            Logger.i("MagicReversePlayer", "Prepare fail, no track");
            errorCode = 1;
            return;
        }

        if (hasVideo) {
            MediaFormat videoFormat = videoExtractor.getTrackFormat(videoTrackIndex);
            videoWidth = videoFormat.getInteger(MediaFormat.KEY_WIDTH);
            videoHeight = videoFormat.getInteger(MediaFormat.KEY_HEIGHT);
            if (videoFormat.containsKey("rotation-degrees")) {//适配小视频(拍摄的视频)旋转的情况
                int rotation = videoFormat.getInteger("rotation-degrees");
                if (rotation == 90 || rotation == 270) //如果旋转是横向，则切换宽高
                {
                    // For example a 1920x1080 track tagged with rotation 90 becomes 1080x1920, and
                    // that size is what FilterRenderer and FrameDrawer receive.
                    videoWidth = videoFormat.getInteger(MediaFormat.KEY_HEIGHT);
                    videoHeight = videoFormat.getInteger(MediaFormat.KEY_WIDTH);
                }
            }
            videoDurationUs = videoFormat.getLong(MediaFormat.KEY_DURATION);


            // The context is made current on the calling thread only for setup and released at the
            // end of this block, so the decoder callbacks and the play thread can take it later.
            eglCore = new EglCore();
            eglSurface = eglCore.createWindowSurface(surface);
            eglCore.makeCurrent(eglSurface);
            surfaceHolder = new SurfaceTextureHolder();
            MediaCodec videoCodec = null;
            String mime = MediaUtil.getMimeTypeFor(videoFormat);
            try {
                videoCodec = MediaCodec.createDecoderByType(mime);
            } catch (IOException e) {
                e.printStackTrace();
                Logger.i("MagicReversePlayer", "Prepare fail, can not init video decode MediaCodec");
                errorCode = 2;
                return;
            }
            // The codec decodes into the SurfaceTexture's surface, not the display surface;
            // FrameDrawer turns those images into textures that FilterRenderer then draws to
            // eglSurface.
            videoCodec.configure(videoFormat, surfaceHolder.getSurface(), null, 0);
            filterRenderer = new FilterRenderer();
            filterRenderer.setVideoSize(videoWidth, videoHeight);
            // A zero view size is skipped here; setViewSize forwards a later size once the
            // renderer exists.
            if (viewWidth != 0 && viewHeight != 0) {
                filterRenderer.setViewSize(viewWidth, viewHeight);
            }
            // Applies any filter bitmap chosen by setFilter before prepare.
            filterRenderer.setFilterBitmap(filterBitmap);
            filterRenderer.init();
            frameDrawer = new FrameDrawer();
            frameDrawer.setTexture(surfaceHolder.getSurfaceTexture());
            frameDrawer.setSize(videoWidth, videoHeight);
            eglCore.makeNothingCurrent();

            videoDecoder = new NormalDecoder(videoExtractor, videoCodec, videoDurationUs);
            videoDecoder.setListener(this);
        }

        if (hasAudio) {
            MediaFormat audioFormat = audioExtractor.getTrackFormat(audioTrackIndex);
            // Without a duration key audioDurationUs keeps its previous value (0 on a fresh
            // instance).
            if (audioFormat.containsKey(MediaFormat.KEY_DURATION)) {
                audioDurationUs = audioFormat.getLong(MediaFormat.KEY_DURATION);
            } else {
                Logger.w("MagicReversePlayer", "no audio duration!");
            }
            MediaCodec audioCodec = null;
            String mime = MediaUtil.getMimeTypeFor(audioFormat);
            try {
                audioCodec = MediaCodec.createDecoderByType(mime);
                audioCodec.configure(audioFormat, null, null, 0);
            } catch (Exception e) {
                e.printStackTrace();
                Logger.i("MagicReversePlayer", "Prepare fail, can not init video decode MediaCodec");
                errorCode = 3;
                return;
            }
            int sampleRate = audioFormat.getInteger(MediaFormat.KEY_SAMPLE_RATE);
            int channelCount = audioFormat.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
            // Built from the container's format; onOutputFormatChanged rebuilds the track if the
            // decoder reports other values.
            configureAudioTrack(channelCount, sampleRate);
            audioDecoder = new AudioDecoder(audioExtractor, audioCodec);
            audioDecoder.setListener(this);
        }


        // Music loops. Preparation failures are printed and the music player is dropped, and
        // prepare still reaches PREPARE.
        if (hasBgMusic) {
            Logger.i("MagicReversePlayer", "prepare bg music");
            bgMusicPlayer = new MediaPlayer();
            try {
                bgMusicPlayer.setLooping(true);
                bgMusicPlayer.setDataSource(bgMusicPath);
                bgMusicPlayer.setVolume(bgVolume, bgVolume);
                bgMusicPlayer.prepare();
            } catch (Exception e) {
                e.printStackTrace();
                bgMusicPlayer.release();
                bgMusicPlayer = null;
            }
        }
        // Reached also when background music failed to prepare, but not after an early return
        // above.
        state = PlayerState.PREPARE;
    }

    private void configureAudioTrack(int channelCount, int sampleRate) {
        // the buffer size is computed for at least 44100 Hz
        int bufferSampleRate = 44100;
        // Channel counts other than 1 or 2 keep the mono layout.
        int channelConfig = AudioFormat.CHANNEL_OUT_MONO;
        if (channelCount == 1) {
            channelConfig = AudioFormat.CHANNEL_OUT_MONO;
        } else if (channelCount == 2) {
            channelConfig = AudioFormat.CHANNEL_OUT_STEREO;
        }
        // Rates at or below 44100 size the buffer as for 44100, while the track itself still runs
        // at the real sampleRate.
        if (sampleRate > 44100) {
            bufferSampleRate = sampleRate;
        }
        minBufferSize = AudioTrack.getMinBufferSize(bufferSampleRate, channelConfig,
                AudioFormat.ENCODING_PCM_16BIT);
        if (minBufferSize <= 0) {
            // Fallback of 100 ms of 16-bit PCM, e.g. 44100 Hz stereo gives 44100 * 2 * 2 * 100 /
            // 1000 = 17640 bytes.
            minBufferSize = bufferSampleRate * channelCount * 2 * 100 / 1000;
        }

        audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, sampleRate,
                channelConfig, AudioFormat.ENCODING_PCM_16BIT,
                minBufferSize, AudioTrack.MODE_STREAM);
        // Reapplies the stored volume, so a track rebuilt by onOutputFormatChanged keeps the level
        // set by setAudioVolume.
        audioTrack.setStereoVolume(audioVolume, audioVolume);
    }

    /**
     * Timestamp of the last buffer written; reset to 0 on the first onLoop.
     */
    private long lastAudioPtsUs;
    private byte[] audioBuffer;

    @Override
    public void onBufferDecoded(ByteBuffer byteBuffer, MediaCodec.BufferInfo bufferInfo) {
        // Buffers with a timestamp below the last one written are dropped without being played.
        if (bufferInfo.presentationTimeUs >= lastAudioPtsUs) {
            byteBuffer.position(bufferInfo.offset);
            byteBuffer.limit(bufferInfo.offset + bufferInfo.size);
            // The array is reused and only reallocated when the decoded size changes.
            if (audioBuffer == null || audioBuffer.length != bufferInfo.size) {
                audioBuffer = new byte[bufferInfo.size];
            }
            // Reads exactly bufferInfo.size bytes because position and limit were set to the valid
            // range just above.
            byteBuffer.get(audioBuffer);
            writeAudio(audioBuffer);
            lastAudioPtsUs = bufferInfo.presentationTimeUs;
            if (progressListener != null) {
                // Progress counts down from the audio position, e.g. pts 2,000,000 over a video
                // duration of 8,000,000 gives 1 - 0.25 = 0.75.
                double progress = 1 - (double) lastAudioPtsUs / videoDurationUs;
                progressListener.onProgress(progress);
            }
        }
    }

    /**
     * Writes in chunks no larger than minBufferSize, e.g. 10000 bytes with a 3528-byte buffer go
     * out as 3528, 3528 and 2944.
     */
    private void writeAudio(byte[] audio) {
        int len = audio.length;
        int off = 0;
        do {
            int writeLen;
            if (len > minBufferSize) {
                writeLen = minBufferSize;
            } else {
                writeLen = len;
            }
            // On a stopped or missing track the chunk is not written but the offset still
            // advances, so the rest of the buffer is discarded instead of blocking.
            if (audioTrack != null && audioTrack.getPlayState() != AudioTrack.PLAYSTATE_STOPPED) {
                audioTrack.write(audio, off, writeLen);
            }
            off += writeLen;
            len -= writeLen;
        } while (len > 0);
    }

    @Override
    public void onDecodeFinished(boolean endOfStream) {
        Logger.i("LfMedia", "音频解码结束");
        if (!hasAudio) {
            return;
        }
        if (finishListener != null) {
            finishListener.onFinish();
        }
    }

    @Override
    public void onOutputFormatChanged(MediaFormat format) {
        int channelCount = format.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
        int sampleRate = format.getInteger(MediaFormat.KEY_SAMPLE_RATE);
        if (audioTrack != null) {
            try {
                audioTrack.stop();
                audioTrack.release();
            } catch (Exception e) {
                Logger.w("MagicReversePlayer", "error:" + Log.getStackTraceString(e));
            }
        }

        configureAudioTrack(channelCount, sampleRate);
        if (audioTrack != null) {
            try {
                audioTrack.play();
            } catch (Exception e) {
                Logger.w("MagicReversePlayer", "error:" + Log.getStackTraceString(e));
            }
        }
    }

    /**
     * Reused for every frame to receive the SurfaceTexture transform.
     */
    private final float[] transformMatrix = TextureMatrix.identity();

    @Override
    public void onFrameDecoded(long bufferTs) {
        if (frameDrawer == null) {
            return;
        }
        // The SurfaceTexture image is turned into a texture with the context current under the
        // render lock, and the texture id is what the play thread later draws and frees.
        renderReentrantLock.lock();
        eglCore.makeCurrent(eglSurface);
        surfaceHolder.getTransformMatrix(transformMatrix);
        int texture = frameDrawer.updateFrame(transformMatrix);
        eglCore.makeNothingCurrent();
        renderReentrantLock.unlock();

        Frame frame = new Frame();
        frame.timeUs = bufferTs;
        frame.textureId = texture;
        // Inserting at index 0 reverses the batch, e.g. frames decoded at 0, 33 and 66 ms sit in
        // the list as 66, 33, 0.
        pendingFrames.add(0, frame);
    }

    @Override
    public void onLoop() {
        // Only the first call after start does this: it starts the audio decoder, the track and
        // the music, moves to PLAY, and sets the pacing reference to now with media time 0.
        if (state == PlayerState.START) {
            if (hasAudio) {
                if (audioDecoder != null) {
                    audioDecoder.start();
                }
                if (audioTrack != null) {
                    audioTrack.play();
                }
            }
            if (hasBgMusic && bgMusicPlayer != null) {
                Logger.i("MagicReversePlayer", "start bg music");
                bgMusicPlayer.start();
                // Music is started first and then positioned at bgMusicStartMs.
                bgMusicPlayer.seekTo((int) bgMusicStartMs);
            }
            state = PlayerState.PLAY;
            startNanos = System.nanoTime();
            pausedPositionUs = 0;
            lastAudioPtsUs = 0;
        }
        // put blocks while frameQueue holds 50 frames, so this call waits for the play thread; an
        // interrupt stops the transfer and clear() then drops the frames not yet queued.
        for (Frame frame : pendingFrames) {
            try {
                frameQueue.put(frame);
            } catch (InterruptedException e) {
                e.printStackTrace();
                break;
            }
        }
        pendingFrames.clear();
    }

    @Override
    public void onEnd() {
        Logger.i("LfMedia", "视频解码结束");
        if (!hasAudio && (finishListener != null)) {
            finishListener.onFinish();
        }
    }

    /**
     * A texture produced by FrameDrawer and the decode timestamp it is paced by.
     */
    private static class Frame {
        long timeUs;
        int textureId;
    }

    /**
     * Bounded at 50 so onLoop blocks instead of piling up textures faster than they are drawn.
     */
    private LinkedBlockingQueue<Frame> frameQueue = new LinkedBlockingQueue<>(50);


    /**
     * Batch of frames collected since the last onLoop, newest first.
     */
    private LinkedList<Frame> pendingFrames = new LinkedList<>();

    private class PlayThread extends Thread {
        private volatile boolean running = true;
        /**
         * Used both as the pause flag and as the monitor the thread waits on.
         */
        private final AtomicBoolean pauseFlag = new AtomicBoolean();

        @Override
        public void run() {
            while (running) {
                try {

                    // The flag is checked once per frame, so a frame already taken when
                    // pauseThread is called is still handled; notifyAll in resumeThread ends the
                    // wait, and an interrupt ends the thread.
                    synchronized (pauseFlag) {
                        if (pauseFlag.get()) {
                            try {
                                pauseFlag.wait();
                            } catch (InterruptedException ignore) {
                                return;
                            }
                        }
                    }

                    // Blocks until onLoop supplies frames; the interrupt from quit leaves through
                    // the outer catch.
                    Frame frame = frameQueue.take();
                    long timeUs = frame.timeUs;
                    int texture = frame.textureId;

                    // May sleep until the frame is due; this happens before the render lock is
                    // taken.
                    boolean shouldRender = shouldRenderFrame(timeUs);

                    renderReentrantLock.lock();
                    eglCore.makeCurrent(eglSurface);
                    // A late frame skips the filter pass and the swap, but
                    // frameDrawer.releaseTexture still runs for every frame taken.
                    if (shouldRender) {
                        // 绘制特效
                        filterRenderer.drawFrame(texture);
                        filterRenderer.present();
                        // setPresentationTime expects nanoseconds, hence the factor of 1000.
                        eglCore.setPresentationTime(eglSurface, timeUs * 1000);
                        eglCore.swapBuffers(eglSurface);
                    }
                    frameDrawer.releaseTexture(texture);
                    eglCore.makeNothingCurrent();
                    renderReentrantLock.unlock();
                    if (!hasAudio && (progressListener != null)) {
                        // Video-only progress counts up, e.g. timeUs 3,000,000 over 6,000,000
                        // gives 0.5.
                        double progress = (double) timeUs / videoDurationUs;
                        progressListener.onProgress(progress);
                    }

                } catch (InterruptedException e) {
                    e.printStackTrace();
                    return;
                }
            }
        }

        /**
         * Takes effect at the top of the next loop pass, not during a frame in progress.
         */
        public void pauseThread() {
            synchronized (pauseFlag) {
                pauseFlag.set(true);
            }
        }

        public void resumeThread() {
            synchronized (pauseFlag) {
                pauseFlag.set(false);
                pauseFlag.notifyAll();
            }
        }

        /**
         * The interrupt wakes the thread from take, the pause wait or sleepFor, and running false
         * stops any further pass.
         */
        public void quit() {
            running = false;
            interrupt();
        }
    }

    /**
     * Returns false for a frame more than 1 ms late, sleeps for a frame that is early, and draws
     * anything else.
     */
    private boolean shouldRenderFrame(long bufferTs) throws InterruptedException {
        boolean shouldRender = true;
        lastPositionUs = bufferTs;
        long nowNs = System.nanoTime();
        long el_d = bufferTs - pausedPositionUs;
        long elNs = nowNs - startNanos;
        // el_d is media microseconds since the reference, elNs wall nanoseconds since it; uptimeD
        // ends as the milliseconds the frame is early, e.g. bufferTs 100,000 with 40 ms elapsed
        // gives (100000 - 40000) / 1000 = 60, a 60 ms sleep, and with 150 ms elapsed gives -50, a
        // skip.
        long uptimeD = el_d - elNs / 1000;
        // Integer division truncates toward zero, so lateness under 1 ms gives 0 and the frame is
        // drawn without waiting.
        uptimeD = uptimeD / 1000;

        // A frame exactly at the reference position is drawn whatever the wall time.
        if (el_d == 0) {
            shouldRender = true;
        } else if (uptimeD < 0) {
            shouldRender = false;
        } else if (uptimeD != 0) {
            sleepFor(uptimeD);
        }
        return shouldRender;
    }

    /**
     * Waits on sleepLock rather than sleeping, so the interrupt from quit() ends the wait with
     * InterruptedException and the play thread returns.
     */
    private void sleepFor(long ms) throws InterruptedException {
        synchronized (sleepLock) {
            sleepLock.wait(ms);
        }
    }

    @Override
    public synchronized void start() {
        Logger.i("MagicReversePlayer", "Start");
        // The failure code from prepare is reported here, and start then does nothing.
        if (errorCode != 0) {
            if (errorListener != null) {
                errorListener.onError(errorCode);
            }
            return;
        }
        if (state != PlayerState.PREPARE) {
            if (errorListener != null) {
                errorListener.onError(4);
            }
            return;
        }
        if (hasVideo) {
            if (videoDecoder != null) {
                // Set again because stop clears the listener.
                videoDecoder.setListener(this);
                videoDecoder.start();
            }
            // An earlier play thread is told to quit but not joined.
            if (playThread != null) {
                playThread.quit();
            }
            playThread = new PlayThread();
            playThread.start();
        }
        // Audio and music start later, in the first onLoop that sees START.
        state = PlayerState.START;
    }

    @Override
    public synchronized void pause() {
        Logger.i("MagicReversePlayer", "Pause");
        if (state == PlayerState.PLAY) {
            if (hasAudio) {
                if (audioDecoder != null) {
                    audioDecoder.pause();
                }
                if (audioTrack != null) {
                    audioTrack.pause();
                    // flush drops PCM the track has not yet played.
                    audioTrack.flush();
                }
            }
            if (hasVideo) {
                if (videoDecoder != null) {
                    videoDecoder.pause();
                }
                if (playThread != null) {
                    playThread.pauseThread();
                }
                // The pacing reference moves to the last frame's timestamp, so the time spent
                // paused is not counted as lateness.
                startNanos = System.nanoTime();
                pausedPositionUs = lastPositionUs;
            }
            if (hasBgMusic && bgMusicPlayer != null) {
                bgMusicPlayer.pause();
            }
            state = PlayerState.PAUSE;
        }
    }

    @Override
    public synchronized void resume() {
        Logger.i("MagicReversePlayer", "Resume");
        if (state == PlayerState.PAUSE) {
            if (hasAudio ) {
                if (audioDecoder != null) {
                    audioDecoder.resume();
                }
                if (audioTrack != null) {
                    audioTrack.play();
                }
            }
            if (hasVideo) {
                // Reset again at resume so pacing continues from the last frame handled before the
                // pause.
                startNanos = System.nanoTime();
                pausedPositionUs = lastPositionUs;
                if (videoDecoder != null) {
                    videoDecoder.resume();
                }
                if (playThread != null) {
                    playThread.resumeThread();
                }
            }
            if (hasBgMusic && bgMusicPlayer != null) {
                bgMusicPlayer.start();
            }
            state = PlayerState.PLAY;
        }
    }

    /**
     * The video decoder's listener is cleared before it stops, so no further onFrameDecoded or
     * onLoop calls arrive. The play thread is joined before drainFrames, so no other thread holds
     * the EGL context while textures are deleted. State returns to PREPARE.
     */
    @Override
    public synchronized void stop() {
        Logger.i("MagicReversePlayer", "Stop");
        if (state == PlayerState.PLAY || state == PlayerState.PAUSE || state == PlayerState.START) {
            if (hasAudio) {
                if(audioDecoder != null) {
                    audioDecoder.stop();
                }
                if (audioTrack != null) {
                    // stop is only called on a track that initialized, since AudioTrack.stop
                    // throws on an uninitialized track.
                    if (audioTrack.getState() == AudioTrack.STATE_INITIALIZED) {
                        audioTrack.stop();
                    }
                }
            }
            if (hasVideo) {
                if(videoDecoder != null) {
                    videoDecoder.setListener(null);
                    videoDecoder.stop();
                }
                Logger.i("MagicReversePlayer", "Decode Stop");
                stopPlayThread();
                Logger.i("MagicReversePlayer", "Render Stop");
                drainFrames();
                Logger.i("MagicReversePlayer", "Frame Clear");
            }
            if (hasBgMusic && bgMusicPlayer != null) {
                bgMusicPlayer.stop();
            }
            state = PlayerState.PREPARE;
        }
    }

    private void stopPlayThread() {
        if (playThread != null) {
            playThread.quit();
            try {
                // An interrupted join is printed and stop carries on.
                playThread.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Frames still queued own textures from FrameDrawer; they are deleted here with the context
     * current, after the play thread has ended.
     */
    private void drainFrames() {
        if (frameQueue.size() > 0) {
            eglCore.makeCurrent(eglSurface);
            Frame f;
            for (f = frameQueue.poll(); f != null; f = frameQueue.poll()) {
                deleteTexture(f.textureId);
            }
            eglCore.makeNothingCurrent();
        }
    }

    @Override
    public synchronized void release() {
        // stop brings a running player back to PREPARE; a player still in INIT skips all cleanup
        // below.
        stop();
        Logger.i("MagicReversePlayer", "Release");
        if (state == PlayerState.PREPARE) {
            if (hasAudio) {
                if (audioTrack != null) {
                    audioTrack.release();
                }
            }
            if (hasVideo) {
                if (eglSurface != null) {
                    // The EGL core is released only when a window surface was created, and after
                    // that surface is destroyed.
                    eglCore.destroySurface(eglSurface);
                    eglCore.release();
                }
                if (surfaceHolder != null) {
                    surfaceHolder.getSurface().release();
                }
                if (frameDrawer != null) {
                    frameDrawer.release();
                }
            }
            if (hasBgMusic && bgMusicPlayer != null) {
                bgMusicPlayer.release();
            }
            state = PlayerState.INIT;
        }
    }

    /**
     * Needs the EGL context current on the calling thread, as drainFrames arranges.
     */
    private void deleteTexture(int textureId) {
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        int[] textures = new int[] {textureId};
        GLES20.glDeleteTextures(1, textures, 0);
    }

    @Override
    public void setFilter(Context context, FilterType filterType) {
        if (filterType != FilterType.NONE) {
            filterBitmap = FileUtil.getImageFromAssetsFile(context, filterType.getPath());
        } else {
            filterBitmap = null;
        }
        if (filterRenderer == null) {
            return;
        }
        renderReentrantLock.lock();
        eglCore.makeCurrent(eglSurface);
        filterRenderer.setFilterBitmap(filterBitmap);
        eglCore.makeNothingCurrent();
        renderReentrantLock.unlock();
    }

    @Override
    public void setBgMusic(String path, long startTime, long endTime) {
        Logger.i("MagicReversePlayer", "setBgMusic bg music");
        if (path != null) {
            hasBgMusic = true;
            bgMusicPath = path;
            bgMusicStartMs = startTime;
            bgMusicEndMs = endTime;
        } else {
            hasBgMusic = false;
            bgMusicPath = null;
            if (bgMusicPlayer != null) {
                bgMusicPlayer.release();
                bgMusicPlayer = null;
            }
        }
    }

    /**
     * Stored so every AudioTrack that configureAudioTrack builds later gets the same level.
     */
    private float audioVolume = 1f;
    @Override
    public void setAudioVolume(float volume) {
        audioVolume = volume;
        if (audioTrack != null) {
            audioTrack.setStereoVolume(volume, volume);
        }
    }

    /**
     * Stored so the music player created in prepare gets this level.
     */
    private float bgVolume = 1f;
    @Override
    public void setBgMusicVolume(float volume) {
        bgVolume = volume;
        if (bgMusicPlayer != null) {
            bgMusicPlayer.setVolume(volume, volume);
        }
    }
}
