/*
 * Plays a media file by decoding its video track with MediaCodec into a SurfaceTexture, drawing
 * each frame through an OES pass and a filter pass onto an EGL window surface, and decoding its
 * audio track into an AudioTrack, with an optional looping MediaPlayer for background music.
 * prepare() builds the extractors, codecs and GL objects. The lifecycle methods move through INIT,
 * PREPARE, PLAY and PAUSE and return early when called in the wrong state. Decoder callbacks drive
 * playback: video frames are paced against a clock anchored by startNanos and ptsBaseUs, after
 * optional remapping of their pts, while audio writes advance lastPositionUs and report progress.
 * When the audio track ends, or the video track when there is no audio, every track rewinds to
 * zero and the finish listener fires.
 */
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
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;
import android.view.Surface;

import com.garbeto.media.constant.FilterType;
import com.garbeto.media.capability.Capability;
import com.garbeto.media.facade.config.DurationCurve;
import com.garbeto.media.facade.config.SpeedRamp;
import com.garbeto.media.gl.EglCore;
import com.garbeto.media.gl.FilterRenderer;
import com.garbeto.media.gl.TextureMatrix;
import com.garbeto.media.gl.OesRenderer;
import com.garbeto.media.gl.SurfaceTextureHolder;
import com.garbeto.media.shortvideo.probe.DurationProbe;
import com.garbeto.media.utils.Config;
import com.garbeto.media.utils.FileUtil;
import com.garbeto.media.utils.Logger;
import com.garbeto.media.utils.MediaUtil;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.ReentrantLock;

@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
public class VideoPlayer implements Player {

    private static final String LOG_TAG = "MagicPlayer";

    private Surface surface;
    private MagicVideoNormalDecoder videoDecoder;
    private AudioDecoder audioDecoder;
    private MediaPlayer bgMusicPlayer;
    /**
     * Created in configureAudioTrack and rebuilt whenever the audio decoder reports a new output
     * format.
     */
    private AudioTrack audioTrack;
    private String bgMusicPath;
    private boolean hasBgMusic;
    private long bgMusicStartMs;
    private long bgMusicEndMs;
    private int viewWidth;
    private int viewHeight;
    /**
     * Serves as the AudioTrack buffer size and as the largest chunk that writeAudio passes to a
     * single write call.
     */
    private int minBufferSize;
    private SampleFilter errorListener;
    private DurationCurve durationCurve;
    private SpeedRamp speedRamp;
    /**
     * Monitor for the frame-pacing wait in sleepFor; wakeWaiters notifies it so a seek or stop
     * does not wait out a whole frame delay.
     */
    private final Object sleepLock = new Object();
    private EglCore eglCore;
    private EGLSurface eglSurface;
    private SurfaceTextureHolder surfaceTextureHolder;
    private OesRenderer oesRenderer;
    private FilterRenderer filterRenderer;
    /**
     * Serialises GL work between the video output callback and setFilter, since both make the
     * shared EGL context current on eglSurface.
     */
    private ReentrantLock renderLock = new ReentrantLock();
    /**
     * Set by seekTo and cleared by the video callback on the next decoded frame or at decode end;
     * the same object is the monitor that seekTo waits on.
     */
    private final AtomicBoolean seekPending = new AtomicBoolean(false);
    private ProgressListener progressListener;
    private MagicReversePlayer.OnFinishListener finishListener;
    private State state = State.INIT;
    private long audioDurationUs;
    private long videoDurationUs;
    /**
     * The same array is passed to updateTexImage and then to oesRenderer.draw for each frame.
     */
    private final float[] transformMatrix = TextureMatrix.identity();
    private boolean hasVideo;
    private boolean hasAudio;
    private String dataSource;
    /**
     * 0 means prepare succeeded; 1 means no track, 2 means the video codec could not be created, 3
     * means the audio codec failed. start() reports the value instead of playing.
     */
    private int errorCode = 0;
    /**
     * Both volumes are stored so they also apply to an AudioTrack or MediaPlayer created after
     * they are set.
     */
    private float audioVolume = 1.0f;
    private float bgVolume = 1.0f;

