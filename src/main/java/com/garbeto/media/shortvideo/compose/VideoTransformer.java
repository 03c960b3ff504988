/*
 * Copies the audio and video tracks of one input file into a new MP4 without decoding them, and
 * can retime video samples with a time mapper or a speed ramp. start() opens two extractors on the
 * same input, one with audio selected and one with video, adds the tracks it finds to a MediaMuxer
 * and starts a SampleReader thread. That thread reads one sample from each extractor per pass and
 * hands each sample to the sample listener, which rewrites video timestamps, writes to the muxer
 * and reports progress. When both extractors are exhausted or cancel() has been called, the
 * listener releases the extractors and the muxer, then calls onFinish or onCancel. setCallback
 * must come before start() for start's own errors to be reported.
 */
package com.garbeto.media.shortvideo.compose;

import android.annotation.TargetApi;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.util.Log;

import com.garbeto.media.facade.config.DurationCurve;
import com.garbeto.media.facade.config.SpeedRamp;
import com.garbeto.media.shortvideo.probe.DurationProbe;
import com.garbeto.media.utils.Logger;
import com.garbeto.media.utils.MediaUtil;

import java.nio.ByteBuffer;

/**
 * 裁剪转码媒体文件
 * 目前该转码类只能保留一个音频轨道
 */
@TargetApi(18)
public class VideoTransformer {
    private static final String TAG = VideoTransformer.class.getName();
    private MediaExtractor audioExtractor;
    private MediaExtractor videoExtractor;
    private MediaMuxer muxer;
    private String inputPath;
    private String outputPath;
    private SampleReader sampleReader;

    /**
     * Each index holds the extractor's track index until start() replaces it with the muxer's
     * track index, and -1 means the track is absent. The reader passes these muxer indices, and
     * the listener compares against them.
     */
    private int videoTrack = -1;
    private int audioTrack = -1;
    /**
     * Video duration in microseconds, used as the denominator for progress and as the limit for
     * speed-ramp output; it stays 0 when there is no video track.
     */
    private long durationUs;
    private TransformCallback progressCallback;

    private DurationCurve timeMapper;
    private SpeedRamp speedRamp;

    public VideoTransformer(String path, String out) {
        inputPath = path;
        outputPath = out;
    }

