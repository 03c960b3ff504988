/*
 * Joins a list of clips into one MPEG-4 file by copying their compressed samples into a MediaMuxer
 * without re-encoding them. prepare checks the paths and, when there is more than one input, opens
 * the first readable clip with a ClipExtractor and creates the muxer. With a single input, combine
 * only copies the file on a background thread. Otherwise extractor callbacks deliver track formats
 * and samples; samples that arrive before the muxer can start are cloned into pending queues and
 * written later. Each clip's timestamps are shifted by the end time of the clips already written,
 * and each finished clip starts the next one until none remain, when onFinish is posted to the
 * main thread.
 */
package com.garbeto.media.shortvideo.combine;

import android.annotation.TargetApi;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.os.Build;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import com.garbeto.media.capability.Capability;
import com.garbeto.media.shortvideo.buffer.BufferChunk;
import com.garbeto.media.shortvideo.probe.DurationProbe;
import com.garbeto.media.utils.FileUtil;
import com.garbeto.media.utils.Logger;
import com.garbeto.media.utils.MediaUtil;
import com.garbeto.media.utils.WeakHandler;

import java.io.File;
import java.nio.ByteBuffer;
import java.util.LinkedList;
import java.util.List;

/**
 * This Class can combine videos
 */

@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
public class VideoCombiner implements ClipExtractor.ExtractListener{
    public static final String TAG = "VideoCombiner";

    /**
     * Result codes returned by prepare.
     */
    public static final int NO_ERROR = 0;
    public static final int ERROR_INPUT_PATH = 11;
    public static final int ERROR_OUTPUT_PATH = 12;
    public static final int ERROR_MUXER = 13;

    private List<String> inputPaths;
    private String outputPath;
    private ClipExtractor clipExtractor;

    private boolean prepared;
    /**
     * Index of the next path that startNextClip will try; it moves past clips that fail to
     * prepare.
     */
    private int clipIndex;
    private boolean muxerStarted;

    private WeakHandler mainHandler;
    private OnVideoCombineListener listener;

    /**
     * Microseconds added to every sample time of the current clip: the largest time written across
     * the clips before it.
     */
    private long clipOffset;
    /**
     * Last written output times in microseconds, one per track; 0 means nothing has been written
     * for that track yet.
     */
    private long lastVideoPts;
    private long lastAudioPts;

    private boolean idle = true;
    /**
     * A disabled track gets no muxer track, and its samples are dropped in onVideoData or
     * onAudioData.
     */
    private boolean copyVideo = true;
    private boolean copyAudio = true;

    private MediaMuxer muxer;
    private MediaFormat videoFormat;
    private MediaFormat audioFormat;
    private int videoTrack;
    private int audioTrack;

    /**
     * Parallel queues in which the info and the buffer at the same position belong together; they
     * fill only while the muxer has not started.
     */
    private LinkedList<ByteBuffer> pendingVideoBuffers;
    private LinkedList<MediaCodec.BufferInfo> pendingVideoInfos;
    private LinkedList<ByteBuffer> pendingAudioBuffers;
    private LinkedList<MediaCodec.BufferInfo> pendingAudioInfos;

    public VideoCombiner() {
        // Posting to the main looper makes onFinish arrive on the main thread, whichever thread
        // finished the work.
        mainHandler = new WeakHandler(Looper.getMainLooper());
    }

    public void setInputPaths(List<String> inputPaths) {
        this.inputPaths = inputPaths;
    }

    public void setOutputPath(String outputPath) {
        this.outputPath = outputPath;
    }

    public void setListener(OnVideoCombineListener listener) {
        this.listener = listener;
    }

    /**
     * Must be set before the formats arrive, because startMuxerIfReady waits only for the formats
     * of enabled tracks.
     */
    public void copyVideoAudio(boolean copyVideo, boolean copyAudio) {
        this.copyVideo = copyVideo;
        this.copyAudio = copyAudio;
    }

