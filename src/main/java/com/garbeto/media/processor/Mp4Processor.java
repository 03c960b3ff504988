/*
 * Writes encoded video and audio samples into an MP4 file through MediaMuxer. The format callbacks
 * store each track's format, and the muxer starts only once every needed format has arrived;
 * samples that come earlier are queued and written when it starts. While video is needed, audio is
 * always queued and is written interleaved, flushed before each video sample with a later
 * timestamp. Timestamps are rewritten so each track rises by at least 9643 microseconds per
 * sample, and the span since the first written timestamp is reported as duration. The file path
 * must be set before the muxer starts, because it is opened then.
 */
package com.garbeto.media.processor;

import android.annotation.TargetApi;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.os.Build;

import com.garbeto.media.shortvideo.buffer.BufferChunk;
import com.garbeto.media.utils.Logger;
import com.garbeto.media.utils.MediaUtil;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.LinkedList;

/**
 * Transform media data to mp4 file
 */

@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
public class Mp4Processor implements IProcessor {
    public static final String TAG = "Mp4Processor";
    private MediaMuxer muxer;
    private String filePath;
    private boolean needVideo, needAudio;
    private MediaFormat videoFormat, audioFormat;
    /**
     * Decides whether incoming samples are queued or written; set after the tracks are added,
     * cleared on release.
     */
    private volatile boolean muxerStarted;
    /**
     * Last rewritten timestamp per track; startPts is the first written timestamp of either track,
     * with 0 meaning nothing written yet.
     */
    private long videoPts = 0, audioPts = 0, startPts;
    private boolean firstFrame;
    /**
     * Data and info queues are appended and polled together, so entries at the same position
     * belong to one sample.
     */
    private LinkedList<ByteBuffer> videoBuffers, audioBuffers;
    private LinkedList<MediaCodec.BufferInfo> videoInfos, audioInfos;
    private ProgressListener updateListener;

    private int videoTrack, audioTrack;


