/*
 * Produces an MP4 whose video plays backwards. Its audio is either the source track passed through
 * AudioTransformer or that track mixed with background music by AudioComposer. Callers set paths
 * and options, call prepare() and go on only on NO_ERROR, then call start(); stop() only asks the
 * running workers to end. Decoded video lands on a SurfaceTexture and is copied into one GL
 * texture per frame. At each GOP end the queued textures are drawn newest first, either onto the
 * encoder's input surface or, when there is none, read back as pixels and handed to the encoder.
 * Samples are cached until the muxer has a format for every present track, with audio interleaved
 * ahead of later video samples. When every present track is done, tryFinish releases everything
 * and posts the outcome to the listener on the main looper.
 */
package com.garbeto.media.shortvideo.reverse;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.opengl.EGLSurface;
import android.opengl.GLES20;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.view.Surface;

import com.garbeto.media.codec.ColorFormatHelper;
import com.garbeto.media.gl.EglCore;
import com.garbeto.media.gl.EffectRenderer;
import com.garbeto.media.gl.FilterRenderer;
import com.garbeto.media.gl.FrameDrawer;
import com.garbeto.media.gl.TextureMatrix;
import com.garbeto.media.gl.SurfaceTextureHolder;
import com.garbeto.media.gl.WatermarkRenderer;
import com.garbeto.media.facade.MetaDataBuilder;
import com.garbeto.media.shortvideo.record.ClipInfo;
import com.garbeto.media.shortvideo.buffer.BufferChunk;
import com.garbeto.media.shortvideo.compose.AudioComposer;
import com.garbeto.media.shortvideo.compose.ComposeDefs;
import com.garbeto.media.shortvideo.probe.DurationProbe;
import com.garbeto.media.shortvideo.transcode.audio.AudioTransformer;
import com.garbeto.media.utils.Logger;
import com.garbeto.media.utils.MediaUtil;
import com.garbeto.media.utils.WeakHandler;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.IntBuffer;
import java.util.LinkedList;

/**
 * mp4倒放转码器
 *
 */
@TargetApi(18)
public class Mp4ReverseTranscoder implements SurfaceTexture.OnFrameAvailableListener, AudioTransformer.AudioDataCallback, Mp4ReverseDecoder.DecodeListener, ReverseEncoder.EncodeListener {
    public static final String TAG = "Mp4ReverseTranscoder";
    /**
     * The three done flags start true, are cleared by start() and set again by the finish
     * callbacks; tryFinish needs the flag of every track this input actually has.
     */
    private boolean videoEncodeDone = true;
    private boolean videoDecodeDone = true;
    private boolean audioDone = true;
    /**
     * True while idle: start() refuses to run unless it is set, and tryFinish sets it first so
     * cleanup and notification happen once per run.
     */
    private boolean stopped = true;
    /**
     * Set only when prepare() reaches NO_ERROR; start() does nothing without it.
     */
    private boolean prepared;
    /**
     * Last interrupted flag reported by a finish callback; tryFinish chooses onInterrupted or
     * onFinished from it.
     */
    private boolean interrupted = false;
    private boolean hasVideo;
    private boolean hasAudio;
    /**
     * True when the encoder gave an input Surface; it selects the GL-to-surface path over the
     * pixel read-back path everywhere below.
     */
    private boolean hasEncodeSurface = false;
    /**
     * Set once the muxer has every needed track format and has started; before that, samples go to
     * the pending queues.
     */
    private boolean muxerStarted;
    /**
     * Track duration in microseconds from the source format; divisor for video progress and passed
     * to the reverse decoder.
     */
    private long durationUs;
    private OnTranscodeListener transcodeListener;
    /**
     * Progress and finish callbacks are posted here, so the listener runs on the main looper
     * whatever thread the codecs report from.
     */
    private WeakHandler handler = new WeakHandler(Looper.getMainLooper());
    private String inputPath;
    private String outputPath;
    private Context context;
    private MediaExtractor videoExtractor;
    private MediaExtractor audioExtractor;
    private Mp4ReverseDecoder reverseDecoder;
    private ReverseEncoder videoEncoder;
    private AudioTransformer audioCopier;
    private MediaMuxer muxer;
    /**
     * These two fields stay null until the encoder or audio source reports its output format;
     * prepare() works on locals of the same names, and startMuxerIfReady waits on these fields.
     */
    private MediaFormat videoFormat;
    private MediaFormat audioFormat;
    private FilterRenderer filterRenderer;
    private WatermarkRenderer softRenderer;
    private FrameDrawer textureDrawer;
    private int videoWidth;
    private int videoHeight;
    private int videoProgress = 0;
    private int audioProgress = 0;
    /**
     * Last value posted to the listener; reportProgress posts only when a new value differs from
     * it by at least one.
     */
    private int lastProgress;
    /**
     * Default handed to MediaUtil.copyVideoFormat when building the encoder format, so setBitrate
     * must come before prepare() to take effect.
     */
    private int bitrate = 3000;
    private EglCore eglHelper;
    private EGLSurface eglSurface;
    private SurfaceTextureHolder decodeOutput;
    /**
     * Offscreen window target used only when the encoder has no input surface; what is drawn there
     * is read back as pixels.
     */
    private SurfaceTextureHolder fallbackOutput;
    private EffectRenderer pasterDrawer;
    private Bitmap filterBitmap;
    private Surface encodeSurface;
    private int audioTrackIndex;
    private int videoTrackIndex;
    private ClipInfo bgMusic; //背景音乐
    private AudioComposer audioMixer;//音频合成器
    /**
     * Filled by updateTexImage for each decoded frame and passed to the drawer that copies the OES
     * image.
     */
    private float[] textureMatrix = TextureMatrix.identity();
    private final Object frameLock = new Object();
    /**
     * Set by onFrameAvailable and cleared by awaitFrame; a second set before it is cleared throws.
     */
    private boolean frameAvailable; //只能在frameLock中调用
    private float volume = 1.0f;
    /**
     * Textures of the current GOP with the newest at the head, because onVideoDecode inserts at
     * index 0; each id is owned here until deleted in onVideoGopEnd or releaseFrames.
     */
    private LinkedList<TextureFrame> pendingFrames = new LinkedList<>();
    /**
     * Encoder output produced before the muxer starts; each info sits at the same position as its
     * buffer in the paired list and both are polled together.
     */
    private LinkedList<ByteBuffer> pendingVideoBuffers;     //视频编码缓存的数据
    private LinkedList<MediaCodec.BufferInfo> pendingVideoInfos;
    /**
     * Filled before the muxer starts and, on the copier path, while video is still encoding; kept
     * aligned with pendingAudioInfos like the video pair.
     */
    private LinkedList<ByteBuffer> pendingAudioBuffers;     //没有合成音频时，缓存音频数据
    private LinkedList<MediaCodec.BufferInfo> pendingAudioInfos;