    /*
    * Mapped presentation time of the last handled frame.
    * Used as the base presentation time when playback resumes.
    */
    private long lastFrameUs;
    /**
     * The pts that corresponds to startNanos: a frame is due (pts - ptsBaseUs) microseconds after
     * startNanos.
     */
    private long ptsBaseUs;
    private long startNanos;
    /**
     * Reused across audio callbacks and reallocated only when the decoded buffer size changes.
     */
    private byte[] audioBuffer;
    /**
     * Kept so that a filter chosen before prepare() can be handed to the FilterRenderer that
     * prepare creates.
     */
    private Bitmap filterBitmap;
    /**
     * Audio pts of the last buffer written; decoded buffers with a smaller pts are skipped.
     */
    private long lastPositionUs;

    /**
     * INIT before prepare and after release; PREPARE after prepare or stop; PLAY and PAUSE while
     * playing.
     */
    private enum State {
        INIT, PREPARE, PLAY, PAUSE
    }

    @Override
    public void setErrorListener(SampleFilter errorListener) {
        this.errorListener = errorListener;
    }

    @Override
    public void setDataSource(String path) {
        this.dataSource = path;
    }

    @Override
    public void setSurface(Surface surface) {
        this.surface = surface;
    }

    @Override
    public void setViewSize(int width, int height) {
        this.viewWidth = width;
        this.viewHeight = height;
        // Before prepare no renderer exists yet, and prepare applies the stored size itself.
        if (filterRenderer != null) {
            filterRenderer.setViewSize(viewWidth, viewHeight);
        }
    }

    @Override
    public void seekTo(long us) {
        if (hasVideo && videoDecoder != null) {
            // The seek runs asynchronously; this thread then waits up to 500 ms for the first
            // frame decoded after it.
            videoDecoder.seekAsync(us);
            // The flag is set and waited on under the monitor the video callback uses, so once the
            // flag is set the callback's notifyAll cannot happen before the wait begins.
            synchronized (seekPending) {
                seekPending.set(true);
                try {
                    seekPending.wait(500);
                } catch (InterruptedException ignored) {
                }
            }
            // The clock is re-anchored only after the wait, so frame pacing counts from the moment
            // the seek landed.
            startNanos = System.nanoTime();
            ptsBaseUs = us;
        }
        if (hasAudio && audioDecoder != null) {
            try {
                // An audio seek failure is only logged, and lastPositionUs then keeps its old
                // value.
                audioDecoder.seek(us);
                lastPositionUs = us;
            } catch (Throwable e) {
                Logger.warn(LOG_TAG, Log.getStackTraceString(e));
            }
        }
        if (hasBgMusic && bgMusicPlayer != null) {
            // MediaPlayer seeks in milliseconds: 2,500,000 us becomes 2500 ms.
            bgMusicPlayer.seekTo((int) (us / 1000));
        }
    }

    @Override
    public void setFinishListener(MagicReversePlayer.OnFinishListener finishListener) {
        this.finishListener = finishListener;
    }

    @Override
    public void setProgressListener(ProgressListener l) {
        progressListener = l;
    }

