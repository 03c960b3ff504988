/*
 * Transcodes one MP4 file into another. Video frames are decoded onto a SurfaceTexture, redrawn
 * through OpenGL renderers with an optional watermark and effect, and re-encoded. Audio is either
 * re-timed over the kept segments or mixed with a music clip. Callers set paths, output size and
 * options, then call prepare(), which builds the segments, codecs, GL objects and the muxer, and
 * then call start(); after that, codec callbacks drive all the work. MediaMuxer can only start
 * once every present track's format is known, so earlier samples are queued and flushed by
 * startMuxerIfReady. When both streams end, checkFinished releases everything and notifies the
 * Listener once.
 */
package com.garbeto.media.shortvideo.transcode.audio;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.opengl.EGLSurface;
import android.text.TextUtils;
import android.util.Log;
import android.view.Surface;

import com.garbeto.media.codec.ColorFormatHelper;
import com.garbeto.media.configuration.VideoConfiguration;
import com.garbeto.media.gl.EglCore;
import com.garbeto.media.gl.TextureMatrix;
import com.garbeto.media.gl.OesRenderer;
import com.garbeto.media.gl.WatermarkRenderer;
import com.garbeto.media.gl.FilterRenderer;
import com.garbeto.media.gl.EffectRenderer;
import com.garbeto.media.gl.SurfaceTextureHolder;
import com.garbeto.media.facade.MetaDataBuilder;
import com.garbeto.media.facade.config.DurationCurve;
import com.garbeto.media.facade.config.SpeedRamp;
import com.garbeto.media.shortvideo.record.ClipInfo;
import com.garbeto.media.shortvideo.buffer.BufferChunk;
import com.garbeto.media.shortvideo.compose.AudioComposer;
import com.garbeto.media.shortvideo.compose.ComposeDefs;
import com.garbeto.media.shortvideo.compose.VideoEncoder;
import com.garbeto.media.shortvideo.probe.DurationProbe;
import com.garbeto.media.utils.Logger;
import com.garbeto.media.utils.MediaUtil;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 * All pipeline state lives on one instance and is reached from codec callback threads through the
 * anonymous listeners below. The methods that touch the muxer, the sample queues or the progress
 * and finish state are synchronized on this instance, so callbacks from the audio and video
 * threads cannot interleave muxer writes.
 */
@TargetApi(18)
public class Mp4Transcoder {

    private final static String TAG = "Mp4Transcoder";

    private Context context;
    private Listener listener;
    private MediaExtractor videoExtractor;
    private MediaExtractor audioExtractor;
    private VideoDecoder videoDecoder;
    private VideoEncoder videoEncoder;
    private AudioTransformer audioCopier;
    private AudioComposer audioMixer;
    private MediaMuxer muxer;

    private int sourceWidth;
    private int sourceHeight;
    private int outputWidth;
    private int outputHeight;

    private String inputPath;
    private String outputPath;
    private int rotation;
    private int maxBitrate;

    /**
     * The done flags and finished start as true, so an instance that was never started counts as
     * finished; start() requires finished to be true and then clears all of them for the run.
     */
    private boolean videoDone = true;
    private boolean videoDecodeDone = true;
    private boolean audioDone = true;
    private boolean finished = true;
    /**
     * Set to true only at the very end of a successful prepare(), and cleared at its start.
     */
    private boolean prepared = false;
    /**
     * Guards addTrack/start so the muxer is started once per run; while it is false, encoded
     * samples go into the queues below instead of the muxer.
     */
    private boolean muxerStarted = false;
    /**
     * Both the video and the audio end callbacks overwrite this, so checkFinished sees the value
     * from whichever stream ended last.
     */
    private boolean interrupted = false;

    private MediaFormat videoFormat;
    private MediaFormat audioFormat;
    /**
     * Track indices come from muxer.addTrack. audioTrackIndex falls back to 0 when adding the
     * audio track throws.
     */
    private int videoTrackIndex;
    private int audioTrackIndex;

    /**
     * Percent values from toProgress or the composer; progress is reported only from whichever
     * stream is behind.
     */
    private int audioProgress = 0;
    private int videoProgress = 0;

    /**
     * Paired queues: the n-th buffer in a samples list belongs to the n-th info in the matching
     * infos list, so entries must always be added and polled together.
     */
    private LinkedList<ByteBuffer> videoSamples;
    private LinkedList<MediaCodec.BufferInfo> videoInfos;
    private LinkedList<ByteBuffer> audioSamples;
    private LinkedList<MediaCodec.BufferInfo> audioInfos;
    /**
     * Kept time spans in microseconds. The video decoder, the audio copier and toProgress all read
     * them.
     */
    private ArrayList<TimeRange> segments = new ArrayList<>();
    /**
     * In multi-range mode these are spans to cut out; buildSegments keeps the gaps between them.
     */
    private List<Long[]> timeRanges = new ArrayList<>();
    private Bitmap watermark;
    private EffectRenderer effect;
    /**
     * Sum of the kept segment lengths in microseconds; it is the denominator of toProgress.
     */
    private long totalDuration;
    private ClipInfo musicTrack;
    private SpeedRamp speedRamp;
    private DurationCurve timeMapper;

    private boolean hasAudio;
    private boolean hasVideo;
    /**
     * Text form of the kept ranges, built by buildSegments and stored as metadata.
     */
    private String rangeDescription = "";