    public static final int NO_ERROR = 10000;      //无错误
    public static final int ERROR_PATH = 10001;    //错误的路径
    public static final int ERROR_NO_TRACK = 10002; //没有轨道
    public static final int ERROR_DECODE = 10003; //初始化解码器失败
    public static final int ERROR_ENCODE = 10004;   //初始化编码器失败
    public static final int ERROR_MUXER = 10005;   //初始化混合器失败

    /**
     * One queued video frame: timestamp is the decoder's presentation time in microseconds and
     * textureId a 2D texture holding a copy of that frame.
     */
    private class TextureFrame {
        long timestamp;
        int textureId;
    }


    public Mp4ReverseTranscoder(Context context) {
        this.context = context;
    }

    /**
     * Both paths must be non-empty and the input file must exist, or prepare() returns ERROR_PATH.
     */
    public void setPath(String inputPath, String outputPath) {
        this.inputPath = inputPath;
        this.outputPath = outputPath;
    }

    public void setBitrate(int bitrate) {
        this.bitrate = bitrate;
    }

    public void setListener(OnTranscodeListener listener) {
        this.transcodeListener = listener;
    }

    /**
     * Like the other options below, read only in prepare(); the bitmap goes to FilterRenderer or
     * WatermarkRenderer depending on the encoder path.
     */
    public void setFilterBtm(Bitmap filterBtm) {
        this.filterBitmap = filterBtm;
    }

    public void setPasterDrawer(EffectRenderer drawer) {
        this.pasterDrawer = drawer;
    }

    public void setBgMusic(ClipInfo bgMusic) {
        this.bgMusic = bgMusic;
    }

    /**
     * Volume of the source audio in the mix; used only when background music is set.
     */
    public void setVolume(float volume) {
        this.volume = volume;
    }