    @Override
    public synchronized void prepare() {
        // Failures here do not throw: each early return leaves errorCode set and state unchanged,
        // and start() reports it.
        Logger.info(LOG_TAG, "Prepare");
        errorCode = 0;
        int audioTrackIndex = -1;
        MediaExtractor audioExtractor = null;
        try {
            // Audio and video use separate extractors, so each has its own selected track and read
            // position for its own decoder.
            audioExtractor = MediaUtil.createExtractor(dataSource);
            audioTrackIndex = MediaUtil.getAndSelectAudioTrackIndex(audioExtractor);
            if (audioTrackIndex != -1) {
                hasAudio = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        int videoTrackIndex = -1;
        MediaExtractor videoExtractor = null;
        try {
            videoExtractor = MediaUtil.createExtractor(dataSource);
            videoTrackIndex = MediaUtil.getAndSelectVideoTrackIndex(videoExtractor);
            if (videoTrackIndex != -1) {
                hasVideo = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // A file missing only one kind of track still plays; only when both lookups fail does
        // prepare stop with code 1.
        if (audioTrackIndex == -1 && videoTrackIndex == -1) {
            Logger.info(LOG_TAG, "Prepare fail, no track");
            errorCode = 1;
            return;
        }
        if (hasVideo) {
            MediaFormat videoFormat = videoExtractor.getTrackFormat(videoTrackIndex);
            int videoWidth = videoFormat.getInteger(MediaFormat.KEY_WIDTH);
            int videoHeight = videoFormat.getInteger(MediaFormat.KEY_HEIGHT);
            if (videoFormat.containsKey("rotation-degrees")) {
                int rotationDegree = videoFormat.getInteger("rotation-degrees");
                // For 90 or 270 degrees the width and height swap so the renderers get the
                // displayed shape, e.g. 1920x1080 becomes 1080x1920.
                if (rotationDegree == 90 || rotationDegree == 270) {
                    //Portrait
                    videoWidth = videoFormat.getInteger(MediaFormat.KEY_HEIGHT);
                    videoHeight = videoFormat.getInteger(MediaFormat.KEY_WIDTH);
                }
            }
            if (videoFormat.containsKey(MediaFormat.KEY_DURATION)) {
                videoDurationUs = videoFormat
                        .getLong(MediaFormat.KEY_DURATION);
            } else {
                // If the probe also fails, videoDurationUs keeps its previous value, which starts
                // at 0; with 0, progress is not reported.
                try {
                    videoDurationUs = new DurationProbe(dataSource, false).getDurationUs();
                } catch (Exception e) {
                    Logger.warn(LOG_TAG, "error:" + Log.getStackTraceString(e));
                }
            }
            // The EGL context is made current on this thread only while the GL objects are built,
            // and released at the end so onBufferDecoded can make it current for each frame.
            eglCore = new EglCore();
            Log.i(LOG_TAG, "mSurface is null:" + (surface == null));
            eglSurface = eglCore.createWindowSurface(surface);
            eglCore.makeCurrent(eglSurface);
            surfaceTextureHolder = new SurfaceTextureHolder();
            String mimeType = MediaUtil.getMimeTypeFor(videoFormat);
            MediaCodec videoCodec;
            try {
                videoCodec = MediaCodec.createDecoderByType(mimeType);
            } catch (IOException e) {
                e.printStackTrace();
                Logger.info(LOG_TAG, "Prepare fail, can not init video decode MediaCodec");
                errorCode = 2;
                return;
            }
            // The codec renders into the SurfaceTexture, not the window; frames reach the screen
            // only through the OES and filter passes drawn in onBufferDecoded.
            videoCodec.configure(videoFormat, surfaceTextureHolder.getSurface(), null, 0);
            oesRenderer = new OesRenderer();
            oesRenderer.setTextureId(surfaceTextureHolder.getTextureId());
            oesRenderer.setSize(videoWidth, videoHeight);
            oesRenderer.init();
            filterRenderer = new FilterRenderer();
            filterRenderer.setSize(videoWidth, videoHeight);
            // Applied only when setViewSize was called before prepare with a non-zero width and
            // height.
            if (viewWidth != 0 && viewHeight != 0) {
                filterRenderer.setViewSize(viewWidth, viewHeight);
            }
            // Chains the passes: the filter takes the OES renderer's output texture as its input.
            filterRenderer.setInputTexture(oesRenderer.getTextureId());
            filterRenderer.setFilterBitmap(filterBitmap);
            filterRenderer.init();
            eglCore.makeNothingCurrent();
            videoDecoder = new MagicVideoNormalDecoder(videoExtractor, videoCodec);
            videoDecoder.setListener(outputListener);
        }
        if (hasAudio) {
            MediaFormat audioFormat = audioExtractor.getTrackFormat(audioTrackIndex);
            if (audioFormat.containsKey(MediaFormat.KEY_DURATION)) {
                audioDurationUs = audioFormat
                        .getLong(MediaFormat.KEY_DURATION);
            } else {
                Logger.warn(LOG_TAG, "no audio duration!");
            }
            // is-adts is forced to 1 only when the capability check passes, the format lacks the
            // key, and the config entry "audio-mixed" is "1".
            if (Capability.supportsAdtsMix() && !audioFormat.containsKey("is-adts")
                    && !TextUtils.isEmpty(Config.getInstance().get("audio-mixed"))
                    && "1".equals(Config.getInstance().get("audio-mixed"))) {
                audioFormat.setInteger("is-adts", 1);
            }
            String mimeType = MediaUtil.getMimeTypeFor(audioFormat);
            MediaCodec audioCodec;
            try {
                audioCodec = MediaCodec.createDecoderByType(mimeType);
                audioCodec.configure(audioFormat, null, null, 0);
            } catch (Exception e) {
                e.printStackTrace();
                Logger.info(LOG_TAG, "Prepare fail, can not init video decode MediaCodec");
                errorCode = 3;
                return;
            }
            // The AudioTrack uses the container's rate and channel count here;
            // onOutputFormatChanged rebuilds it if the decoder reports different ones.
            int sampleRate = audioFormat.getInteger(MediaFormat.KEY_SAMPLE_RATE);
            configureAudioTrack(audioFormat.getInteger(MediaFormat.KEY_CHANNEL_COUNT), sampleRate);
            audioDecoder = new AudioDecoder(audioExtractor, audioCodec);
            audioDecoder.setListener(decodeListener);
        }
        if (hasBgMusic) {
            Logger.info(LOG_TAG, "prepare bg music");
            bgMusicPlayer = new MediaPlayer();
            try {
                // The background track loops, so it does not end before the main file; errors
                // below are printed and prepare continues.
                bgMusicPlayer.setLooping(true);
                bgMusicPlayer.setDataSource(bgMusicPath);
                bgMusicPlayer.setVolume(bgVolume, bgVolume);
                bgMusicPlayer.prepare();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Reached only when no early return happened, so start() runs only after a complete
        // prepare.
        state = State.PREPARE;
    }

    /**
     * Does nothing unless the state is PREPARE. It reports errorCode, or 4 for the wrong state,
     * through errorListener.
     */
    @Override
    public synchronized void start() {
        Logger.info(LOG_TAG, "Start");
        if (errorCode != 0) {
            if (errorListener != null) {
                errorListener.onError(errorCode);
            }
            return;
        }
        if (state != State.PREPARE) {
            if (errorListener != null) {
                errorListener.onError(4);
            }
            return;
        }
        if (hasAudio) {
            if (audioDecoder != null) {
                // The audio decoder starts before the AudioTrack plays, and both run only when
                // audio was found.
                audioDecoder.start();
            }
            if (audioTrack != null) {
                try {
                    audioTrack.play();
                } catch (Exception e) {
                    Log.e(LOG_TAG, "error:" + Log.getStackTraceString(e));
                }
            }
        }
        if (hasVideo && videoDecoder != null) {
            // Reattached on every start because stop() detaches the listener.
            videoDecoder.setListener(outputListener);
            videoDecoder.start();
        }
        if (hasBgMusic && bgMusicPlayer != null) {
            Logger.info(LOG_TAG, "start bg music");
            bgMusicPlayer.start();
            // Starts the music and then jumps to the chosen start offset in milliseconds.
            bgMusicPlayer.seekTo((int) bgMusicStartMs);
        }
        state = State.PLAY;
        // Playback clock starts at pts 0, so a frame with pts 0 counts as due right away.
        startNanos = System.nanoTime();
        ptsBaseUs = 0L;
        if (speedRamp != null) {
            speedRamp.reset();
        }
        // Reset so the first audio buffers after start are not skipped as older than a previous
        // position.
        lastPositionUs = 0;
    }

    @Override
    public synchronized void pause() {
        Logger.info(LOG_TAG, "Pause");
        if (state != State.PLAY) {
            return;
        }
        if (hasAudio) {
            if (audioDecoder != null) {
                audioDecoder.pause();
            }
            if (audioTrack != null) {
                // flush discards samples still queued in the AudioTrack, so resume does not replay
                // audio from before the pause.
                audioTrack.pause();
                audioTrack.flush();
            }
        }
        if (hasVideo && videoDecoder != null) {
            videoDecoder.pause();
        }
        if (hasBgMusic && bgMusicPlayer != null) {
            bgMusicPlayer.pause();
        }
        state = State.PAUSE;
    }

    @Override
    public synchronized void resume() {
        Logger.info(LOG_TAG, "Resume");
        if (state != State.PAUSE) {
            return;
        }
        if (hasAudio) {
            if (audioDecoder != null) {
                audioDecoder.resume();
            }
            if (audioTrack != null) {
                audioTrack.play();
            }
        }
        if (hasVideo) {
            // The clock restarts at the last mapped frame pts, so paused time is not counted:
            // paused at 4,000,000 for 10 s, the next frame at 4,033,000 is due 33 ms later instead
            // of being seen as about 10 s late and dropped.
            startNanos = System.nanoTime();
            ptsBaseUs = lastFrameUs;
            if (videoDecoder != null) {
                videoDecoder.resume();
            }
        }
        if (hasBgMusic && bgMusicPlayer != null) {
            bgMusicPlayer.start();
        }
        state = State.PLAY;
    }

    @Override
    public synchronized void stop() {
        Logger.info(LOG_TAG, "Stop");
        if (state == State.PLAY || state == State.PAUSE) {
            if (hasAudio) {
                if (audioDecoder != null) {
                    audioDecoder.stop();
                }
                if (audioTrack != null && audioTrack.getState() == AudioTrack.STATE_INITIALIZED) {
                    audioTrack.stop();
                }
            }
            if (hasVideo) {
                // Wakes a callback sleeping in sleepFor before the decoder stops, so the stop is
                // not held up by a pending frame delay.
                wakeWaiters();
                if (videoDecoder != null) {
                    // With the listener detached, no further frame or finish callbacks reach this
                    // player during and after the stop.
                    videoDecoder.setListener(null);
                    videoDecoder.stop();
                }
            }
            if (hasBgMusic && bgMusicPlayer != null) {
                bgMusicPlayer.stop();
            }
            // Back to PREPARE, the only state start() accepts.
            state = State.PREPARE;
        }

    }

    @Override
    public synchronized void release() {
        // stop() moves PLAY or PAUSE to PREPARE first; release acts only in PREPARE, so a second
        // call or a call before prepare does nothing.
        stop();
        Logger.info(LOG_TAG, "Release");
        if (state == State.PREPARE) {
            if (hasAudio) {
                if (audioTrack != null) {
                    audioTrack.release();
                }
            }
            if (hasVideo) {
                if (eglSurface != null) {
                    // The EGL core is released only when a window surface was created for it.
                    eglCore.destroySurface(eglSurface);
                    eglCore.release();
                }
                if (surfaceTextureHolder != null) {
                    surfaceTextureHolder.release();
                }
                if (oesRenderer != null) {
                    oesRenderer.release();
                }
            }
            if (hasBgMusic && bgMusicPlayer != null) {
                bgMusicPlayer.release();
            }
            // After release a new prepare() is needed before start().
            state = State.INIT;
        }
    }

    @Override
    public synchronized void reset() {
        speedRamp = null;
        durationCurve = null;
        // In PAUSE only the curve and ramp are cleared; the position is rewound only while
        // playing.
        if (state == State.PLAY) {
            seekAudio(0);
            seekVideo(0);
        }
    }

    @Override
    public synchronized void setDurationCurve(DurationCurve durationCurve) {
        // Curve and ramp both act on video frames, so without video the call is ignored; setting a
        // curve clears any ramp.
        if (!hasVideo) {
            return;
        }
        speedRamp = null;
        // The start percent is a percentage of the video duration. Multiplying first keeps
        // precision: 30 * 10,000,000 / 100 = 3,000,000 us.
        long offset = durationCurve.getStartPercent() * videoDurationUs / 100;
        durationCurve.setOffset(offset);
        durationCurve.setTotal(videoDurationUs);
        // The curve is kept only when its chunk exceeds 50,000; otherwise both tracks just jump to
        // the offset and playback runs at normal speed.
        if (durationCurve.getChunk() > 50 * 1000) {
            if (state == State.PLAY || state == State.PAUSE) {
                // Video seeks to the raw offset, but audio and the clock base use the mapped time,
                // because shouldRenderFrame compares mapped frame times against ptsBaseUs; so
                // ptsBaseUs is set again after seekVideo.
                final long pts = durationCurve.mapTime(offset);
                seekVideo(durationCurve.getOffset());
                seekAudio(pts);
                ptsBaseUs = pts;
            }
            this.durationCurve = durationCurve;
        } else {
            if (state == State.PLAY || state == State.PAUSE) {
                seekVideo(durationCurve.getOffset());
                seekAudio(durationCurve.getOffset());
            }
            this.durationCurve = null;
        }
    }

    @Override
    public synchronized DurationCurve getDurationCurve() {
        return durationCurve;
    }

    /**
     * The ramp start is getStartPercent() percent of the duration, snapped to a key frame pts. The tracks
     * seek there even when the ramp would run past the end and is then dropped.
     */
    @Override
    public synchronized void setSpeedRamp(SpeedRamp speedRamp) {
        if (!hasVideo) {
            return;
        }
        long start = speedRamp.getStartPercent() * videoDurationUs / 100;
        try {
            // If the key-frame lookup fails, the ramp starts at the raw percentage position
            // instead.
            start = MediaUtil.getKeyFramePts(dataSource, start);
        } catch (IOException e) {
            e.printStackTrace();
        }
        speedRamp.setStart(start);
        durationCurve = null;
        if (state == State.PLAY || state == State.PAUSE) {
            seekVideo(speedRamp.getStart());
            seekAudio(speedRamp.getStart());
        }
        // For example with a duration of 10,000,000, start 8,000,000 and a ramp lasting 2,500,000,
        // the end 10,500,000 passes the duration and the ramp is dropped.
        if (start + speedRamp.computeDuration() >= videoDurationUs) {
            this.speedRamp = null;
        } else {
            speedRamp.reset();
            this.speedRamp = speedRamp;
        }
    }

    @Override
    public synchronized SpeedRamp getSpeedRamp() {
        return speedRamp;
    }

    private void configureAudioTrack(int channelCount, int sampleRate) {
        int channelConfig = AudioFormat.CHANNEL_OUT_MONO;
        // Any channel count other than 2 is set up as mono.
        if (channelCount == 2) {
            channelConfig = AudioFormat.CHANNEL_OUT_STEREO;
        }
        // The minimum buffer is queried at 44100 Hz or more, while the track itself is created at
        // the source rate.
        int bufferSampleRate = sampleRate > 44100 ? sampleRate : 44100;
        // setup audio track buffer size
        minBufferSize = AudioTrack.getMinBufferSize(bufferSampleRate, channelConfig,
                AudioFormat.ENCODING_PCM_16BIT);
        // fall back to 100 ms of 16-bit PCM
        if (minBufferSize <= 0) {
            // For example 44100 * 2 channels * 2 bytes * 100 / 1000 = 17,640 bytes.
            minBufferSize = bufferSampleRate * channelCount * 2 * 100 / 1000;
        }
        audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, sampleRate, channelConfig,
                AudioFormat.ENCODING_PCM_16BIT, minBufferSize, AudioTrack.MODE_STREAM);
        audioTrack.setStereoVolume(audioVolume, audioVolume);
    }

    private AudioDecoder.DecodeListener decodeListener = new AudioDecoder.DecodeListener() {
        @Override
        public void onBufferDecoded(ByteBuffer byteBuffer, MediaCodec.BufferInfo info) {

            // Buffers older than the last written position are skipped, e.g. after a seek to
            // 3,000,000 leftover output stamped 2,900,000 is not played.
            if (info.presentationTimeUs >= lastPositionUs) {
                byteBuffer.position(info.offset);
                byteBuffer.limit(info.offset + info.size);
                // Position and limit frame exactly the valid bytes, so get() fills an array of
                // info.size bytes.
                if (audioBuffer == null || audioBuffer.length != info.size) {
                    audioBuffer = new byte[info.size];
                }
                byteBuffer.get(audioBuffer);
                writeAudio(audioBuffer);
                lastPositionUs = info.presentationTimeUs;
                // Progress is audio position over video duration; a duration of 0 skips reporting
                // and avoids dividing by zero.
                if (progressListener != null && videoDurationUs != 0) {
                    double progress = (double) lastPositionUs / (double) videoDurationUs;
                    progressListener.onProgress(progress);
                }
            }
        }

        @Override
        public void onDecodeFinished(boolean success) {
            Logger.info(LOG_TAG, "音频解码结束");
            // With audio present, the audio end drives the loop: the ramp restarts, audio flushes
            // to 0, background music goes back to its start, video seeks to 0, then the finish
            // listener runs. The success flag is not read.
            if (hasAudio) {
                if (speedRamp != null) {
                    speedRamp.reset();
                }
                seekAudioAndFlush(0);
                seekVideo(0);
                if (finishListener != null) {
                    finishListener.onFinish();
                }
            }
        }

        @Override
        public void onOutputFormatChanged(MediaFormat format) {
            int audioSampleRate = format.getInteger(MediaFormat.KEY_SAMPLE_RATE);
            int channelCount = format.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
            // The old track is stopped and released and a new one built for the reported rate and
            // channel count, then started.
            if (audioTrack != null) {
                try {
                    audioTrack.stop();
                    audioTrack.release();
                } catch (Exception e) {
                    Log.e(LOG_TAG, "error:" + Log.getStackTraceString(e));
                }
            }
            configureAudioTrack(channelCount, audioSampleRate);
            if (audioTrack != null) {
                try {
                    audioTrack.play();
                } catch (Exception e) {
                    Log.e(LOG_TAG, "error:" + Log.getStackTraceString(e));
                }
            }
        }
    };

    private MagicVideoNormalDecoder.OutputListener outputListener = new MagicVideoNormalDecoder.OutputListener() {
        @Override
        public void onBufferDecoded(MediaCodec.BufferInfo info) {
            synchronized (seekPending) {
                // The first frame after seekTo skips pacing and is drawn at once; its raw pts
                // becomes lastFrameUs and the waiting seekTo is released.
                if (seekPending.get()) {
                    lastFrameUs = info.presentationTimeUs;
                    seekPending.set(false);
                    seekPending.notifyAll();
                } else if (!shouldRenderFrame(info)) {
                    return;
                }
            }
            // GL drawing is done under renderLock, so setFilter cannot swap the filter bitmap
            // mid-frame.
            renderLock.lock();
            eglCore.makeCurrent(eglSurface);
            surfaceTextureHolder.updateTexImage(transformMatrix);
            oesRenderer.draw(transformMatrix);
            filterRenderer.draw();
            // EGL expects nanoseconds, hence the microsecond pts times 1000.
            eglCore.setPresentationTime(eglSurface, info.presentationTimeUs * 1000);
            eglCore.swapBuffers(eglSurface);
            eglCore.makeNothingCurrent();
            renderLock.unlock();
            // With audio present, progress comes from the audio callback instead.
            if (!hasAudio && progressListener != null && videoDurationUs != 0) {
                double progress = (double) info.presentationTimeUs / (double) videoDurationUs;
                progressListener.onProgress(progress);
            }
        }

        @Override
        public void onDecodeFinished(boolean success) {
            Logger.info(LOG_TAG, "视频解码结束");
            // The video end loops playback only when there is no audio; otherwise the audio end
            // does it.
            if (!hasAudio) {
                if (speedRamp != null) {
                    speedRamp.reset();
                }
                seekVideoFlush(0);
                seekAudio(0);
                if (finishListener != null) {
                    finishListener.onFinish();
                }
            }
            // If decoding ends before any frame follows a seek, this releases seekTo instead of
            // leaving it to its 500 ms timeout.
            synchronized (seekPending) {
                if (seekPending.get()) {
                    seekPending.set(false);
                    seekPending.notifyAll();
                }
            }
        }
    };

    /**
     * Maps the frame pts through the curve, or else the ramp, then decides whether the frame is on
     * time, sleeping first if it is early; false means the frame is dropped.
     */
    private boolean shouldRenderFrame(MediaCodec.BufferInfo info) {
        long pts = info.presentationTimeUs;
        // apply speed ramp or curve
        if (durationCurve != null) {
            pts = durationCurve.mapTime(pts);
        } else if (speedRamp != null) {
            // The first time the ramp end is passed, the ramp is marked hit, the decoder jumps
            // back to the ramp start and this frame is dropped; later passes just map the time.
            if (pts > speedRamp.getEnd()) {
                if (!speedRamp.isReady()) {
                    speedRamp.hit();
                    // flush the decoder back to the ramp start
                    seekVideoFlush(speedRamp.getStart());
                    // video pts reset, adjust base pts
                    ptsBaseUs = speedRamp.mapTime(speedRamp.getStart());
                    return false;
                }
            }
            pts = speedRamp.mapTime(pts);
        }
        // Stored before the drop decision, so resume() anchors at this frame even if it is not
        // drawn.
        lastFrameUs = pts;
        final long now = System.nanoTime();
        // Worked example: pts 1,500,000, base 1,000,000 and 400,000 us elapsed give diff 100,000,
        // so the frame waits 100 ms; with 600,000 elapsed diff is -100,000 and the frame is
        // dropped.
        final long target = pts - ptsBaseUs;
        final long diff = target - ((now - startNanos) / 1000);
        boolean isRender = false;
        // diff relative to now, translate to millisecond
        final long diffTime = diff / 1000;
        // A frame exactly at the clock base is drawn however late it arrives, e.g. the frame at
        // pts 0 right after start.
        if (target == 0) {
            isRender = true;
        } else if (diffTime < 0) {
            // a frame too late, drop it
        } else if (diffTime == 0) {
            isRender = true;
        } else {
            // a frame too early, delay it
            sleepFor(diffTime);
            isRender = true;
        }
        return isRender;
    }

    /**
     * Waits up to the given milliseconds; wakeWaiters() ends the wait early.
     */
    private void sleepFor(long milliseconds) {

        synchronized (sleepLock) {
            try {
                // An interrupt is printed and ends the wait early; callers get only a shorter
                // delay.
                sleepLock.wait(milliseconds);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    private void writeAudio(byte[] audioData) {
        // Splits the data into chunks of at most minBufferSize: 4096 bytes with a minimum of 1764
        // are written as 1764, 1764 and 568.
        int offset = 0, length = audioData.length;
        do {
            int chunkSize = length > minBufferSize ? minBufferSize : length;
            // When the track is missing or stopped the data is skipped, but the loop still
            // advances to the end of the array.
            if (audioTrack != null && audioTrack.getPlayState() != AudioTrack.PLAYSTATE_STOPPED) {
                audioTrack.write(audioData, offset, chunkSize);
            }
            length -= chunkSize;
            offset += chunkSize;
        } while (length > 0);
    }

    /**
     * Must wake to avoid playback stuck inside sleepFor()
     */
    private void wakeWaiters() {
        synchronized (sleepLock) {
            sleepLock.notifyAll();
        }
    }

    private void seekAudio(long us) {
        if (hasAudio) {
            if (audioDecoder != null) {
                audioDecoder.seek(us);
            }
            // The audio position moves even when there is no decoder, so stale buffers are judged
            // against the new position.
            lastPositionUs = us;
        }
    }

    private void seekAudioAndFlush(long us) {
        if (hasAudio) {
            if (audioDecoder != null) {
                audioDecoder.seekAndFlush(us);
            }
            lastPositionUs = us;
        }
        // The flushing seek also rewinds the background music to its chosen start.
        if (hasBgMusic && bgMusicPlayer != null) {
            bgMusicPlayer.seekTo((int) bgMusicStartMs);
        }
    }

    /**
     * Seeks the video decoder and restarts the playback clock from the given position.
     *
     * @param us position in microseconds
     */
    private void seekVideo(long us) {
        if (hasVideo) {
            // Wakes any paced frame wait so the callback does not sleep on a delay computed for
            // the old position.
            wakeWaiters();
            if (videoDecoder != null) {
                videoDecoder.seekSync(us);
            }
            startNanos = System.nanoTime();
            ptsBaseUs = us;
        }
    }

    /**
     * Seeks the video decoder with a flush, restarts the playback clock and rewinds the background music.
     *
     * @param us position in microseconds
     */
    private void seekVideoFlush(long us) {
        if (hasVideo) {
            if (videoDecoder != null) {
                videoDecoder.seekFlush(us);
            }
            startNanos = System.nanoTime();
            ptsBaseUs = us;
        }
        if (hasBgMusic && bgMusicPlayer != null) {
            bgMusicPlayer.seekTo((int) bgMusicStartMs);
        }
    }

    @Override
    public void setFilter(Context context, FilterType filterType) {
        // NONE clears the filter bitmap; any other type loads its image from the app's assets.
        if (filterType != FilterType.NONE) {
            filterBitmap = FileUtil.getImageFromAssetsFile(context, filterType.getPath());
        } else {
            filterBitmap = null;
        }
        // Without a renderer the bitmap is only stored and prepare passes it on; with one, the
        // swap happens with the EGL context current under renderLock.
        if (filterRenderer != null) {
            renderLock.lock();
            eglCore.makeCurrent(eglSurface);
            filterRenderer.setFilterBitmap(filterBitmap);
            eglCore.makeNothingCurrent();
            renderLock.unlock();
        }
    }

    @Override
    public void setBgMusic(String bgPath, long startMs, long endMs) {
        Logger.info(LOG_TAG, "setBgMusic bg music");
        // A path only records the settings; the MediaPlayer is created at the next prepare(). A
        // null path turns the music off and releases any existing player.
        if (bgPath != null) {
            hasBgMusic = true;
            this.bgMusicPath = bgPath;
            bgMusicStartMs = startMs;
            bgMusicEndMs = endMs;
        } else {
            hasBgMusic = false;
            this.bgMusicPath = null;
            if (bgMusicPlayer != null) {
                bgMusicPlayer.release();
                bgMusicPlayer = null;
            }
        }
    }

    @Override
    public void setAudioVolume(float volume) {
        // Stored for any AudioTrack that configureAudioTrack builds later, and applied now if one
        // exists.
        audioVolume =volume;
        if(audioTrack != null) {
            try {
                audioTrack.setStereoVolume(volume, volume);
            } catch (Exception e) {
                Logger.warn(LOG_TAG, "error:" + Log.getStackTraceString(e));
            }
        }
    }

    @Override
    public void setBgMusicVolume(float volume) {
        // Stored for the MediaPlayer built in prepare and applied now if one exists; errors are
        // logged.
        bgVolume =volume;
        if(bgMusicPlayer != null) {
            try {
                bgMusicPlayer.setVolume(volume, volume);
            } catch (Exception e) {
                Logger.warn(LOG_TAG, "error:" + Log.getStackTraceString(e));
            }
        }
    }
}