    /**
     * Handshake flag between frameListener and renderFrame, read and written only while holding
     * lock.
     */
    private boolean frameAvailable;
    private final Object lock = new Object();
    private EglCore eglCore;
    private EGLSurface eglSurface;
    /**
     * Used only when the encoder has no input surface: EGL still needs a window surface to make
     * its context current, so it is given this texture's surface.
     */
    private SurfaceTextureHolder fallbackTexture;
    private Surface inputSurface;
    private SurfaceTextureHolder sourceTexture;
    private WatermarkRenderer overlay;
    private OesRenderer oesRenderer;
    private FilterRenderer encodeRenderer;
    private float[] transformMatrix = TextureMatrix.identity();
    /**
     * true means frames go to the encoder through its input surface; false means pixels are read
     * back and passed to encodeFrame.
     */
    private boolean surfaceSupported = false;

    private float volume = 1.0f;
    /**
     * true means segments hold the kept range directly; false means timeRanges hold removed ranges
     * that buildSegments turns into kept segments.
     */
    private boolean singleRange = true;
    /**
     * Selects AudioComposer (mix with musicTrack) instead of AudioTransformer (original audio
     * only).
     */
    private boolean musicMode = false;

    /* minimum bitrate when transcode */
    public static int minBitrate = 500;

    /**
     * Callbacks run on codec callback threads. onFinished or onInterrupted fires at most once per
     * run, because checkFinished sets finished before notifying.
     */
    public interface Listener {
        public void onProgress(int progress);

        public void onFinished();

        public void onInterrupted();
    }

    /**
     * Sets the flag and wakes renderFrame. A second frame arriving before renderFrame cleared the
     * flag throws, because the new image would replace one that was never drawn.
     */
    private SurfaceTexture.OnFrameAvailableListener frameListener = new SurfaceTexture.OnFrameAvailableListener() {
        @Override
        public void onFrameAvailable(SurfaceTexture surfaceTexture) {
            synchronized (lock) {
                if (frameAvailable) {
                    throw new RuntimeException(
                            "mFrameAvailable already set, frame could be dropped");
                }
                frameAvailable = true;
                lock.notifyAll();
            }
        }
    };
    private VideoEncoder.EncoderListener encoderListener = new VideoEncoder.EncoderListener() {
        @Override
        public void onBuffer(ByteBuffer buffer, MediaCodec.BufferInfo bufferInfo) {
            writeVideoSample(buffer, bufferInfo);
            // writeVideoSample may already have rewritten presentationTimeUs through timeMapper,
            // so progress is computed from the mapped time.
            videoProgress = toProgress(bufferInfo.presentationTimeUs);
            Logger.debug(TAG, "onVideoData mVideoProgress=" + videoProgress);
            // Reports only when video is not ahead of audio, so the listener follows the slower
            // stream; with no audio, video progress is reported alone.
            if (!hasAudio || videoProgress <= audioProgress) {
                reportProgress(videoProgress);
            }
        }

        @Override
        public void onFormat(MediaFormat mediaFormat) {
            Logger.debug(TAG, "Video format arrive:" + mediaFormat);
            videoFormat = mediaFormat;
            startMuxerIfReady();
        }

        @Override
        public void onEnd(boolean isInterrupted) {
            if (isInterrupted) {
                Logger.debug(TAG, "Video encode interrupted.");
            } else {
                Logger.debug(TAG, "Video encode finish.");
            }
            videoDone = true;
            interrupted = isInterrupted;

            // After the video ends, no more video samples will call writeAudioUpTo, so any audio
            // still queued is written here before the finish check.
            if (hasAudio) {
                flushAudioSamples();
            }
            checkFinished();
        }
    };

