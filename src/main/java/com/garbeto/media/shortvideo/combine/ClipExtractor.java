/*
 * Reads every sample of one media file on two worker threads, one per track, and hands each
 * track's format and each sample to an ExtractListener. prepare opens a separate MediaExtractor
 * for audio and for video and records which tracks exist. start then launches a thread for each
 * present track, and each thread sends its format, replays its samples from the beginning and
 * marks its track done. When every present track is done, onExtractFinish fires once and the
 * object drops back to unprepared, so prepare must run again before another start. cancel sets a
 * flag the threads check after each sample, then waits for both threads to exit.
 */
package com.garbeto.media.shortvideo.combine;

import android.annotation.TargetApi;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.os.Build;
import android.text.TextUtils;

import com.garbeto.media.utils.Logger;
import com.garbeto.media.utils.MediaUtil;

import java.nio.ByteBuffer;

/**
 * This class extracts the audio and video samples of one clip
 */
@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
public class ClipExtractor {
    /**
     * File to read; prepare returns 1 without opening anything when this is null or empty.
     */
    private String path;
    private boolean prepared = false;
    private boolean hasAudio;
    private boolean hasVideo;
    /**
     * Stays -1 when no audio track is selected or when opening the extractor throws; prepare reads
     * -1 as "track absent".
     */
    private int audioTrack = -1;
    private int videoTrack = -1;
    private MediaExtractor videoExtractor;
    private MediaExtractor audioExtractor;

    private AudioExtractThread audioThread;
    private VideoExtractThread videoThread;

    private ExtractListener listener;

    /**
     * Both flags start true and are set false by start; checkFinished ignores the flag of a track
     * the clip lacks.
     */
    private boolean audioDone = true;
    private boolean videoDone = true;
    /**
     * True between runs: start only proceeds when this is true, and checkFinished sets it back to
     * true after the last track ends.
     */
    private boolean idle = true;
    /**
     * Written by cancel on the caller's thread and read by both extract threads after each sample
     * they deliver.
     */
    private boolean cancelled = false;

    public void setPath(String path) {
        this.path = path;
    }

    public void setListener(ExtractListener listener) {
        this.listener = listener;
    }

    /**
     * Returns 0 on success, 1 for an empty path and 2 when neither track was found. Each extractor
     * is opened in its own try block, so a failure on one track still leaves the other usable; the
     * exception is only printed and that track index stays -1.
     */
    public int prepare() {
        int errorCode = 1;
        if (!TextUtils.isEmpty(path)) {
            try {
                audioExtractor = MediaUtil.createExtractor(path);
                audioTrack = MediaUtil.getAndSelectAudioTrackIndex(audioExtractor);
            } catch (Exception e) {
                e.printStackTrace();
            }

            try {
                videoExtractor = MediaUtil.createExtractor(path);
                videoTrack = MediaUtil.getAndSelectVideoTrackIndex(videoExtractor);
            } catch (Exception e) {
                e.printStackTrace();
            }

            // Example: in an audio-only file videoTrack stays -1 and audioTrack becomes the
            // selected index, so only hasAudio is set and the method returns 0.
            if (audioTrack == -1 && videoTrack == -1) {
                errorCode = 2;
                Logger.debug("VideoClipExtractor", "Prepare fail, no track");
            } else {
                if (audioTrack != -1) {
                    hasAudio = true;
                }

                if (videoTrack != -1) {
                    hasVideo = true;
                }
                prepared = true;
                errorCode = 0;
            }
        }
        return errorCode;
    }

    /**
     * Runs only after a successful prepare and while no run is active. The video thread is started
     * before the audio thread, and both threads call the same listener.
     */
    public void start() {
        if (prepared && idle) {
            idle = false;
            cancelled = false;
            audioDone = false;
            videoDone = false;
            if (hasVideo) {
                videoThread = new VideoExtractThread();
                videoThread.start();
            }

            if (hasAudio) {
                audioThread = new AudioExtractThread();
                audioThread.start();
            }
        }
    }

