/*
 * Combines the audio track of one file and the video track of another into an MP4 through
 * MediaMuxer. Audio runs through an AudioTransformer, and video samples are copied by a
 * SampleReader thread. Both report their format and then wait on muxerReady until
 * startMuxerIfReady has the formats it needs, has added the tracks and has started the muxer. Each
 * sample is written straight to the muxer, progress is the lower of the two track percentages, and
 * finishIfDone releases everything once both sides have finished.
 */
package com.garbeto.media.shortvideo.compose;

import android.annotation.TargetApi;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.util.Log;

import com.garbeto.media.capability.Capability;
import com.garbeto.media.shortvideo.transcode.audio.AudioTransformer;
import com.garbeto.media.shortvideo.probe.DurationProbe;
import com.garbeto.media.utils.Logger;
import com.garbeto.media.utils.MediaUtil;

import java.nio.ByteBuffer;
import java.util.concurrent.atomic.AtomicBoolean;

@TargetApi(18)
public class TrackMuxer {
    private static final String TAG = TrackMuxer.class.getName();

    private long durationMs;
    private String audioPath;
    private String videoPath;
    private String outputPath;
    private MediaMuxer muxer;

    private MuxListener muxListener;

    private MediaExtractor audioExtractor;
    private MediaExtractor videoExtractor;
    private SampleReader sampleReader;

    private MediaFormat audioFormat = null;
    private MediaFormat videoFormat = null;
    private AudioTransformer audioTransformer = null;

    /**
     * Serves as the monitor both track threads wait on; it is set once, when the muxer has started
     * or failed to be created.
     */
    private final AtomicBoolean muxerReady = new AtomicBoolean(false);
    /**
     * Written by the audio thread and read by the video thread, so progress can report the slower
     * track.
     */
    private int audioProgress = 0;
    private int videoProgress = 0;

    /**
     * Holds the extractor's track index after start(), then the muxer's track index once
     * startMuxerIfReady has added the track.
     */
    private int videoTrack = -1;
    private int audioTrack = -1;

    private boolean hasAudio = false;
    private boolean hasVideo = false;
    private boolean forceReencode = false;
    /**
     * While true, audio samples are dropped. It is set when there is no audio track, when the
     * audio format cannot be muxed, and when the muxer could not be created.
     */
    private boolean audioSkipped = false;
    private boolean audioFinished = false;
    private boolean videoFinished = false;
    private boolean wasCancelled = false;
    /**
     * Set when MediaMuxer creation fails. Video samples are then dropped, and finishIfDone sends
     * no further callback because onError has already been sent.
     */
    private boolean muxFailed = false;


    //音频转码对象
    private AudioTransformer.AudioDataCallback audioListener = new AudioTransformer.AudioDataCallback() {

        // First presentation time seen on this track, so progress counts from the track's own
        // start rather than from zero.
        private long firstTimeUs = -1;

        @Override
        public void onAudioData(ByteBuffer byteBuf, MediaCodec.BufferInfo info) {
            // Blocks until the muxer has started, because MediaMuxer only accepts writeSampleData
            // after start().
            awaitMuxerReady();
            if (!audioSkipped) {
                long timeUs = info.presentationTimeUs;
                if (firstTimeUs == -1) {
                    firstTimeUs = timeUs;
                }

                // Progress is the elapsed presentation time since this track's first sample, times
                // 100, divided by durationMs.
                audioProgress = (int) ((timeUs - firstTimeUs) * 100 / durationMs);
                muxer.writeSampleData(audioTrack, byteBuf, info);

                if (muxListener != null) {
                    muxListener.onProgress(Math.min(audioProgress, videoProgress));
                }
            }
        }

        @Override
        public void onAudioFormatChange(MediaFormat format) {
            audioFormat = format;
            startMuxerIfReady();
        }

        @Override
        public void onAudioFinished(boolean cancelled) {
            audioFinished = true;
            finishIfDone(cancelled);
        }

    };


    //视频分离对象
    private SampleListener videoListener = new SampleListener() {

        private long firstTimeUs = -1;

        @Override
        public void onSample(ByteBuffer byteBuf, MediaCodec.BufferInfo info) {
            awaitMuxerReady();
            if (muxFailed) {
                return;
            }
            long timeUs = info.presentationTimeUs;
            if (firstTimeUs == -1) {
                firstTimeUs = timeUs;
            }

            videoProgress = (int) ((timeUs - firstTimeUs) * 100 / durationMs);
            muxer.writeSampleData(videoTrack, byteBuf, info);

            if (muxListener != null) {
                int progress = videoProgress;
                // Audio progress is combined only when an audio track was found, so video-only
                // output reports video progress alone.
                if (audioTrack != -1) {
                    progress = Math.min(audioProgress, videoProgress);
                }
                muxListener.onProgress(progress);
            }
        }

        @Override
        public void onFinished(boolean cancelled) {
            videoFinished = true;
            finishIfDone(cancelled);
        }

        @Override
        public void onFormat(MediaFormat format) {
            videoFormat = format;
            startMuxerIfReady();
        }

    };