    private VideoDecoder.VideoDecoderListener decoderListener = new VideoDecoder.VideoDecoderListener() {
        @Override
        public void onDecoded(MediaCodec.BufferInfo info) {

            // Starts as the decoder timestamp and, when a speed ramp is set, is replaced by its
            // mapped time; it becomes the encoded frame's timestamp.
            long rangedTime = info.presentationTimeUs;
            if (null != speedRamp) {
                // When a frame passes the ramp end while the ramp is not ready, the ramp is hit,
                // the decoder seeks back to the ramp start, and this frame is not drawn.
                if (info.presentationTimeUs > speedRamp.getEnd() && !speedRamp.isReady()) {
                    speedRamp.hit();
                    videoDecoder.seekTo(speedRamp.getStart());
                    return;
                }

                rangedTime = speedRamp.mapTime(info.presentationTimeUs);
                TimeRange firstSeg = segments.get(0);
                TimeRange lastSeg = segments.get(segments.size() - 1);

                // Ends decoding once the mapped time, measured from the first segment start,
                // passes the span from first start to last end. Example: segments
                // 1,000,000–4,000,000 µs give a span of 3,000,000; a mapped time of 5,100,000
                // gives 4,100,000, which is larger, so end of stream is signalled.
                if (rangedTime - firstSeg.startTime > (lastSeg.endTime - firstSeg.startTime)) {
                    videoDecoder.signalEndOfStream();
                }
            }

            // GL calls need the context current on this callback thread; it is released again at
            // the end so no thread keeps it.
            eglCore.makeCurrent(eglSurface);

            // Blocks until the decoded frame reaches sourceTexture, then latches it and fills
            // transformMatrix.
            renderFrame(transformMatrix);

            // Draws the external OES texture into oesRenderer's output texture, which the encode
            // or overlay renderer then uses as its input.
            oesRenderer.draw(transformMatrix);

            if (surfaceSupported) {
                encodeRenderer.draw();
                if (null != effect) {
                    effect.draw();
                }

                // EGL presentation time is in nanoseconds, hence the µs × 1000; swapBuffers hands
                // the drawn frame to the encoder's input surface.
                eglCore.setPresentationTime(eglSurface, rangedTime * 1000);
                eglCore.swapBuffers(eglSurface);
            } else {
                // Buffer path: the overlay renders off-screen and exposes its pixels once a frame
                // is ready.
                overlay.draw();

                if (overlay.isFrameReady()) {
                    ByteBuffer byteBuffer = overlay.getPixels();
                    // Reading the pixels as little-endian ints and writing them through the
                    // default big-endian int view reverses the bytes in each 4-byte pixel, so
                    // bytes R,G,B,A come out as A,B,G,R. allocate() gives an array-backed buffer,
                    // so array() can be passed on.
                    ByteBuffer abgrBuffer = ByteBuffer.allocate(byteBuffer.capacity());
                    abgrBuffer.asIntBuffer().put(byteBuffer.order(ByteOrder.LITTLE_ENDIAN).asIntBuffer());

                    videoEncoder.encodeFrame(abgrBuffer.array(), rangedTime, overlay.getWidth(), overlay.getHeight());
                }
            }

            eglCore.makeNothingCurrent();
        }

        @Override
        public void onFinished(boolean isInterrupted) {
            if (isInterrupted) {
                Logger.debug(TAG, "Video decode interrupted.");
            } else {
                Logger.debug(TAG, "Video decode finish.");
            }
            videoDecodeDone = true;
            // Decoder completion stops the encoder, which later reports through
            // encoderListener.onEnd; that, not this callback, marks video as done.
            videoEncoder.stop(isInterrupted);
        }
    };
    private AudioTransformer.AudioDataCallback audioDataCallback = new AudioTransformer.AudioDataCallback() {

        // Starts at 0 and only strictly later timestamps are accepted, so a buffer at time 0 or
        // one repeating an earlier time is not written.
        private long lastAudioTimeUs;

        @Override
        public void onAudioData(ByteBuffer buffer, MediaCodec.BufferInfo bufferInfo) {
            if (bufferInfo.presentationTimeUs > lastAudioTimeUs) {
                lastAudioTimeUs = bufferInfo.presentationTimeUs;

                writeAudioSample(buffer, bufferInfo);

                audioProgress = toProgress(bufferInfo.presentationTimeUs);
                if (audioProgress <= videoProgress) {
                    reportProgress(audioProgress);
                }
            }
        }

        @Override
        public void onAudioFormatChange(MediaFormat mediaFormat) {
            Logger.debug(TAG, "Audio format arrive:" + mediaFormat);
            audioFormat = mediaFormat;
            startMuxerIfReady();
        }

        @Override
        public void onAudioFinished(boolean isInterrupted) {
            if (isInterrupted) {
                Logger.debug(TAG, "Audio interrupted.");
            } else {
                Logger.debug(TAG, "Audio finish.");
            }
            audioDone = true;
            interrupted = isInterrupted;
            checkFinished();
        }

    };
    private ComposeDefs.ComposeListener composeListener = new ComposeDefs.ComposeListener() {

        @Override
        public void onEncoded(ByteBuffer data, MediaCodec.BufferInfo bufferInfo) {
            // Zero-size buffers carry no data and are not passed on.
            if (bufferInfo.size > 0) {
                writeAudioSample(data, bufferInfo);
            }
        }

        @Override
        public void onFormatChanged(MediaFormat format) {
            Logger.debug(TAG, "Audio format arrive:" + format);
            audioFormat = format;
            startMuxerIfReady();
        }

        @Override
        public void onFinished(boolean force) {
            if (force) {
                Logger.debug(TAG, "Audio interrupted.");
            } else {
                Logger.debug(TAG, "Audio finish.");
            }
            audioDone = true;
            interrupted = force;
            checkFinished();
        }

        @Override
        public void onProgress(float elapsedTime) {
            // elapsedTime is multiplied by 100 to match videoProgress's percent scale, so 0.42
            // becomes 42.
            audioProgress = (int) (elapsedTime * 100);
            Logger.debug(TAG, "mAudioProgress:" + audioProgress);
            if (audioProgress <= videoProgress) {
                reportProgress(audioProgress);
            }
        }

    };

    public Mp4Transcoder(Context context) {
        // The context is used only to build the AudioComposer in music mode.
        this.context = context;
    }

    /**
     * A time mapper and a speed ramp exclude each other. Setting one clears the other, and
     * null is ignored without clearing anything.
     */
    public void setTimeMapper(DurationCurve timeMapper) {
        if (null != timeMapper) {
            this.timeMapper = timeMapper;
            this.speedRamp = null;
        }
    }

    /**
     * Stores the result of copy() after reset(), so this instance's hit/ready state starts fresh.
     * A non-null ramp clears any time mapper; null is ignored.
     */
    public void setSpeedRamp(SpeedRamp speedRamp) {
        if (null != speedRamp) {
            this.speedRamp = speedRamp.copy();
            this.speedRamp.reset();
            this.timeMapper = null;
        }
    }

    /**
     * If either value is 0 when prepare() runs, it returns 10003.
     */
    public void setOutputSize(int width, int height) {
        this.outputWidth = width;
        this.outputHeight = height;
    }

    /**
     * In kbps, compared with the source bitrate divided by 1000. Left at 0, every positive source
     * bitrate exceeds it, so the default bitrate is used.
     */
    public void setMaxBitrate(int bitrate) {
        this.maxBitrate = bitrate;
    }