    /**
     * Blocks until both threads have exited, so the listener's onExtractFinish(true) has already
     * run on the thread that finished last.
     */
    public void cancel() {
        if (!idle) {
            cancelled = true;
            if (videoThread != null) {
                try {
                    videoThread.join();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }

            if (audioThread != null) {
                try {
                    audioThread.join();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * The method is synchronized so that when both threads finish at the same moment each sees the
     * other's flag, and only one of them passes checkFinished.
     */
    private synchronized void onVideoDone() {
        videoDone = true;
        checkFinished();
    }

    private synchronized void onAudioDone() {
        audioDone = true;
        checkFinished();
    }

    private void checkFinished() {
        // Example: for a video-only clip hasAudio is false, so the finish fires as soon as
        // videoDone is set, whatever audioDone holds.
        if (!idle && (audioDone || !hasAudio) && (videoDone || !hasVideo)) {
            idle = true;
            // The threads release their extractors after this point, so clearing prepared keeps
            // start from reusing them without a new prepare.
            prepared = false;
            if (listener != null) {
                listener.onExtractFinish(cancelled);
            }
        }
    }

    private class VideoExtractThread extends Thread {
        @Override
        public void run() {
            // The format reaches the listener before any sample data, so the listener can set
            // itself up first.
            MediaFormat videoFormat = videoExtractor.getTrackFormat(videoTrack);
            if (listener != null) {
                listener.onVideoFormat(videoFormat);
            }
            videoExtractor.seekTo(0, MediaExtractor.SEEK_TO_PREVIOUS_SYNC);
            // One 500 KiB buffer is reused for every sample, so the next read overwrites it; a
            // listener that keeps the data must copy it during the callback.
            ByteBuffer videoBuf = ByteBuffer.allocate(500 * 1024);
            MediaCodec.BufferInfo videoInfo = new MediaCodec.BufferInfo();

            boolean lastVideoFlag = false;
            do {
                int size = videoExtractor.readSampleData(videoBuf, 0);
                long presentationTimeUs = videoExtractor.getSampleTime();
                int flags = videoExtractor.getSampleFlags();
                videoInfo.size = size;
                videoInfo.offset = 0;
                videoInfo.flags = flags;
                videoInfo.presentationTimeUs = presentationTimeUs;
                if (listener != null) {
                    listener.onVideoData(videoBuf, videoInfo);
                }

                // The loop ends when advance reports the end of the track. The cancel flag is read
                // only after a sample has been delivered, so at least one sample is always sent.
                boolean done = !videoExtractor.advance();
                lastVideoFlag = cancelled;
                done |= lastVideoFlag;
                if (done) {
                    break;
                }
            } while (true);
            // The done callback runs before the extractor is released, so the listener's finish
            // handling runs while this extractor is still open.
            onVideoDone();
            videoExtractor.release();
        }
    }

    private class AudioExtractThread extends Thread {
        @Override
        public void run() {
            MediaFormat audioFormat = audioExtractor.getTrackFormat(audioTrack);
            if (listener != null) {
                listener.onAudioFormat(audioFormat);
            }
            audioExtractor.seekTo(0, MediaExtractor.SEEK_TO_PREVIOUS_SYNC);
            // The audio path uses a reused 5 KiB buffer, so the same copy rule holds for audio
            // samples.
            ByteBuffer audioBuf = ByteBuffer.allocate(5 * 1024);
            MediaCodec.BufferInfo audioInfo = new MediaCodec.BufferInfo();

            do {
                int size = audioExtractor.readSampleData(audioBuf, 0);
                long presentationTimeUs = audioExtractor.getSampleTime();
                int flags = audioExtractor.getSampleFlags();
                audioInfo.size = size;
                audioInfo.offset = 0;
                audioInfo.flags = flags;
                audioInfo.presentationTimeUs = presentationTimeUs;
                if (listener != null) {
                    listener.onAudioData(audioBuf, audioInfo);
                }

                boolean done = !audioExtractor.advance();
                // Cancellation is checked after each sample is delivered, as it is in the video
                // loop.
                done |= cancelled;
                if (done) {
                    break;
                }
            } while (true);

            onAudioDone();
            audioExtractor.release();
        }
    }

    /**
     * Every callback runs on an extract thread. Video and audio callbacks can interleave from two
     * threads, and onExtractFinish runs on whichever thread finishes last.
     */
    public interface ExtractListener {
        void onVideoFormat(MediaFormat outputFormat);

        void onVideoData(ByteBuffer videoBuf, MediaCodec.BufferInfo videoInfo);

        void onAudioFormat(MediaFormat outputFormat);

        void onAudioData(ByteBuffer audioBuf, MediaCodec.BufferInfo audioInfo);

        void onExtractFinish(boolean cancelled);
    }
}