    //构造函数
    public TrackMuxer(String audioPath, String videoPath, String outPath) {
        this.audioPath = audioPath;
        this.videoPath = videoPath;
        this.outputPath = outPath;
        if (Capability.needsReencode()) {
            forceReencode = true;
        }
    }

    //打开音视频轨道并开始合成
    public void start() {
        if (audioPath == null || outputPath == null || videoPath == null) {
            Logger.error(TAG, "start fail, path is null");
            if (muxListener != null) {
                muxListener.onError();
            }
            return;
        }

        // A failure here is only logged. The check below lets a missing audio track through and
        // fails only when an extractor or the video track is missing.
        try {
            audioExtractor = MediaUtil.createExtractor(audioPath);
            audioTrack = MediaUtil.getAndSelectAudioTrackIndex(audioExtractor);
        } catch (Exception e) {
            Logger.error(TAG, Log.getStackTraceString(e));
        }

        try {
            videoExtractor = MediaUtil.createExtractor(videoPath);
            videoTrack = MediaUtil.getAndSelectVideoTrackIndex(videoExtractor);
        } catch (Exception e) {
            Logger.error(TAG, Log.getStackTraceString(e));
        }

        // Fails when an extractor could not be created or the video file has no video track.
        if (audioExtractor == null || videoExtractor == null || videoTrack == -1) {
            Logger.error(TAG, "transform video fail, no track");
            if (muxListener != null) {
                muxListener.onError();
            }
            return;
        }

        if (audioTrack != -1) {
            hasAudio = true;
        }
        if (videoTrack != -1) {
            hasVideo = true;
            // The audio transformer is cut to the range from 0 to this duration in microseconds,
            // so audio longer than the video is trimmed to it.
            durationMs = new DurationProbe(videoPath, false).getDuration();
        }

        if (audioTrack != -1) {
            MediaFormat inputFormat = audioExtractor.getTrackFormat(audioTrack);

            audioTransformer = new AudioTransformer(audioExtractor, inputFormat);
            audioTransformer.cutRange(0, durationMs * 1000);
            audioTransformer.setListener(audioListener);
            audioTransformer.setForceReencode(forceReencode);
            audioTransformer.start();
        } else {
            // With no audio track, the audio side counts as finished at once, so finishIfDone
            // waits only for the video reader.
            hasAudio = false;
            audioFinished = true;
            audioSkipped = true;
        }

        sampleReader = new SampleReader(videoExtractor);
        sampleReader.setListener(videoListener);
        sampleReader.start();
    }

    public void cancel() {
        // Only the video reader is told to stop; its onFinished then reports cancelled, which
        // finishIfDone carries into onCancelled.
        sampleReader.setEndOfStream(true);
    }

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

    /**
     * Called from both track threads. Only the call that sees both tracks done releases resources
     * and reports. The run counts as cancelled if either call reported it.
     */
    private synchronized void finishIfDone(boolean cancelled) {
        wasCancelled |= cancelled;
        if (audioFinished && videoFinished) {
            // Resources are released before any callback, including when the muxer failed.
            release();

            if (muxFailed) {
                return;
            }
            if (wasCancelled) {
                if (muxListener != null) {
                    muxListener.onCancelled();
                }
            } else {
                if (muxListener != null) {
                    muxListener.onSuccess();
                }
            }
        }
    }

    public void setMuxListener(MuxListener listener) {
        this.muxListener = listener;
    }

    private void awaitMuxerReady() {
        synchronized (muxerReady) {
            // A thread arriving after the muxer is ready skips the wait; one arriving earlier
            // sleeps until signalMuxerReady notifies it.
            if (!muxerReady.get()) {
                try {
                    muxerReady.wait();
                } catch (InterruptedException e) {
                }
            }
        }
    }

    private void signalMuxerReady() {
        synchronized (muxerReady) {
            if (!muxerReady.get()) {
                muxerReady.set(true);
                muxerReady.notifyAll();
            }
        }
    }