    /**
     * Returns NO_ERROR or one of the error codes. The clip index and stored formats are reset so
     * prepare can run again after a finish. ERROR_INPUT_PATH is also returned when no input has a
     * usable track.
     */
    public int prepare() {
        int result;
        checkDecoderSupport();
        clipIndex = 0;
        videoFormat = null;
        audioFormat = null;
        if(inputPaths == null || inputPaths.size() == 0) {
            result = ERROR_INPUT_PATH;
            Logger.debug(TAG, "Prepare fail, no input path");
        } else if(TextUtils.isEmpty(outputPath)) {
            result = ERROR_OUTPUT_PATH;
            Logger.debug(TAG, "Prepare fail, no output path");
        } else {
            Log.i(TAG, "prepare combine videos:" + inputPaths.size());
            if(inputPaths.size() > 1) {//多于1个文件才有必要混合
                if(!startNextClip()) {
                    result = ERROR_INPUT_PATH;
                    Logger.debug(TAG, "Prepare fail, no input path");
                    return result;
                }
                try {
                    muxer = new MediaMuxer(outputPath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
                } catch (Exception e) {
                    e.printStackTrace();
                    result = ERROR_MUXER;
                    Logger.debug(TAG, "Prepare fail, fail to start muxer");
                    return result;
                }
            }

            // The pending queues are created only on success; combine checks prepared before it
            // touches them.
            prepared = true;
            pendingVideoBuffers = new LinkedList<>();
            pendingVideoInfos = new LinkedList<>();
            pendingAudioBuffers = new LinkedList<>();
            pendingAudioInfos = new LinkedList<>();
            result = NO_ERROR;
            Logger.debug(TAG, "Prepare success");
        }
        return result;
    }

    /**
     * Acts only once per successful prepare and only while no combine is running.
     */
    public void combine() {
        if(prepared && idle) {
            lastVideoPts = 0L;
            lastAudioPts = 0L;
            clipOffset = 0L;
            pendingVideoBuffers.clear();
            pendingVideoInfos.clear();
            pendingAudioBuffers.clear();
            pendingAudioInfos.clear();
            if(inputPaths.size() == 1) {
                Log.i(TAG, "Combine finished with one video.");
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // The copy's duration comes from probing the target file and goes to
                        // onFinish with cancelled set to false.
                        File source = new File(inputPaths.get(0));
                        File target = new File(outputPath);
                        FileUtil.copyFile(source, target);
                        final long duration = new DurationProbe(target.getPath(), false).getDuration();
                        idle = true;
                        prepared = false;
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                if(listener != null) {
                                    listener.onFinish(false, duration);
                                }
                            }
                        });
                    }
                }).start();
            } else {
                // startNextClip makes a new ClipExtractor for each clip, so the listener is
                // attached again every time.
                clipExtractor.setListener(this);
                clipExtractor.start();
                Log.i(TAG, "Combine start");
            }
            idle = false;
        }
    }

    @Override
    public void onAudioFormat(MediaFormat outputFormat) {
        Logger.debug(TAG, "Audio format arrive.");
        audioFormat = outputFormat;
        startMuxerIfReady();
    }

    @Override
    public void onVideoFormat(MediaFormat outputFormat) {
        Logger.debug(TAG, "Video format arrive.");
        videoFormat = outputFormat;
        startMuxerIfReady();
    }

    /**
     * Synchronized because the audio and video threads both call into the muxer and the pending
     * queues. Empty samples and codec-config samples are skipped.
     */
    @Override
    public synchronized void onAudioData(ByteBuffer audioBuf, MediaCodec.BufferInfo audioInfo) {
        if(audioInfo.size != 0 && ((audioInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) == 0
                && copyAudio)) {
            writeAudio(audioBuf, audioInfo);
        }
    }

    @Override
    public synchronized void onVideoData(ByteBuffer videoBuf, MediaCodec.BufferInfo videoInfo) {
        if(videoInfo.size != 0 && (videoInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) == 0
                && copyVideo) {
            writeVideo(videoBuf, videoInfo);
        }
    }

    /**
     * Runs on the extractor's last thread. Example: clip one ends with video at 3,000,000 us and
     * audio at 2,980,000 us, so clipOffset becomes 3,000,000. Clip two's first video sample at 0
     * shifts to 3,000,000, and the spacing rule in writeVideo then moves it to 3,009,643.
     */
    @Override
    public void onExtractFinish(boolean cancelled) {
        Logger.debug(TAG, "One Clip combine finish.");
        clipOffset = lastVideoPts > lastAudioPts ? lastVideoPts : lastAudioPts;
        if(cancelled) {
            notifyFinish(cancelled, clipOffset);
        } else {
            // Setting both tracks to the same offset makes the next clip's audio and video start
            // from one common point.
            lastVideoPts = clipOffset;
            lastAudioPts = clipOffset;
            if(startNextClip()) {
                clipExtractor.setListener(this);
                clipExtractor.start();
            } else {
                Logger.debug(TAG, "All Clips combine finish.");
                // The offset is in microseconds at this point; notifyFinish turns it into
                // milliseconds.
                notifyFinish(false, clipOffset);
            }
            Logger.debug(TAG, "Clips start time: " + clipOffset);
        }
    }

    // Creates and releases an AVC decoder once.
    private void checkDecoderSupport() {
        if(!Capability.isSupported()) {
            return;
        }
        MediaCodec decoder = null;

        try {
            decoder = MediaCodec.createDecoderByType("video/avc");
        } catch (Throwable e) {
            Logger.error(TAG, Log.getStackTraceString(e));
        } finally {
            try {
                if(null != decoder) {
                    decoder.release();
                }
            } catch (Throwable e) {
                Logger.error(TAG, Log.getStackTraceString(e));
            }
        }
    }

    /**
     * Tries paths from clipIndex onward and skips any whose prepare does not return 0. Returns
     * false once the list is used up, leaving clipExtractor set to the last instance tried.
     */
    private boolean startNextClip() {
        while(clipIndex != inputPaths.size()) {
            clipExtractor = new ClipExtractor();
            clipExtractor.setPath(inputPaths.get(clipIndex));
            int errorCode = clipExtractor.prepare();
            clipIndex++;
            if(errorCode == 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Resets the state so prepare must run again before the next combine. Example: a pts of
     * 3,009,643 us gives a reported duration of 3009.
     */
    private void notifyFinish(final boolean cancelled, long pts) {
        idle = true;
        prepared = false;
        clipIndex = 0;
        releaseMuxer();
        final long duration = pts / 1000;
        if(listener != null) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onFinish(cancelled, duration);
                }
            });
        }
    }

    /**
     * A muxer track can be added only with its format, so this waits until every enabled track has
     * one. Example: with copyAudio false it starts as soon as the video format arrives. The queued
     * samples are then written in arrival order with the offset applied.
     */
    private synchronized void startMuxerIfReady() {
        if(muxerStarted || (videoFormat == null && copyVideo) || (audioFormat == null && copyAudio)) {
            return;
        }

        if(copyVideo) {
            videoTrack = muxer.addTrack(videoFormat);
        }

        if(copyAudio) {
            audioTrack = muxer.addTrack(audioFormat);
        }

        muxer.start();
        muxerStarted = true;

        if(copyVideo) {
            flushPendingVideo();
        }

        if(copyAudio) {
            flushPendingAudio();
        }
        Log.d(TAG, "Combine Muxer start,VT:" + videoTrack + ", AT:" + audioTrack);
    }

    private synchronized void releaseMuxer() {
        if(muxer != null) {
            try {
                muxer.release();
            } catch (Exception e) {
                e.printStackTrace();
            }
            muxer = null;
        }
        Log.d(TAG, "Muxer Release.");
        muxerStarted = false;
    }

    /**
     * Before the muxer starts, samples are queued. After it starts, a sample that is not more than
     * 9643 us past the last one is moved to exactly 9643 us past it, so written times keep
     * increasing. Example: last 100,000, incoming 105,000, written at 109,643. When lastVideoPts
     * is 0, the sample keeps its own time.
     */
    private synchronized void writeVideo(ByteBuffer videoBuf, MediaCodec.BufferInfo videoInfo) {
        if(!muxerStarted) {
            cacheVideo(videoBuf, videoInfo);
        } else {
            videoInfo.presentationTimeUs += clipOffset;
            if(videoInfo.presentationTimeUs > lastVideoPts + 9643L
                    || lastVideoPts == 0) {
                lastVideoPts = videoInfo.presentationTimeUs;
            } else {
                videoInfo.presentationTimeUs = lastVideoPts + 9643L;
                lastVideoPts = videoInfo.presentationTimeUs;
            }
            try {
                muxer.writeSampleData(videoTrack, videoBuf, videoInfo);
            } catch (IllegalArgumentException e) {
                // Rethrown with the track index added so the failing track is visible in the
                // message.
                throw new IllegalArgumentException(e.getMessage() + "[vt:" + videoTrack + "]");
            }
        }
    }

    private synchronized void cacheVideo(ByteBuffer videoBuf, MediaCodec.BufferInfo videoInfo) {
        // A copy is needed because the extractor reuses its buffer for the next sample.
        BufferChunk bufferChunk = MediaUtil.clone(videoBuf,videoInfo);
        pendingVideoInfos.add(bufferChunk.info);
        pendingVideoBuffers.add(bufferChunk.data);
    }

    /**
     * Runs after muxerStarted is set, so each queued sample goes straight to the muxer through the
     * normal offset and spacing rule.
     */
    private synchronized void flushPendingVideo() {
        while(true) {
            MediaCodec.BufferInfo videoInfo = pendingVideoInfos.poll();
            if(videoInfo != null) {
                ByteBuffer buffer = pendingVideoBuffers.poll();
                writeVideo(buffer, videoInfo);
            } else {
                return;
            }
        }
    }

    /**
     * Audio uses the same offset and 9643 us spacing rule as video, tracked separately in
     * lastAudioPts.
     */
    private synchronized void writeAudio(ByteBuffer audioBuf, MediaCodec.BufferInfo audioInfo) {
        if(!muxerStarted) {
            cacheAudio(audioBuf, audioInfo);
        } else {
            audioInfo.presentationTimeUs += clipOffset;
            if(audioInfo.presentationTimeUs > lastAudioPts + 9643L
                    || lastAudioPts == 0) {
                lastAudioPts = audioInfo.presentationTimeUs;
            } else {
                audioInfo.presentationTimeUs = lastAudioPts + 9643L;
                lastAudioPts = audioInfo.presentationTimeUs;
            }
            try {
                muxer.writeSampleData(audioTrack, audioBuf, audioInfo);
            } catch (IllegalArgumentException e) {
                throw new IllegalArgumentException(e.getMessage() + "[at:" + audioTrack + "]");
            }
        }
    }

    private synchronized void cacheAudio(ByteBuffer audioBuf, MediaCodec.BufferInfo audioInfo) {
        BufferChunk bufferChunk = MediaUtil.clone(audioBuf,audioInfo);
        pendingAudioInfos.add(bufferChunk.info);
        pendingAudioBuffers.add(bufferChunk.data);
    }

    private synchronized void flushPendingAudio() {
        while(true) {
            MediaCodec.BufferInfo audioInfo = pendingAudioInfos.poll();
            if(audioInfo != null) {
                ByteBuffer buffer = pendingAudioBuffers.poll();
                writeAudio(buffer, audioInfo);
            } else {
                return;
            }
        }
    }

    /**
     * The listener is detached before cancelling, so the finish is reported here once the
     * extractor has stopped. ClipExtractor.cancel blocks until its threads exit.
     */
    public void cancel() {
        // The finish is reported with the larger of the two last written times, the same measure
        // onExtractFinish uses.
        if(!idle) {
            if(clipExtractor != null) {
                clipExtractor.setListener(null);
                clipExtractor.cancel();
                notifyFinish(true, lastVideoPts > lastAudioPts ? lastVideoPts : lastAudioPts);
            }
            Log.i(TAG, "cancel combine");
        }
    }

    public interface OnVideoCombineListener {
        void onFinish(boolean cancelled, long duration);
    }
}