    /**
     * A failure on either extractor is only logged, and start gives up only when neither track was
     * found. On success it returns at once, and the copying continues on the reader thread.
     */
    public void start() {
        if (inputPath == null || outputPath == null) {
            Logger.error(TAG, "start fail, path is null");
            if (progressCallback != null) {
                progressCallback.onError();
            }
            return;
        }
        try {
            // Each track gets its own extractor so that each can advance and seek on its own, and
            // the speed ramp seeks only the video extractor.
            audioExtractor = MediaUtil.createExtractor(inputPath);
            audioTrack = MediaUtil.getAndSelectAudioTrackIndex(audioExtractor);
        } catch (Exception e) {
            Logger.error(TAG, Log.getStackTraceString(e));
        }
        try {
            videoExtractor = MediaUtil.createExtractor(inputPath);
            videoTrack = MediaUtil.getAndSelectVideoTrackIndex(videoExtractor);
        } catch (Exception e) {
            Logger.error(TAG, Log.getStackTraceString(e));
        }

        if (audioTrack == -1 && videoTrack == -1) {
            Logger.error(TAG, "transform video fail, no track");
            if (progressCallback != null) {
                progressCallback.onError();
            }
            return;
        }
        MediaFormat audioFormat = null;
        boolean hasAudio = false;
        if (audioTrack != -1) {
            audioFormat = audioExtractor.getTrackFormat(audioTrack);
            hasAudio = true;
        }
        MediaFormat videoFormat = null;
        boolean hasVideo = false;
        if (videoTrack != -1) {
            videoFormat = videoExtractor.getTrackFormat(videoTrack);
            hasVideo = true;
            DurationProbe durationProbe = new DurationProbe(inputPath, false);
            // The probe reports milliseconds, so for example 12,345 ms becomes 12,345,000 us.
            durationUs = durationProbe.getDurationMs() * 1000L;
        }
        try {
            muxer = new MediaMuxer(outputPath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
        } catch (Exception e) {
            Logger.error(TAG, Log.getStackTraceString(e));
            if (progressCallback != null) {
                progressCallback.onError();
            }
            return;
        }

        if (hasVideo) {
            // addTrack returns the muxer's index, which overwrites the extractor index here, and
            // every track must be added before muxer.start().
            videoTrack = muxer.addTrack(videoFormat);
        }
        if (hasAudio) {
            audioTrack = muxer.addTrack(audioFormat);
        }
        // The listener is attached before the thread starts, so no sample is read without a
        // listener.
        sampleReader = new SampleReader(audioExtractor, videoExtractor);
        sampleReader.setListener(sampleListener);
        muxer.start();
        sampleReader.start();
    }

    /**
     * Only sets the flag that the reader loop checks after each pass; release and onCancel then
     * happen on the reader thread.
     */
    public void cancel() {
        sampleReader.setCancelled(true);
    }

    /**
     * The null checks and nulling make a repeated call harmless.
     */
    private void release() {
        if (audioExtractor != null) {
            audioExtractor.release();
            audioExtractor = null;
        }
        if (videoExtractor != null) {
            videoExtractor.release();
            videoExtractor = null;
        }

        if (muxer != null) {
            muxer.release();
            muxer = null;
        }
    }


    public void setCallback(TransformCallback progressCallback) {
        this.progressCallback = progressCallback;
    }

    /**
     * A time mapper and a speed ramp are mutually exclusive, so setting one clears the other. A
     * null argument is ignored and keeps the current setting.
     */
    public void setTimeMapper(DurationCurve timeMapper) {
        if (timeMapper == null) {
            return;
        }
        this.timeMapper = timeMapper;
        this.speedRamp = null;
    }

    public void setSpeedRamp(SpeedRamp speedRamp) {
        if (speedRamp == null) {
            return;
        }
        // hit() changes the ramp's state during a transform, so the stored instance is the result
        // of copy(), reset before use.
        this.speedRamp = speedRamp.copy();
        this.speedRamp.reset();
        this.timeMapper = null;
    }

    /**
     * Runs on the reader thread, and its fields hold the progress state of one run.
     */
    private SampleListener sampleListener = new SampleListener() {
        private int audioProgress = 0;
        private int videoProgress = 0;
        // The first timestamp seen on each track, or -1 until then. Progress is measured from it,
        // so a file that starts at a nonzero time still begins at 0%.
        private long videoBaseUs = -1;
        private long audioBaseUs = -1;

        @Override
        public void onSample(ByteBuffer buf, MediaCodec.BufferInfo info, int track) {
            long timeUs = info.presentationTimeUs;
            if (track == videoTrack) { //video
                if (videoBaseUs == -1) {
                    // The base is the original timestamp, taken before any mapping.
                    videoBaseUs = timeUs;
                }
                if (timeMapper != null) {
                    // The mapped time is written back into info, so the muxer and the progress
                    // figure both use it.
                    timeUs = timeMapper.mapTime(info.presentationTimeUs);
                    info.presentationTimeUs = timeUs;
                } else if (speedRamp != null) {
                    timeUs = info.presentationTimeUs;
                    // The first sample past the ramp end records a hit and seeks video back to the
                    // ramp start, and that sample is dropped. Once isReady() is true, later
                    // samples are mapped instead of looping again.
                    if (timeUs > speedRamp.getEnd() && !speedRamp.isReady()) {
                        speedRamp.hit();
                        sampleReader.seekVideo(speedRamp.getStart());
                        return;
                    }
                    timeUs = speedRamp.mapTime(timeUs);
                    info.presentationTimeUs = timeUs;

                    // When mapped output passes the base by the full duration, video is marked
                    // ended so the reader stops reading it. With base 0, duration 10,000,000 and
                    // mapped time 10,033,000, video ends, and this sample is still written.
                    if (timeUs - videoBaseUs > durationUs) {
                        sampleReader.setVideoEof(true);
                    }
                }

                // Percent of the duration covered. For example, base 1,000,000, time 6,000,000 and
                // duration 10,000,000 give 50.
                videoProgress = (int) ((timeUs - videoBaseUs) * 100 / durationUs);
                muxer.writeSampleData(track, buf, info);
            } else if (track == audioTrack) { //audio
                if (audioBaseUs == -1) {
                    audioBaseUs = timeUs;
                }
                // The guard yields 0 for audio-only input, where durationUs stays 0.
                audioProgress = durationUs > 0 ? (int) ((timeUs - audioBaseUs) * 100 / durationUs) : 0;
                muxer.writeSampleData(track, buf, info);
            }
            if (progressCallback != null) {
                // With both tracks the smaller value is reported, so progress follows whichever track lags.
                int progress = audioTrack == -1 ? videoProgress
                        : (videoTrack == -1 ? audioProgress : Math.min(audioProgress, videoProgress));
                progressCallback.onProgress(progress);
            }
        }

        @Override
        public void onSampleFinished(boolean isCancelled) {
            // Release runs first, so the muxer is already released when onFinish or onCancel is
            // called.
            release();
            if (isCancelled) {
                if (progressCallback != null) {
                    progressCallback.onCancel();
                }
            } else {
                if (progressCallback != null) {
                    progressCallback.onFinish();
                }
            }
        }
    };


    public interface TransformCallback {
        void onProgress(int progress);  //进度

        void onFinish();  //完成

        void onCancel();  //取消

        void onError(); //出错
    }


    private interface SampleListener {
        void onSample(ByteBuffer byteBuf, MediaCodec.BufferInfo bufferInfo, int trackIndex);
        void onSampleFinished(boolean isCancel);
    }

    /**
     * A thread that interleaves samples from the audio and video extractors and calls the listener
     * synchronously for each sample.
     */
    private class SampleReader extends Thread {
        private MediaExtractor audioExtractor;
        private MediaExtractor videoExtractor;
        private MediaCodec.BufferInfo bufferInfo;
        private boolean cancelled;
        private boolean audioEof = false;
        private boolean videoEof = false;
        private SampleListener listener;

        public SampleReader(MediaExtractor audio, MediaExtractor video) {
            audioExtractor = audio;
            videoExtractor = video;
            bufferInfo = new MediaCodec.BufferInfo();
        }

        public void setCancelled(boolean cancel) {
            this.cancelled = cancel;
        }

        public void setListener(SampleListener listener) {
            this.listener = listener;
        }

        /**
         * Called from the listener on this same thread, so it takes effect on the next pass of the
         * loop.
         */
        public void setVideoEof(boolean value) {
            videoEof = value;
        }

        public void seekVideo(long posUs) {
            // Seeking to the previous sync sample keeps the video starting on a key frame, which
            // can lie before posUs.
            videoExtractor.seekTo(posUs, MediaExtractor.SEEK_TO_PREVIOUS_SYNC);
        }

        /**
         * Fills the shared bufferInfo for the sample at the extractor's current position and
         * returns the extractor's own track index, not the muxer's.
         */
        private int readSample(MediaExtractor extractor, ByteBuffer buffer) {
            int size = extractor.readSampleData(buffer, 0);
            long timeUs = extractor.getSampleTime();
            int sampleTrack = extractor.getSampleTrackIndex();
            bufferInfo.size = size;
            bufferInfo.offset = 0;
            bufferInfo.flags = extractor.getSampleFlags();
            bufferInfo.presentationTimeUs = timeUs;
            return sampleTrack;
        }

        @Override
        public void run() {
            // One 512 KiB buffer is reused for every sample of both tracks. This works because
            // onSample is called synchronously and writes the sample before the next read.
            ByteBuffer buffer = ByteBuffer.allocate(512 * 1024);
            int sampleTrack;
            while (true) {
                // One sample from each track per pass keeps the two tracks advancing together in
                // the muxer.
                if (!audioEof) {
                    sampleTrack = readSample(audioExtractor, buffer);
                    // advance() returns false after the last sample, and the sample already read
                    // is still delivered below.
                    audioEof = !audioExtractor.advance();
                    // readSampleData returns a negative size when there is no sample, so empty
                    // reads are skipped.
                    if (bufferInfo.size > 0 && listener != null) {
                        listener.onSample(buffer, bufferInfo, audioTrack);
                    }
                }

                if (!videoEof) {
                    sampleTrack = readSample(videoExtractor, buffer);
                    videoEof = !videoExtractor.advance();
                    if (bufferInfo.size > 0 && listener != null) {
                        listener.onSample(buffer, bufferInfo, videoTrack);
                    }
                }

                if ((videoEof && audioEof) || cancelled) {
                    break;
                }
            }
            // Called once after the loop, with the cancel flag telling the listener which callback
            // to make.
            if (listener != null) {
                listener.onSampleFinished(cancelled);
            }
        }
    }
}