    private synchronized void startMuxerIfReady() {
        // Both track threads call this method, and the null check makes sure the muxer is created
        // and started only once.
        if (muxer != null) {
            return;
        }

        // Creation waits for the video format and, when audio exists, the audio format too,
        // because every track must be added before MediaMuxer.start().
        if ((!hasAudio || audioFormat != null) && videoFormat != null) {

            try {
                muxer = new MediaMuxer(outputPath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
            } catch (Exception ex) {
                Logger.error(TAG, Log.getStackTraceString(ex));
                if (muxListener != null) {
                    muxListener.onError();
                }
                try {
                    if (muxer != null) {
                        muxer.release();
                    }
                } catch (Exception e) {
                }
                // On failure, both tracks stop writing: audio is skipped and the video reader is
                // told to end. The ready signal still fires so neither thread stays blocked.
                muxer = null;
                muxFailed = true;
                audioSkipped = true;
                sampleReader.setEndOfStream(true);
                signalMuxerReady();
                return;
            }

            if (hasVideo) {
                // Replaces the extractor index with the muxer's track index, which is what
                // writeSampleData expects.
                videoTrack = muxer.addTrack(videoFormat);
            }

            if (audioFormat != null) {
                String audioMime = audioFormat.getString(MediaFormat.KEY_MIME);
                ByteBuffer extraBuf = audioFormat.getByteBuffer("csd-0");
                // Audio with this mime type or without csd-0 is not added. Its samples are
                // skipped, so the mux continues with video only.
                if (audioMime.equals("audio/ffmpeg") || extraBuf == null) {
                    hasAudio = false;
                    audioSkipped = true;
                }

                if (hasAudio) {
                    audioTrack = muxer.addTrack(audioFormat);
                }
            }
            muxer.start();
            signalMuxerReady();
        }
    }

    public static interface MuxListener {
        void onCancelled();

        void onProgress(int progress);

        void onError();

        void onSuccess();
    }

    private interface SampleListener {
        void onFormat(MediaFormat newFormat);

        void onSample(ByteBuffer byteBuf, MediaCodec.BufferInfo info);

        void onFinished(boolean cancelled);
    }

    /**
     * Copies video samples unchanged from the extractor on its own thread and hands them to the
     * listener until the track ends or an end is requested.
     */
    private class SampleReader extends Thread {
        private MediaExtractor extractor;
        private MediaCodec.BufferInfo bufferInfo;
        private SampleListener listener;

        private boolean finished = false;
        /**
         * Set from another thread through setEndOfStream and checked once per loop pass, so
         * stopping takes effect after the current sample.
         */
        private boolean endRequested;

        public SampleReader(MediaExtractor inputExtractor) {
            extractor = inputExtractor;
            bufferInfo = new MediaCodec.BufferInfo();
        }

        public void setEndOfStream(boolean end) {
            endRequested = end;
        }

        public void setListener(SampleListener listener) {
            this.listener = listener;
        }

        private int readSample(MediaExtractor extractor, ByteBuffer byteBuf) {
            int sampleSize = extractor.readSampleData(byteBuf, 0);
            long presentationTimeUs = extractor.getSampleTime();
            int trackIndex = extractor.getSampleTrackIndex();

            // readSampleData returns a negative size when no sample is left, and run() skips such
            // a result through its size check.
            bufferInfo.size = sampleSize;
            bufferInfo.offset = 0;
            bufferInfo.flags = extractor.getSampleFlags();
            bufferInfo.presentationTimeUs = presentationTimeUs;

            return trackIndex;
        }

        @Override
        public void run() {
            // 512 << 10 is 524,288 bytes, and each sample must fit into this one reused buffer.
            ByteBuffer byteBuf = ByteBuffer.allocate(512 << 10);
            if (listener != null) {
                // The format is read before onFormat, because onFormat can lead to
                // startMuxerIfReady replacing videoTrack with the muxer's index.
                MediaFormat videoFormat = videoExtractor.getTrackFormat(videoTrack);
                listener.onFormat(videoFormat);
            }

            do {
                if (!finished) {
                    readSample(extractor, byteBuf);

                    // The sample just read stays in byteBuf and bufferInfo after advance(), so the
                    // last sample is still delivered when advance returns false.
                    finished = !extractor.advance();

                    if (bufferInfo.size > 0) {
                        if (listener != null) {
                            listener.onSample(byteBuf, bufferInfo);
                        }
                    }
                }
            } while (!(finished || endRequested));

            if (listener != null) {
                // Passing endRequested lets finishIfDone tell a cancelled run from a complete one.
                listener.onFinished(endRequested);
            }
        }
    }
}