    public Mp4Processor() {
        needVideo = true;
        needAudio = true;
        firstFrame = true;
        videoBuffers = new LinkedList<ByteBuffer>();
        videoInfos = new LinkedList<>();
        audioBuffers = new LinkedList<ByteBuffer>();
        audioInfos = new LinkedList<>();
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public void setUpdateListener(ProgressListener updateListener) {
        this.updateListener = updateListener;
    }

    @Override
    public void start() {
        // Resets the timestamps, then starts the muxer at once if the needed formats are already
        // known.
        videoPts = 0;
        audioPts = 0;
        startPts = 0;
        tryStartMuxer();
    }

    @Override
    public void stop() {
        // Remaining queued samples are written before the muxer is released; firstFrame is reset
        // so the next session logs its first frame again.
        releaseMuxer();
        firstFrame = true;
        Logger.log(TAG, "Stop Pts: " + videoPts);
    }

    @Override
    public void pause() {

    }

    @Override
    public void resume() {

    }

    @Override
    public void release() {

    }

    @Override
    public void onAudioFormatChange(MediaFormat audioFormat) {
        handleAudioFormat(audioFormat);
    }

    @Override
    public void onVideoFormatChange(MediaFormat videoFormat) {
        handleVideoFormat(videoFormat);
    }

    @Override
    public void onVideoData(ByteBuffer videoBuf, MediaCodec.BufferInfo info) {
        // Empty buffers and codec-config buffers are skipped; the muxer gets the track setup
        // through addTrack instead.
        if (info.size != 0 && (info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) == 0) {
            writeVideo(videoBuf, info);
        }
    }

    @Override
    public void onAudioData(ByteBuffer audioBuf, MediaCodec.BufferInfo info) {
        if (info.size != 0 && (info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) == 0) {
            // With video needed, audio is never written directly, so flushAudioBefore can place it
            // in timestamp order between video frames.
            if (needVideo) {
                cacheAudio(audioBuf, info);
            } else {
                writeAudio(audioBuf, info);
            }
        }
    }

    private synchronized void handleVideoFormat(MediaFormat videoFormat) {
        Logger.log(TAG, "Video Format Come");
        this.videoFormat = videoFormat;
        tryStartMuxer();
    }

    private synchronized void handleAudioFormat(MediaFormat audioFormat) {
        Logger.log(TAG, "Audio Format Come");
        this.audioFormat = audioFormat;
        tryStartMuxer();
    }

    public synchronized long getDuration() {
        // Timestamps are in microseconds, so this gives milliseconds: audioPts 3,500,000, videoPts
        // 3,200,000 and startPts 1,000,000 give 2500.
        return (Math.max(audioPts, videoPts) - startPts) / 1000;
    }

    @Override
    public void setNeedVideoAudio(boolean needVideo, boolean needAudio) {
        this.needVideo = needVideo;
        this.needAudio = needAudio;
    }

    private synchronized void tryStartMuxer() {
        if (!muxerStarted && (videoFormat != null || !needVideo) && (audioFormat != null || !needAudio)) {
            try {
                // On IOException the muxer is not created and nothing starts; a later format
                // callback or start call tries again.
                muxer = new MediaMuxer(filePath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
            } catch (IOException e) {
                e.printStackTrace();
            }
            if (muxer != null) {
                if (needVideo) {
                    videoTrack = muxer.addTrack(videoFormat);
                }
                if (needAudio) {
                    audioTrack = muxer.addTrack(audioFormat);
                }
                muxer.start();
                muxerStarted = true;
                Logger.log(TAG, "Muxer start.");
                // Only the video queue is flushed here, because each video write first flushes the
                // queued audio that comes before it.
                if (needVideo) {
                    flushVideoCache();
                } else if (needAudio) {
                    flushAudioCache();
                }
                Logger.log(TAG, "Buffer End");
            }
        }
    }

    private synchronized void releaseMuxer() {
        // If the muxer never started, queued video is discarded rather than written.
        if (needVideo && muxerStarted) {
            flushVideoCache();
        }
        videoInfos.clear();
        videoBuffers.clear();
        // Each queued audio sample is polled and written if a muxer exists, otherwise dropped.
        if (needAudio) {
            flushAudioCache();
        }
        if (muxer != null) {
            try {
                // Release errors are only printed, so the muxer reference and started flag are
                // still reset.
                muxer.release();
            } catch (Exception e) {
                e.printStackTrace();
            }
            muxer = null;
        }
        Logger.log(TAG, "Muxer Release.");
        muxerStarted = false;
    }

    private synchronized void writeVideo(ByteBuffer videoBuffer, MediaCodec.BufferInfo info) {
        if (muxer != null || !muxerStarted) {
            if (!muxerStarted) {
                cacheVideo(videoBuffer, info);
            } else {
                if (needAudio) {
                    // Audio older than this video frame is written first to keep the two tracks
                    // interleaved.
                    flushAudioBefore(info);
                }
                // With videoPts 1,000,000, an input of 1,005,000 becomes 1,009,643, while
                // 1,020,000 is kept as is.
                if (info.presentationTimeUs > (videoPts + 9643)) {
                    videoPts = info.presentationTimeUs;
                } else {
                    videoPts = videoPts + 9643;
                }
                if (startPts == 0) {
                    startPts = videoPts;
                }
                // The caller's BufferInfo is changed in place to carry the rewritten timestamp.
                info.presentationTimeUs = videoPts;
                if (firstFrame) {
                    Logger.log(TAG, "First frame pts: " + videoPts);
                    firstFrame = false;
                }
                muxer.writeSampleData(videoTrack, videoBuffer, info);
                if (updateListener != null) {
                    updateListener.onProgress(getDuration());
                }
            }
        }
    }

    private synchronized void cacheVideo(ByteBuffer videoBuffer, MediaCodec.BufferInfo info) {
        // The chunk from MediaUtil.clone is queued as a data and info pair.
        BufferChunk chunk = MediaUtil.clone(videoBuffer, info);
        videoInfos.add(chunk.info);
        videoBuffers.add(chunk.data);
    }

    private synchronized void flushAudioBefore(MediaCodec.BufferInfo info) {
        MediaCodec.BufferInfo audioInfo;
        // Stops at the first queued audio sample whose timestamp is not earlier than the video
        // frame.
        while ((audioInfo = audioInfos.peek()) != null && audioInfo.presentationTimeUs < info.presentationTimeUs) {
            writeAudio(audioBuffers.poll(), audioInfos.poll());
        }
    }

    private synchronized void flushVideoCache() {
        MediaCodec.BufferInfo videoInfo;
        while ((videoInfo = videoInfos.poll()) != null) {
            writeVideo(videoBuffers.poll(), videoInfo);
        }
    }

    private synchronized void writeAudio(ByteBuffer audioBuffer, MediaCodec.BufferInfo info) {
        // Without a muxer the sample is silently dropped.
        if (muxer != null) {
            if (!muxerStarted) {
                cacheAudio(audioBuffer, info);
            } else {
                if (info.presentationTimeUs > (audioPts + 9643)) {
                    audioPts = info.presentationTimeUs;
                } else {
                    audioPts = audioPts + 9643;
                }
                if (startPts == 0) {
                    startPts = audioPts;
                }
                info.presentationTimeUs = audioPts;
                muxer.writeSampleData(audioTrack, audioBuffer, info);
                if (updateListener != null) {
                    updateListener.onProgress(getDuration());
                }
            }
        }
    }

    private synchronized void cacheAudio(ByteBuffer audioBuffer, MediaCodec.BufferInfo info) {
        BufferChunk chunk = MediaUtil.clone(audioBuffer, info);
        audioInfos.add(chunk.info);
        audioBuffers.add(chunk.data);
    }

    private synchronized void flushAudioCache() {
        MediaCodec.BufferInfo audioInfo;
        while ((audioInfo = audioInfos.poll()) != null) {
            writeAudio(audioBuffers.poll(), audioInfo);
        }
    }

    /**
     * Receives the duration in milliseconds after every written sample.
     */
    public interface ProgressListener {
        void onProgress(long duration);
    }
}