    public void setPaths(String inputPath, String outputPath) {
        this.inputPath = inputPath;
        this.outputPath = outputPath;
    }

    /**
     * Read only when singleRange is false.
     */
    public void setTimeRanges(List<Long[]> timeRanges) {
        this.timeRanges = timeRanges;
    }

    private void setSegments(ArrayList<TimeRange> segments) {
        this.segments = segments;
    }

    /**
     * With singleRange true the span becomes the one kept segment; otherwise it becomes the one
     * removed range. Each branch replaces only its own list.
     */
    public void setTimeRange(long start, long end, boolean singleRange) {
        this.singleRange = singleRange;
        if (singleRange) {
            ArrayList<TimeRange> tmpSegments = new ArrayList<>();
            TimeRange range = new TimeRange(start, end);
            tmpSegments.add(range);
            setSegments(tmpSegments);
        } else {
            List<Long[]> tmpTimeRanges = new ArrayList<>();
            Long[] timeRange = new Long[]{start, end};
            tmpTimeRanges.add(timeRange);
            setTimeRanges(tmpTimeRanges);
        }
    }

    public void setWatermark(Bitmap watermark) {
        this.watermark = watermark;
    }

    public void setEffect(EffectRenderer effect) {
        this.effect = effect;
    }

    public void setMusicTrack(ClipInfo musicTrack) {
        if (null != musicTrack) {
            this.musicTrack = musicTrack;
            // Music mode is switched on here and is not switched off by any other code in this
            // class.
            musicMode = true;
        }
    }