    /**
     * Opens two extractors on the same file so audio and video are read independently, opens the
     * muxer, builds the audio source and, with video, the decoder, encoder, EGL context and
     * renderers. A failing extractor only makes that track count as absent, so ERROR_NO_TRACK
     * comes back only when both lookups give -1. Must run before start().
     */
    public int prepare() {
        Logger.log(TAG, "Transformer prepare.");
        prepared = false;

        if (TextUtils.isEmpty(inputPath) || TextUtils.isEmpty(outputPath)) {
            Logger.log(TAG, "Prepare fail, error path");
            return ERROR_PATH;
        }
        File file = new File(inputPath);
        if (!file.exists()) {
            Logger.log(TAG, "Prepare fail, error path");
            return ERROR_PATH;
        }

        int audioIndex = -1;
        try {
            audioExtractor = MediaUtil.createExtractor(inputPath);
            audioIndex = MediaUtil.getAndSelectAudioTrackIndex(audioExtractor);
        } catch (Exception e) {
            e.printStackTrace();
        }

        int videoIndex = -1;
        try {
            videoExtractor = MediaUtil.createExtractor(inputPath);
            videoIndex = MediaUtil.getAndSelectVideoTrackIndex(videoExtractor);
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (audioIndex == -1 && videoIndex == -1) {
            Logger.log(TAG, "Prepare fail, no track");
            return ERROR_NO_TRACK;
        }

        // Created before any output format is known; tracks are added later in startMuxerIfReady.
        try {
            muxer = new MediaMuxer(outputPath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
        } catch (Exception e) {
            e.printStackTrace();
            Logger.log(TAG, "Prepare fail, fai to start muxer");
            return ERROR_MUXER;
        }

        MediaFormat audioFormat = null;
        if (audioIndex != -1) {
            hasAudio = true;
            Logger.log(TAG, "Copy audio");
            audioFormat = audioExtractor.getTrackFormat(audioIndex);
            MetaDataBuilder.getInstance().putNested(MetaDataBuilder.getInstance().getValue("key_desc_parent_transcode"), "audioFormat", audioFormat.toString());
        }
        MetaDataBuilder.getInstance().putNested(MetaDataBuilder.getInstance().getValue("key_desc_parent_transcode"), "audioTrack", String.valueOf(audioIndex));

        MediaFormat videoFormat = null;
        MediaFormat srcVideoFormat = null;
        if (videoIndex != -1) {
            hasVideo = true;
            Logger.log(TAG, "Copy video");
            srcVideoFormat = videoExtractor.getTrackFormat(videoIndex);
            // Encoder format derived from the source track with the chosen bitrate.
            videoFormat = MediaUtil.copyVideoFormat(srcVideoFormat, bitrate);
        }

        if (hasAudio) {
            //预先设置音频切片的范围
            DurationProbe probe = new DurationProbe(inputPath, false);
            audioCopier = new AudioTransformer(audioExtractor, audioFormat);
            // Audio is cut from 0 to the probed duration, converted from milliseconds to
            // microseconds: a 4,200 ms file gives a range of 0 to 4,200,000.
            audioCopier.cutRange(0L, probe.getDurationMs() * 1000L);
            audioCopier.setListener(this);
            if (bgMusic != null) {
                // With background music the composer is given the same audio extractor and
                // delivers through audioCallback; the copier is still built, but start() runs only
                // one of the two.
                audioMixer = new AudioComposer(context, audioExtractor, bgMusic, probe.getDurationMs());
                audioMixer.setVolumes(volume, bgMusic.volume);
                audioMixer.setListener(audioCallback);
                audioMixer.prepare();
                MetaDataBuilder.getInstance().putNested(MetaDataBuilder.getInstance().getValue("key_desc_parent_transcode"), "music", volume + ":" + bgMusic.volume + "," + bgMusic.startTime + "-" + bgMusic.endTime);
            }
        }

        if (hasVideo) {
            //解码
            String mime = MediaUtil.getMimeTypeFor(srcVideoFormat);
            videoWidth = srcVideoFormat.getInteger(MediaFormat.KEY_WIDTH);
            videoHeight = srcVideoFormat.getInteger(MediaFormat.KEY_HEIGHT);
            durationUs = srcVideoFormat.getLong(MediaFormat.KEY_DURATION);
            //解码
            MediaCodec decoder;
            try {
                decoder = MediaCodec.createDecoderByType(mime);
            } catch (IOException e) {
                e.printStackTrace();
                Logger.log(TAG, "Prepare fail, can not init decode MediaCodec");
                return ERROR_DECODE;
            }

            //编码
            String encodeMime = MediaUtil.getMimeTypeFor(videoFormat);
            // If the encoder cannot be created, the decoder already made is released before
            // returning.
            MediaCodec encoder;
            try {
                encoder = MediaCodec.createEncoderByType(encodeMime);
            } catch (IOException e) {
                e.printStackTrace();
                decoder.release();
                Logger.log(TAG, "Prepare fail, can not init encode MediaCodec");
                return ERROR_ENCODE;
            }

            encoder.configure(videoFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            videoEncoder = new ReverseEncoder(encoder);

            // Fallback when the encoder gives no input Surface: the first encoder is released, a
            // fresh one is configured with a byte-buffer color format from ColorFormatHelper, and
            // frames will later be passed as pixel arrays.
            try {
                encodeSurface = videoEncoder.getInputSurface();
                hasEncodeSurface = true;
            } catch (Throwable e) {
                try {
                    encoder.release();
                } catch (Throwable t) {
                }
                try {
                    encoder = MediaCodec.createEncoderByType(encodeMime);
                } catch (IOException ioException) {
                }
                hasEncodeSurface = false;
                encodeSurface = null;
                int colorFormat = ColorFormatHelper.getColorFormat();

                videoFormat.setInteger(MediaFormat.KEY_COLOR_FORMAT, colorFormat);
                encoder.configure(videoFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
                videoEncoder = new ReverseEncoder(encoder);
                videoEncoder.setColorFormat(colorFormat);
                Logger.log(TAG, "get encode surface fail:" + Log.getStackTraceString(e));
            }
            MetaDataBuilder.getInstance().putNested(MetaDataBuilder.getInstance().getValue("key_desc_parent_transcode"), "srf-sup", hasEncodeSurface ? "1" : "0");

            //初始化输出surface
            eglHelper = new EglCore();
            // EGL needs a window surface either way: the encoder's input surface, or an offscreen
            // SurfaceTexture whose content is only read back.
            if (hasEncodeSurface && encodeSurface != null) {
                eglSurface = eglHelper.createWindowSurface(encodeSurface);
            } else {
                fallbackOutput = new SurfaceTextureHolder();
                eglSurface = eglHelper.createWindowSurface(fallbackOutput.getSurface());
            }


            // The context stays current while the decode SurfaceTexture, renderers and texture
            // drawer below are set up, and is released again at the end of this block.
            eglHelper.makeCurrent(eglSurface);
            //初始化输入surface，打开OES通道接收解码数据
            decodeOutput = new SurfaceTextureHolder();
            // Each decoded frame triggers onFrameAvailable, which wakes awaitFrame.
            decodeOutput.setOnFrameAvailableListener(this);

            //解码输出的surface
            decoder.configure(srcVideoFormat, decodeOutput.getSurface(), null, 0);
            reverseDecoder = new Mp4ReverseDecoder(videoExtractor, decoder, durationUs);

            //视频允许出现的最大尺寸
            int maxWidth = MediaUtil.getVideoSize(videoWidth);
            int maxHeight = MediaUtil.getVideoSize(videoHeight);

            //如果支持surface编码，则使用滤镜矩阵
            if (hasEncodeSurface) {
                filterRenderer = new FilterRenderer();
                filterRenderer.setInputSize(videoWidth, videoHeight);
                filterRenderer.setOutputSize(maxWidth, maxHeight);
                filterRenderer.setFilterBitmap(filterBitmap);
                filterRenderer.init();
                if (pasterDrawer != null) {
                    pasterDrawer.setSize(maxWidth, maxHeight);
                    pasterDrawer.init();
                }
            } else {
                //否则使用软编码，配置好所有的绘制流程
                softRenderer = new WatermarkRenderer(filterBitmap);
                softRenderer.setInputSize(videoWidth, videoHeight);
                // On the read-back path the encoder gets the same size as softRenderer's output,
                // matching the pixel buffers it will receive.
                videoEncoder.setSize(maxWidth, maxHeight);
                softRenderer.setOutputSize(maxWidth, maxHeight);
                softRenderer.setFlip(false);
                if (pasterDrawer != null) {
                    pasterDrawer.setSize(maxWidth, maxHeight);
                    softRenderer.setPasterDrawer(pasterDrawer);
                }
                softRenderer.init();
            }

            // Copies each OES frame into its own texture, so frames of a GOP can be kept after the
            // SurfaceTexture moves on.
            textureDrawer = new FrameDrawer();
            textureDrawer.setTextureId(decodeOutput.getTextureId());
            textureDrawer.setSize(videoWidth, videoHeight);
            videoEncoder.setListener(this);

            reverseDecoder.setListener(this);
            // onVideoDecode and onVideoGopEnd make the context current again when they draw.
            eglHelper.makeNothingCurrent();
        }
        // Created even without video, since audio may also be cached before the muxer starts.
        pendingVideoBuffers = new LinkedList<>();
        pendingVideoInfos = new LinkedList<>();
        pendingAudioBuffers = new LinkedList<>();
        pendingAudioInfos = new LinkedList<>();

        prepared = true;
        Logger.log(TAG, "Transformer prepare success");
        return NO_ERROR;
    }

    public int getVideoWidth() {
        return videoWidth;
    }

    public int getVideoHeight() {
        return videoHeight;
    }

    /**
     * Milliseconds: 5,432,100 us gives 5432.
     */
    public long getVideoDuration() {
        return durationUs / 1000;
    }

    /**
     * Needs a successful prepare() and an idle state. Resets the flags, starts the reverse decoder
     * and the encoder (true meaning byte-buffer input when there is no encoder surface), and
     * exactly one audio source: the composer when background music is set, otherwise the copier.
     */
    public void start() {
        Logger.log(TAG, "Transformer start.");
        if (!prepared) {
            Logger.log(TAG, "Transformer haven't prepared before.");
            return;
        }
        if (!stopped) {
            Logger.log(TAG, "Transformer already in transforming.");
            return;
        }
        muxerStarted = false;
        videoEncodeDone = false;
        videoDecodeDone = false;
        audioDone = false;
        stopped = false;
        interrupted = false;
        videoProgress = 0;
        if (hasVideo) {
            reverseDecoder.start();
            videoEncoder.startEncoding(!hasEncodeSurface);
        }
        if (hasAudio) {
            if (bgMusic != null) {
                audioMixer.start();
            } else {
                audioCopier.start();
            }
        }
    }

    /**
     * Only asks the running workers to end; flags and resources are left to the finish callbacks
     * and tryFinish.
     */
    public void stop() {
        Logger.log(TAG, "Transformer stop.");

        if (!videoDecodeDone) {
            if (hasVideo && reverseDecoder != null) {
                reverseDecoder.stop();
            }
        }

        if (!audioDone) {
            if (hasAudio) {
                if (audioCopier != null) {
                    audioCopier.cancel();
                }

                if (audioMixer != null) {
                    audioMixer.stop();
                }
            }
        }
    }

    /**
     * Called only from tryFinish once every track is done. The EGL surface is destroyed before the
     * EglCore that owns it, and fields are nulled so a second call skips them.
     */
    private void clearResources() {
        Logger.log(TAG, "Transformer clear.");
        if (audioExtractor != null) {
            audioExtractor.release();
            audioExtractor = null;
        }
        if (videoExtractor != null) {
            videoExtractor.release();
            videoExtractor = null;
        }
        if (pendingVideoInfos != null) {
            pendingVideoInfos.clear();
            pendingVideoInfos = null;
        }
        if (pendingAudioBuffers != null) {
            pendingAudioBuffers.clear();
            pendingAudioBuffers = null;
        }
        if (pendingAudioInfos != null) {
            pendingAudioInfos.clear();
            pendingAudioInfos = null;
        }

        if (eglSurface != null) {
            eglHelper.destroySurface(eglSurface);
            eglSurface = null;
        }
        if (eglHelper != null) {
            eglHelper.release();
            eglHelper = null;
        }
        if (encodeSurface != null) {
            encodeSurface.release();
            encodeSurface = null;
        }

        if (muxer != null) {
            muxer.release();
            muxer = null;
        }

        if (decodeOutput != null) {
            decodeOutput.release();
            decodeOutput = null;
        }
        if (fallbackOutput != null) {
            fallbackOutput.release();
            fallbackOutput = null;
        }
        if (textureDrawer != null) {
            textureDrawer.release();
            textureDrawer = null;
        }
    }

    /**
     * Called per decoded frame: waits for the SurfaceTexture to receive it, copies it into a new
     * texture with the context current, and puts it at the head of pendingFrames so the GOP is
     * later drawn in reverse of arrival order. Skipped when prepare() built no drawer, as with
     * audio-only input.
     */
    @Override
    public void onVideoDecode(long presentationTimeUs) {
        if (textureDrawer == null) {
            return;
        }
        //进入OES环境
        eglHelper.makeCurrent(eglSurface);
        awaitFrame(textureMatrix);
        int outTexture = textureDrawer.draw(textureMatrix);
        eglHelper.makeNothingCurrent();
        //添加到队列
        TextureFrame frame = new TextureFrame();
        frame.timestamp = presentationTimeUs;
        frame.textureId = outTexture;
        pendingFrames.add(0, frame);
    }

    /**
     * Waits in 500 ms slices until onFrameAvailable sets the flag; a timeout or interrupt only
     * loops again. The flag is cleared under the lock, and the texture update runs outside it on
     * the caller's thread, which must have the EGL context current.
     */
    private void awaitFrame(float[] matrix) {
        synchronized (frameLock) {
            while (!frameAvailable) {
                try {
                    frameLock.wait(500);
                } catch (InterruptedException ie) {
                    ie.printStackTrace();
                }
            }
            frameAvailable = false;
        }

        decodeOutput.updateTexImage(matrix);
    }

    /**
     * Must not fire twice before awaitFrame takes a frame; that case throws rather than losing a
     * frame.
     */
    @Override
    public void onFrameAvailable(SurfaceTexture surfaceTexture) {
        synchronized (frameLock) {
            if (frameAvailable) {
                throw new RuntimeException("mFrameAvailable already set, frame could be dropped");
            }
            frameAvailable = true;
            frameLock.notifyAll();
        }
    }


    /**
     * Drains the GOP queue from the head, newest frame first. Surface path: filter, optional
     * paster, presentation time converted from microseconds to nanoseconds (33,333 us becomes
     * 33,333,000 ns), then swapBuffers submits the frame to the encoder. Read-back path: pixels
     * are fetched and passed to encodeFrame with the microsecond timestamp. Each texture is
     * deleted once used.
     */
    @Override
    public void onVideoGopEnd() {
        //出队列，进行滤镜处理
        eglHelper.makeCurrent(eglSurface);
        for (TextureFrame frame : pendingFrames) {
            if (hasEncodeSurface) {
                filterRenderer.setTextureId(frame.textureId);
                filterRenderer.draw();
                if (pasterDrawer != null) {
                    pasterDrawer.draw();
                }
                eglHelper.setPresentationTime(eglSurface, frame.timestamp * 1000);
                eglHelper.swapBuffers(eglSurface);
            } else {
                softRenderer.setTextureId(frame.textureId);
                softRenderer.draw();
                boolean readPixels = softRenderer.readPixels();
                if (readPixels) {
                    ByteBuffer buffer = softRenderer.getPixels();
                    // Reading the source as little-endian ints into a default big-endian buffer
                    // reverses the bytes of every 4-byte pixel: b0 b1 b2 b3 becomes b3 b2 b1 b0.
                    ByteBuffer rgba = ByteBuffer.allocate(buffer.capacity());
                    IntBuffer ib = rgba.asIntBuffer();
                    ib.put(buffer.order(ByteOrder.LITTLE_ENDIAN).asIntBuffer());
                    videoEncoder.encodeFrame(rgba.array(), frame.timestamp, softRenderer.getWidth(), softRenderer.getHeight());
                }
            }
            deleteTexture(frame.textureId);
        }

        pendingFrames.clear();
        eglHelper.makeNothingCurrent();
    }

    /**
     * The EGL context that created the texture must be current; every caller makes it current
     * first.
     */
    private void deleteTexture(int textureId) {
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        int[] textures = new int[1];
        textures[0] = textureId;
        GLES20.glDeleteTextures(1, textures, 0);
    }

    /**
     * Frames still queued when decoding ends are deleted without being encoded, then the encoder
     * is told to stop; videoEncodeDone is set later, only by onEncodeFinished.
     */
    @Override
    public void onVideoDecodeFinish(boolean interrupted) {
        if (interrupted) {
            Logger.log(TAG, "Video decode interrupted.");
        } else {
            Logger.log(TAG, "Video decode finish.");
        }

        //解码结束时，结束未处理完的数据
        releaseFrames();
        videoDecodeDone = true;
        videoEncoder.stopEncoding(interrupted);
    }

    private void releaseFrames() {
        eglHelper.makeCurrent(eglSurface);
        for (TextureFrame frame : pendingFrames) {
            deleteTexture(frame.textureId);
        }
        pendingFrames.clear();
        eglHelper.makeNothingCurrent();
    }


    /**
     * Encoded video output. Progress is presentation time over duration: 2,500,000 of 10,000,000
     * us gives 25. With background music it is reported only when not ahead of the composer's
     * progress, so the listener sees the lower of the two.
     */
    @Override
    public void onVideoData(ByteBuffer data, MediaCodec.BufferInfo info) {
        if (info.size > 0) {
            writeVideoSample(data, info);
            videoProgress = (int) (info.presentationTimeUs * 100 / durationUs);
            if (bgMusic != null) {
                if (videoProgress <= audioProgress) {
                    reportProgress(videoProgress);
                }
            } else {
                reportProgress(videoProgress);
            }
        }
    }

    /**
     * Posts only on a change of at least one point; the posted Runnable reads lastProgress when it
     * runs, so a later value may be delivered.
     */
    private void reportProgress(int progress) {
        if (Math.abs(progress - lastProgress) >= 1) {
            lastProgress = progress;
            Logger.log(TAG, "Progress: " + lastProgress);
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (transcodeListener != null) {
                        transcodeListener.onProgress(lastProgress);
                    }
                }
            });
        }
    }

    /**
     * The encoder's actual output format; the muxer can start once audio's is known as well.
     */
    @Override
    public void onVideoFormatChange(MediaFormat format) {
        Logger.log(TAG, "Video format arrive.");
        videoFormat = format;
        startMuxerIfReady();
    }

    /**
     * Marks video done and writes the audio still cached, if the muxer runs, since no later video
     * sample will flush it; onAudioData writes directly from now on.
     */
    @Override
    public void onEncodeFinished(boolean interrupted) {
        if (interrupted) {
            Logger.log(TAG, "Video encode interrupted.");
        } else {
            Logger.log(TAG, "Video encode finish.");
        }
        videoEncodeDone = true;
        this.interrupted = interrupted;
        if (hasAudio && muxerStarted) {
            flushAudioSamples();
        }
        tryFinish();
    }

    //----------------------------------音频编码部分------------------------------------------//
    @Override
    public synchronized void onAudioData(ByteBuffer data, MediaCodec.BufferInfo info) {
        if (info.size > 0) {
            // While video is still encoding, decoded audio is only cached. It is written as video
            // samples pass its timestamps, and any remainder is written when video encoding ends.
            if (hasVideo && !videoEncodeDone) {
                //如果有视频，没有合成好之前暂存数据
                cacheAudioSample(data, info);
            } else {
                handleAudioSample(data, info);
            }
        }
    }

    /**
     * Output format of the copier path.
     */
    @Override
    public void onAudioFormatChange(MediaFormat format) {
        Logger.log(TAG, "Audio format arrive.");
        audioFormat = format;
        startMuxerIfReady();
    }

    /**
     * End of the copier path; the composer path ends through audioCallback.onFinished.
     */
    @Override
    public void onAudioFinished(boolean interrupted) {
        if (interrupted) {
            Logger.log(TAG, "Audio interrupted.");
        } else {
            Logger.log(TAG, "Audio finish.");
        }
        audioDone = true;
        this.interrupted = interrupted;
        tryFinish();
    }

    /**
     * 如果全部结束
     */
    private synchronized void tryFinish() {
        // Synchronized and guarded by stopped, so resources are cleared and one notification
        // posted once per run even if video and audio finish together.
        if (stopped) {
            return;
        }

        // An absent track counts as done: audio-only input finishes on audioDone alone.
        if ((videoEncodeDone || !hasVideo) && (audioDone || !hasAudio)) {
            stopped = true;
            clearResources();
            if (interrupted) {
                Logger.log(TAG, "interrupted.");
                notifyInterrupted();
            } else {
                Logger.log(TAG, "finish.");
                notifyFinished();
            }
        }
    }

    private void notifyInterrupted() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (transcodeListener != null) {
                    transcodeListener.onInterrupted();
                }
            }
        });
    }

    private void notifyFinished() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (transcodeListener != null) {
                    transcodeListener.onFinished();
                }
            }
        });
    }

    /**
     * Runs on each format arrival and returns until every present track has a format; then adds
     * video before audio, starts the muxer once and drains caches. With video, cached video goes
     * through writeVideoSample, which interleaves earlier cached audio and leaves the rest cached;
     * without video, all cached audio is written.
     */
    private synchronized void startMuxerIfReady() {
        if (muxerStarted || (videoFormat == null && hasVideo) || (audioFormat == null && hasAudio)) {
            return;
        }

        if (hasVideo) {
            videoTrackIndex = muxer.addTrack(videoFormat);
        }
        if (hasAudio) {
            audioTrackIndex = muxer.addTrack(audioFormat);
        }
        muxer.start();
        muxerStarted = true;
        Logger.log(TAG, "Muxer start.");

        if (hasVideo) {
            flushVideoSamples();
        } else if (hasAudio) {
            flushAudioSamples();
        }
        Logger.log(TAG, "Buffer End");
    }

    /**
     * Before the muxer starts the sample is cached; after, cached audio earlier than this sample
     * is written first so the file stays in time order.
     */
    private synchronized void writeVideoSample(ByteBuffer data, MediaCodec.BufferInfo info) {
        if (!muxerStarted) {
            cacheVideoSample(data, info);
        } else {
            if (hasAudio) {
                flushAudioBefore(info);
            }
            if (info.size > 0) {
                muxer.writeSampleData(videoTrackIndex, data, info);
            }
        }
    }

    /**
     * Stores the BufferChunk from MediaUtil.clone rather than the callback's buffer, appending
     * info and data in the same step so the queues stay aligned.
     */
    private synchronized void cacheVideoSample(ByteBuffer data, MediaCodec.BufferInfo info) {
        BufferChunk chunk = MediaUtil.clone(data, info);
        pendingVideoInfos.add(chunk.info);
        pendingVideoBuffers.add(chunk.data);
    }

    /**
     * 刷新音频队列，直到存在一个当前时间戳后的音频数据
     */
    private synchronized void flushAudioBefore(MediaCodec.BufferInfo info) {
        // Writes cached audio from the head while its time is strictly before the video sample,
        // stopping at the first that is not, so it relies on the cache being in time order.
        // Example: cached 0, 23,220 and 46,440 us with a video sample at 33,333 us writes the
        // first two.
        while (true) {
            MediaCodec.BufferInfo audioInfo = pendingAudioInfos.peek();
            if (audioInfo != null && audioInfo.presentationTimeUs < info.presentationTimeUs) {
                ByteBuffer data = pendingAudioBuffers.poll();
                audioInfo = pendingAudioInfos.poll();
                muxer.writeSampleData(audioTrackIndex, data, audioInfo);
            } else {
                return;
            }
        }
    }

    /**
     * 写入全部视频数据
     */
    private synchronized void flushVideoSamples() {
        // Drains every cached video sample in order; the muxer has started, so each takes the
        // interleaving branch of writeVideoSample.
        while (true) {
            MediaCodec.BufferInfo videoInfo = pendingVideoInfos.poll();
            if (videoInfo != null) {
                ByteBuffer data = pendingVideoBuffers.poll();
                writeVideoSample(data, videoInfo);
            } else {
                return;
            }
        }
    }

    //----------------------------------音频合成部分----------------------------------//
    private synchronized void handleAudioSample(ByteBuffer data, MediaCodec.BufferInfo info) {
        // Receives audio that needs no interleaving: copier output after video ends or without
        // video, and every composer sample. Before the muxer starts it is cached; after, the cache
        // is flushed first so older samples precede this one.
        if (!muxerStarted) {
            cacheAudioSample(data, info);
        } else {
            if (info.size > 0) {
                flushAudioSamples();
                muxer.writeSampleData(audioTrackIndex, data, info);
            }
        }
    }

    /**
     * 暂存音频数据
     */
    private synchronized void cacheAudioSample(ByteBuffer data, MediaCodec.BufferInfo info) {
        // Same aligned two-queue storage as cacheVideoSample.
        BufferChunk chunk = MediaUtil.clone(data, info);
        pendingAudioInfos.add(chunk.info);
        pendingAudioBuffers.add(chunk.data);
    }

    /**
     * 写入全部音频数据
     */
    private synchronized void flushAudioSamples() {
        // Writes all cached audio in order, skipping zero-size entries; their buffers are still
        // polled so the two queues stay aligned.
        while (true) {
            MediaCodec.BufferInfo audioInfo = pendingAudioInfos.poll();
            if (audioInfo != null) {
                ByteBuffer data = pendingAudioBuffers.poll();
                if (audioInfo.size > 0) {
                    //有未刷新的audio数据，如果没有video，则直接刷新；如果有video，那么在需要再刷新。
                    muxer.writeSampleData(audioTrackIndex, data, audioInfo);
                }
            } else {
                return;
            }
        }
    }

    /**
     * Listener for the background-music composer; mirrors the copier callbacks but sends encoded
     * samples straight to handleAudioSample.
     */
    private ComposeDefs.ComposeListener audioCallback = new ComposeDefs.ComposeListener() {
        @Override
        public void onEncoded(ByteBuffer data, MediaCodec.BufferInfo info) {
            handleAudioSample(data, info);
        }

        @Override
        public void onFinished(boolean interrupted) {
            if (interrupted) {
                Logger.log(TAG, "Audio interrupted.");
            } else {
                Logger.log(TAG, "Audio finish.");
            }
            audioDone = true;
            Mp4ReverseTranscoder.this.interrupted = interrupted;
            tryFinish();
        }

        @Override
        public void onFormatChanged(MediaFormat format) {
            Logger.log(TAG, "Audio format arrive.");
            audioFormat = format;
            startMuxerIfReady();
        }

        @Override
        public void onProgress(float progress) {
            // Composer progress is a fraction: 0.374 becomes 37. Reported only when not ahead of
            // video progress.
            audioProgress = (int) (progress * 100);
            if (audioProgress <= videoProgress) {
                reportProgress(audioProgress);
            }
        }
    };

    /**
     * Each callback is posted to the main looper through handler.
     */
    public interface OnTranscodeListener {
        void onProgress(int progress);

        void onFinished();

        void onInterrupted();
    }

}