    /**
     * Volume of the original audio, passed to the copier or, in music mode, to the mixer alongside
     * the music clip's own volume.
     */
    public void setVolume(float volume) {
        this.volume = volume;
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    /**
     * A null or empty list passes. Each range must be non-null and have two elements, with 0 ≤
     * start ≤ end, and its end must not be before the previous end. Only ends are compared, so
     * [[0,1000],[500,2000]] passes, while [[0,3000],[1000,2000]] fails.
     */
    private boolean validateTimeRanges() {
        if (null != timeRanges && timeRanges.size() != 0) {
            long lastRangeEnd = 0;
            for (int i = 0; i < timeRanges.size(); ++i) {
                Long[] range = timeRanges.get(i);
                if (range == null) {
                    return false;
                }
                if (range.length != 2) {
                    return false;
                }
                if (range[0] > range[1]) {
                    return false;
                }
                if (range[0] < 0) {
                    return false;
                }
                if (range[1] < lastRangeEnd) {
                    return false;
                }

                lastRangeEnd = range[1];
            }
        }

        return true;
    }

    /**
     * Fills segments and totalDuration from the source duration in µs. Multi-range example with
     * duration 10,000,000 and removed [[0,2M],[5M,6M]]: the first range starts at 0, so there is
     * no leading segment; then 2M–5M is added, and since 6M < 10M, 6M–10M is added, giving a total
     * of 7M. Removing [[3M,4M]] instead keeps 0–3M and 4M–10M.
     */
    private void buildSegments(long durationUs) {
        if (null == segments) {
            segments = new ArrayList<>();
        }

        // Reset here; segments and rangeDescription are appended to, not cleared.
        totalDuration = 0;
        if (singleRange) {
            // Preset segments are kept as they are; with none, the whole file becomes the single
            // segment.
            if (segments.size() != 0) {
                for (TimeRange range : segments) {
                    rangeDescription += ";" + range.startTime + "-" + range.endTime;
                    totalDuration += range.duration;
                }
            } else {
                segments.add(new TimeRange(0, durationUs));
                rangeDescription += 0 + "-" + durationUs;
                totalDuration += durationUs;
            }
            return;
        }

        long lastRangeStart = 0;

        for (int i = 0; i < timeRanges.size(); ++i) {
            Long[] range = timeRanges.get(i);
            // A first removed range starting at 0 leaves no kept span before it.
            if (i == 0 && 0 == range[0]) {
                lastRangeStart = range[1];
                if (timeRanges.size() - 1 != i) {
                    continue;
                }

                // A trailing segment is added only when the last removed range ends before the end
                // of the file.
                if (range[1] < durationUs) {
                    segments.add(new TimeRange(range[1], durationUs));
                    rangeDescription += "," + range[1] + "-" + durationUs;
                    totalDuration += durationUs - range[1];
                }

            } else {
                long pos = range[0];
                segments.add(new TimeRange(lastRangeStart, pos));

                totalDuration += pos - lastRangeStart;
                rangeDescription += "," + lastRangeStart + "-" + pos;

                lastRangeStart = range[1];

                if (timeRanges.size() - 1 != i) {
                    continue;
                }

                if (range[1] < durationUs) {
                    segments.add(new TimeRange(range[1], durationUs));
                    totalDuration += durationUs - range[1];

                    rangeDescription += "," + range[1] + "-" + durationUs;
                }
            }
        }
    }

    /**
     * Must run before start(). Returns 10000 on success; on failure it returns 10003 (size), 10001
     * (path or missing input), 10002 (time ranges), 10004 (no track), 10007 (muxer), or the code
     * from setupVideo.
     */
    public int prepare() {
        Logger.debug(TAG, "prepare start.");
        prepared = false;
        if (outputHeight == 0 || outputWidth == 0) {
            Logger.debug(TAG, "Prepare fail, error size");
            return 10003;
        }

        if (TextUtils.isEmpty(inputPath) || TextUtils.isEmpty(outputPath)) {
            Logger.debug(TAG, "Prepare fail, error path");
            return 10001;
        }
        if (!new File(inputPath).exists()) {
            Logger.debug(TAG, "Prepare fail, error input file");
            return 10001;
        }

        if (!validateTimeRanges()) {
            Logger.debug(TAG, "Prepare fail, error time");
            return 10002;
        }

        // Separate extractors let audio and video each select and read their own track
        // independently; failures are logged and leave the index at -1.
        int audioTrackIndex = -1;
        try {
            audioExtractor = MediaUtil.createExtractor(inputPath);
            audioTrackIndex = MediaUtil.getAndSelectAudioTrackIndex(audioExtractor);
        } catch (Exception e) {
            Logger.error(TAG, "get audio track error:" + Log.getStackTraceString(e));
        }
        int videoTrackIndex = -1;
        try {
            videoExtractor = MediaUtil.createExtractor(inputPath);
            videoTrackIndex = MediaUtil.getAndSelectVideoTrackIndex(videoExtractor);
        } catch (Exception e) {
            Logger.error(TAG, "get video track error:" + Log.getStackTraceString(e));
        }

        if (audioTrackIndex == -1 && videoTrackIndex == -1) {
            Logger.debug(TAG, "Prepare fail, no track");
            return 10004;
        }

        try {
            muxer = new MediaMuxer(outputPath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
        } catch (Exception e) {
            e.printStackTrace();
            Logger.debug(TAG, "Prepare fail, fai to start muxer");
            return 10007;
        }

        // setupVideo runs first because it calls buildSegments, whose segments and
        // rangeDescription setupAudio then uses. A missing video track makes it return 10008,
        // which is passed back here.
        int errorCode = setupVideo(videoTrackIndex);
        if (errorCode != 10000) {
            return errorCode;
        }

        setupAudio(audioTrackIndex);

        // Queues are created last; samples only arrive after start().
        videoSamples = new LinkedList<>();
        videoInfos = new LinkedList<>();
        audioSamples = new LinkedList<>();
        audioInfos = new LinkedList<>();

        prepared = true;

        Logger.debug(TAG, "prepare success");
        return 10000;
    }

    public void start() {
        Logger.debug(TAG, "start.");
        if (!prepared) {
            Logger.debug(TAG, "It haven't prepared before.");
            return;
        }
        if (!finished) {
            Logger.debug(TAG, "Transformer already in transforming.");
            return;
        }

        // Clears the per-run flags and the progress baseline before any codec starts, because
        // callbacks can fire as soon as they do.
        muxerStarted = false;
        videoDone = false;
        videoDecodeDone = false;
        audioDone = false;
        finished = false;
        interrupted = false;
        lastProgress = 0;
        if (hasVideo) {
            videoDecoder.start();
            // The argument is true when the encoder is fed pixel buffers instead of a surface.
            videoEncoder.start(!surfaceSupported);
        }
        if (hasAudio) {
            if (musicMode) {
                audioMixer.start();
            } else {
                audioCopier.start();
            }
        }
    }

    /**
     * Only asks the running parts to stop. Completion and the onInterrupted notice come later
     * through the end callbacks and checkFinished.
     */
    public void stop() {
        Logger.debug(TAG, "stop.");
        if (!videoDecodeDone && hasVideo && videoDecoder != null) {
            videoDecoder.stop();
        }
        if (!audioDone && hasAudio) {
            if (audioCopier != null) {
                audioCopier.cancel();
            }

            if (null != audioMixer) {
                audioMixer.stop();
            }
        }
    }

    private void setupAudio(int track) {
        MediaFormat audioMediaFormat = null;
        if (track != -1) {
            hasAudio = true;

            audioMediaFormat = audioExtractor.getTrackFormat(track);
            Logger.debug(TAG, "Copy audio, format:" + audioMediaFormat);

            // Metadata entries are nested under the key stored as "key_desc_parent_transcode".
            MetaDataBuilder.getInstance().putNested(
                    MetaDataBuilder.getInstance().getValue("key_desc_parent_transcode"),
                    "audioFormat", audioMediaFormat.toString()
            );
        }
        MetaDataBuilder.getInstance().putNested(
                MetaDataBuilder.getInstance().getValue("key_desc_parent_transcode"),
                "audioTrack", String.valueOf(track)
        );

        if (hasAudio) {
            if (musicMode) {
                // The mixer reads the source audio from audioExtractor and receives the file
                // duration from a probe.
                DurationProbe probe = new DurationProbe(inputPath, false);
                audioMixer = new AudioComposer(context, audioExtractor, musicTrack, probe.getDuration());
                audioMixer.setListener(composeListener);
                audioMixer.setVolumes(volume, musicTrack.volume);
                audioMixer.prepare();

                MetaDataBuilder.getInstance().putNested(
                        MetaDataBuilder.getInstance().getValue("key_desc_parent_transcode"),
                        "music",
                        volume + ":" + musicTrack.volume + "," + musicTrack.startTime + "-" + musicTrack.endTime
                );
            } else {
                audioCopier = new AudioTransformer(audioExtractor, audioMediaFormat);
                // The copier receives the same kept segments as the video decoder.
                audioCopier.setRanges(segments);
                audioCopier.setListener(audioDataCallback);
                audioCopier.setVolume(volume);
                // A source with MIME "audio/mpeg" makes the copier re-encode.
                if (audioMediaFormat.getString(MediaFormat.KEY_MIME).equals("audio/mpeg")) {
                    audioCopier.setForceReencode(true);
                }

                MetaDataBuilder.getInstance().putNested(
                        MetaDataBuilder.getInstance().getValue("key_desc_parent_transcode"),
                        "audio",
                        volume + rangeDescription
                );
            }
        }
    }

    private int setupVideo(int track) {
        DurationProbe probe = new DurationProbe(inputPath, false);
        sourceWidth = probe.getWidth();
        sourceHeight = probe.getHeight();
        // The probe duration is scaled by 1000 into the microsecond units that segments use.
        buildSegments(probe.getDuration() * 1000L);

        int sourceVideoRotation = probe.getRotation();
        // Converts to kbps for comparison with minBitrate and maxBitrate. Example: 8,000,000 gives
        // 8000, which is above a maxBitrate of 6000, so getDefaultBitrate is used.
        int sourceBitrate = probe.getBitrate() / 1000;
        // Combined rotation modulo 360, so 90 + 270 gives 0.
        int deg = (this.rotation + sourceVideoRotation) % 360;

        MetaDataBuilder.getInstance().putNested(
                MetaDataBuilder.getInstance().getValue("key_desc_parent_transcode"),
                "org-size",
                sourceWidth + "x" + sourceHeight
        );
        MetaDataBuilder.getInstance().putNested(
                MetaDataBuilder.getInstance().getValue("key_desc_parent_transcode"),
                "deg-br",
                sourceVideoRotation + "-" + sourceBitrate
        );

        int bitrate = (sourceBitrate < minBitrate || sourceBitrate > maxBitrate)
                ? MediaUtil.getDefaultBitrate(sourceWidth, sourceHeight) : sourceBitrate;
        VideoConfiguration configuration = MediaUtil.createVideoConfiguration(probe, outputWidth, outputHeight, bitrate, rotation);

        if (track != -1) {
            hasVideo = true;

            MediaFormat videoMediaFormat = videoExtractor.getTrackFormat(track);
            // The rotation key is written only when an extra rotation is set on this instance.
            if (rotation > 0) {
                videoMediaFormat.setInteger(MediaFormat.KEY_ROTATION, deg);
            }
            Logger.debug(TAG, "Copy video format:" + videoMediaFormat);
            MediaFormat outputFormat = MediaUtil.getVideoFormat(configuration);

            MetaDataBuilder.getInstance().putNested(
                    MetaDataBuilder.getInstance().getValue("key_desc_parent_transcode"),
                    "vid-form",
                    videoMediaFormat.toString()
            );

            if (hasVideo) {
                String decoderMime = MediaUtil.getMimeTypeFor(videoMediaFormat);
                MediaCodec decoder;
                try {
                    decoder = MediaCodec.createDecoderByType(decoderMime);
                } catch (IOException e) {
                    Logger.debug(TAG, "Prepare video fail, can not init decode MediaCodec:" + Log.getStackTraceString(e));
                    return 10005;
                }

                String encoderMime = MediaUtil.getMimeTypeFor(outputFormat);
                MediaCodec encoder;
                try {
                    encoder = MediaCodec.createEncoderByType(encoderMime);
                } catch (IOException e) {
                    decoder.release();
                    Logger.debug(TAG, "Prepare fail, can not init encode MediaCodec:" + Log.getStackTraceString(e));
                    return 10006;
                }

                // First attempt: configured without a color format so that an input surface can be
                // requested.
                encoder.configure(outputFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
                videoEncoder = new VideoEncoder(encoder);
                try {
                    inputSurface = videoEncoder.getInputSurface();
                    surfaceSupported = true;
                } catch (Throwable throwable) {
                    try {
                        encoder.release();
                    } catch (Throwable ignored) {

                    }
                    try {
                        encoder = MediaCodec.createEncoderByType(encoderMime);
                    } catch (IOException ignored) {

                    }
                    surfaceSupported = false;
                    inputSurface = null;

                    // Fall back to feeding the encoder with pixel buffers
                    int colorFormat = ColorFormatHelper.getSupportedColorFormat();
                    outputFormat.setInteger(MediaFormat.KEY_COLOR_FORMAT, colorFormat);
                    encoder.configure(outputFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
                    videoEncoder = new VideoEncoder(encoder);
                    videoEncoder.setColorFormat(colorFormat);
                    Logger.debug(TAG, "get encode surface fail:" + Log.getStackTraceString(throwable));
                }

                MetaDataBuilder.getInstance().putNested(
                        MetaDataBuilder.getInstance().getValue("key_desc_parent_transcode"),
                        "srf-sup",
                        surfaceSupported ? "1" : "0"
                );

                // In surface mode the EGL window surface targets the encoder input; otherwise it
                // targets fallbackTexture, only so that the context can be made current.
                eglCore = new EglCore();
                if (surfaceSupported && null != inputSurface) {
                    eglSurface = eglCore.createWindowSurface(inputSurface);
                } else {
                    fallbackTexture = new SurfaceTextureHolder();
                    eglSurface = eglCore.createWindowSurface(fallbackTexture.getSurface());
                }
                eglCore.makeCurrent(eglSurface);

                sourceTexture = new SurfaceTextureHolder();
                sourceTexture.setOnFrameAvailableListener(frameListener);

                // The decoder renders into sourceTexture's surface; each rendered frame triggers
                // frameListener.
                decoder.configure(videoMediaFormat, sourceTexture.getSurface(), null, 0);
                videoDecoder = new VideoDecoder(videoExtractor, decoder);
                videoDecoder.setSegments(segments);

                oesRenderer = new OesRenderer();
                oesRenderer.setInputTexture(sourceTexture.getTextureId());
                oesRenderer.setSize(sourceWidth, sourceHeight);
                oesRenderer.init();


                int outWidth = MediaUtil.getVideoSize(configuration.width);
                int outHeight = MediaUtil.getVideoSize(configuration.height);

                if (surfaceSupported) {
                    encodeRenderer = new FilterRenderer();
                    // At 90 or 270 degrees the width and height are swapped, so a 1920x1080 source
                    // is treated as a 1080x1920 input.
                    if (deg == 90 || deg == 270) {
                        encodeRenderer.setInputSize(sourceHeight, sourceWidth);
                    } else {
                        encodeRenderer.setInputSize(sourceWidth, sourceHeight);
                    }
                    encodeRenderer.setOutputSize(outWidth, outHeight);
                    encodeRenderer.setInputTexture(oesRenderer.getOutputTexture());
                    encodeRenderer.setWatermark(watermark);
                    encodeRenderer.init();

                    if (null != effect) {
                        effect.setSize(outWidth, outHeight);
                        effect.init();
                    }
                } else {
                    overlay = new WatermarkRenderer(oesRenderer.getOutputTexture(), watermark);
                    if (deg == 90 || deg == 270) {
                        overlay.setInputSize(sourceHeight, sourceWidth);
                    } else {
                        overlay.setInputSize(sourceWidth, sourceHeight);
                    }
                    overlay.setOutputSize(outWidth, outHeight);
                    // In buffer mode the encoder needs the frame size, because encodeFrame also
                    // receives the overlay's own width and height.
                    videoEncoder.setSize(outWidth, outHeight);
                    overlay.setFlipped(false);
                    if (null != effect) {
                        effect.setSize(outWidth, outHeight);
                        overlay.setEffect(effect);
                    }
                    overlay.init();
                }

                videoEncoder.setListener(encoderListener);
                videoDecoder.setListener(decoderListener);

                // An EGL context can be current on only one thread, so it is released here for the
                // decoder callback thread to take.
                eglCore.makeNothingCurrent();
            }
        } else {
            return 10008;
        }

        return 10000;
    }

    /**
     * Runs once per run from checkFinished. The EGL surface is destroyed before eglCore is
     * released, because destroySurface is called through eglCore.
     */
    private void releaseResources() {
        Logger.debug(TAG, "clear.");
        if (null != audioExtractor) {
            audioExtractor.release();
            audioExtractor = null;
        }
        if (null != videoExtractor) {
            videoExtractor.release();
            videoExtractor = null;
        }

        if (null != videoInfos) {
            videoInfos.clear();
            videoInfos = null;
        }

        if (null != audioSamples) {
            audioSamples.clear();
            audioSamples = null;
        }

        if (null != audioInfos) {
            audioInfos.clear();
            audioInfos = null;
        }

        if (null != eglSurface) {
            eglCore.destroySurface(eglSurface);
            eglSurface = null;
        }
        if (null != eglCore) {
            eglCore.release();
            eglCore = null;
        }
        if (null != inputSurface) {
            inputSurface.release();
            inputSurface = null;
        }
        if (null != muxer) {
            muxer.release();
            muxer = null;
        }

        if (null != sourceTexture) {
            sourceTexture.release();
            sourceTexture = null;
        }
        if (null != fallbackTexture) {
            fallbackTexture.release();
            fallbackTexture = null;
        }
        if (null != oesRenderer) {
            oesRenderer.release();
            oesRenderer = null;
        }
    }

    /**
     * Waits in 500 ms slices until frameListener sets the flag; the loop keeps waiting after each
     * timeout. Clearing the flag before latching lets the next onFrameAvailable proceed without
     * throwing.
     */
    private void renderFrame(float[] texMatrix) {
        synchronized (lock) {
            while (!frameAvailable) {
                try {
                    // Wait for onFrameAvailable() to signal us.  Use a timeout to avoid
                    // stalling if it doesn't arrive.
                    lock.wait(500);
                } catch (InterruptedException ie) {
                    ie.printStackTrace();
                }
            }
            frameAvailable = false;
        }
        // Latch the data.
        sourceTexture.updateTexImage(texMatrix);
    }

    /**
     * Reset to 0 by start(); it holds the last value passed to the listener.
     */
    private int lastProgress;

    /**
     * Synchronized because audio and video callbacks both report. Only changes of at least 1 are
     * forwarded, so repeating 37 sends nothing.
     */
    private synchronized void reportProgress(int progress) {
        if (Math.abs(progress - lastProgress) >= 1) {
            lastProgress = progress;
            Logger.debug(TAG, "Progress: " + lastProgress);
            if (null != listener) {
                listener.onProgress(lastProgress);
            }
        }
    }

    /**
     * Each present stream must be done. Setting finished first ensures that resources are released
     * and the listener is notified only once.
     */
    private synchronized void checkFinished() {
        if (!finished && (videoDone || !hasVideo) && (audioDone || !hasAudio)) {
            finished = true;
            releaseResources();
            if (interrupted) {
                Logger.debug(TAG, "interrupted.");
                notifyInterrupted();
            } else {
                Logger.debug(TAG, "finish.");
                notifyFinished();
            }
        }
    }

    private void notifyInterrupted() {
        if (null != listener) {
            listener.onInterrupted();
        }
    }

    private void notifyFinished() {
        if (null != listener) {
            listener.onFinished();
        }
    }

    /**
     * Waits until every present track has a format. If adding the audio track throws, audio is
     * dropped for this run and the muxer starts with video alone. With video present, only the
     * video queue is flushed here; queued audio is written later by writeAudioUpTo or
     * flushAudioSamples.
     */
    private synchronized void startMuxerIfReady() {
        if (!muxerStarted && (videoFormat != null || !hasVideo) && (audioFormat != null || !hasAudio)) {
            if (hasVideo) {
                videoTrackIndex = muxer.addTrack(videoFormat);
            }
            if (hasAudio) {
                try {
                    audioTrackIndex = muxer.addTrack(audioFormat);
                } catch (Exception e) {
                    Logger.error(TAG, "audio track error:" + Log.getStackTraceString(e));
                    audioTrackIndex = 0;
                    audioFormat = null;
                    hasAudio = false;
                }
            }
            muxer.start();
            muxerStarted = true;
            Logger.debug(TAG, "Muxer start.");

            if (hasVideo) {
                flushVideoSamples();
            } else if (hasAudio) {
                flushAudioSamples();
            }

            Logger.debug(TAG, "Buffer End");
        }
    }

    /**
     * The time mapper rewrites the caller's bufferInfo in place. Once the muxer has started,
     * queued audio older than this frame is written first, then any queued video, then this
     * sample.
     */
    private synchronized void writeVideoSample(ByteBuffer data, MediaCodec.BufferInfo bufferInfo) {
        if (null != timeMapper) {
            bufferInfo.presentationTimeUs = timeMapper.mapTime(bufferInfo.presentationTimeUs);
        }
        if (!muxerStarted) {
            cacheVideoSample(data, bufferInfo);
        } else {
            if (hasAudio) {
                writeAudioUpTo(bufferInfo);
            }
            flushVideoSamples();
            if (bufferInfo.size > 0) {
                muxer.writeSampleData(videoTrackIndex, data, bufferInfo);
            }
        }
    }

    /**
     * Stores the chunk returned by MediaUtil.clone, pushing its info and data together so both
     * lists stay aligned.
     */
    private synchronized void cacheVideoSample(ByteBuffer data, MediaCodec.BufferInfo bufferInfo) {
        BufferChunk chunk = MediaUtil.clone(data, bufferInfo);
        videoInfos.add(chunk.info);
        videoSamples.add(chunk.data);
    }

    /**
     * Interleaves by writing queued audio strictly earlier than the video timestamp. Example:
     * audio queued at 0, 23 and 46 ms with video at 40 ms writes 0 and 23 and leaves 46.
     */
    private synchronized void writeAudioUpTo(MediaCodec.BufferInfo bufferInfo) {
        MediaCodec.BufferInfo audioBufferInfo = audioInfos.peek();
        while (audioBufferInfo != null && audioBufferInfo.presentationTimeUs < bufferInfo.presentationTimeUs) {
            ByteBuffer audioData = audioSamples.poll();
            audioBufferInfo = audioInfos.poll();
            muxer.writeSampleData(audioTrackIndex, audioData, audioBufferInfo);
            audioBufferInfo = audioInfos.peek();
        }
    }

    /**
     * Drains the whole video queue, skipping entries with no data but still polling their buffers
     * to keep the two lists aligned.
     */
    private synchronized void flushVideoSamples() {
        MediaCodec.BufferInfo bufferInfo = videoInfos.poll();
        while (bufferInfo != null) {
            ByteBuffer data = videoSamples.poll();
            if (bufferInfo.size > 0) {
                muxer.writeSampleData(videoTrackIndex, data, bufferInfo);
            }
            bufferInfo = videoInfos.poll();
        }
    }

    /**
     * Before the muxer starts, every buffer is queued. Afterwards, only non-empty buffers with
     * non-negative time are written, and older queued audio goes first so timestamps stay in
     * order.
     */
    private synchronized void writeAudioSample(ByteBuffer data, MediaCodec.BufferInfo bufferInfo) {
        if (!muxerStarted) {
            cacheAudioSample(data, bufferInfo);
        } else if (hasAudio && bufferInfo.size > 0 && bufferInfo.presentationTimeUs >= 0) {
            flushAudioSamples();
            muxer.writeSampleData(audioTrackIndex, data, bufferInfo);
        }
    }

    private synchronized void cacheAudioSample(ByteBuffer data, MediaCodec.BufferInfo bufferInfo) {
        BufferChunk chunk = MediaUtil.clone(data, bufferInfo);
        audioInfos.add(chunk.info);
        audioSamples.add(chunk.data);
    }

    /**
     * Drains the whole audio queue, skipping empty or negative-time entries while still polling
     * their data.
     */
    private synchronized void flushAudioSamples() {
        MediaCodec.BufferInfo bufferInfo = audioInfos.poll();
        while (bufferInfo != null) {
            ByteBuffer data = audioSamples.poll();
            if (bufferInfo.size > 0 && bufferInfo.presentationTimeUs >= 0) {
                muxer.writeSampleData(audioTrackIndex, data, bufferInfo);
            }

            bufferInfo = audioInfos.poll();
        }
    }

    /**
     * Percent of kept duration from the first segment start, computed in long before the int cast.
     * Example: segments 1,000,000–4,000,000 µs with t = 2,500,000 give 1,500,000 × 100 / 3,000,000
     * = 50.
     */
    private int toProgress(long timeUs) {
        return (int) ((timeUs - segments.get(0).startTime) * 100 / totalDuration);
    }

}
