/*
 * Runs a caller-configured decoder from an extractor on its own thread; start launches it once
 * segments and listener are set. The loop feeds samples, jumps the extractor over gaps between
 * segments, and ends input after the last segment. It renders only output whose time falls inside
 * a segment and passes each rendered buffer to the listener, then calls onFinished once when the
 * loop ends. seekTo and signalEndOfStream only set flags the loop polls, so other threads may call
 * them. stop ends the loop, waits briefly for it and releases the codec, while the extractor stays
 * with the caller.
 */
package com.garbeto.media.shortvideo.transcode.audio;

import android.media.MediaCodec;
import android.media.MediaExtractor;

import com.garbeto.media.utils.Logger;

import java.nio.ByteBuffer;
import java.util.ArrayList;

/**
 * Decodes the selected video track onto the codec's output surface, one frame at a time on its
 * own thread, keeping only the samples inside the segments; each rendered frame is reported with
 * its source time.
 */
class VideoDecoder {
    private static final String TAG = "TranscodeVideoDecoder";

    interface VideoDecoderListener {
        void onDecoded(MediaCodec.BufferInfo info);

        void onFinished(boolean interrupted);
    }

    private final MediaExtractor extractor;
    private final MediaCodec decoder;
    /**
     * An empty list means no trimming: every sample is fed and every frame rendered, because
     * toJoinedTime then returns the time itself.
     */
    private ArrayList<TimeRange> segments = new ArrayList<>();
    private VideoDecoderListener listener;
    /**
     * These three are written by other threads and polled by the loop, hence volatile. A seekUs of
     * -1 means no seek is pending.
     */
    private volatile boolean stopped;
    private volatile boolean endRequested;
    private volatile long seekUs = -1;
    /**
     * Used only on the decode thread. It holds the segment start the extractor last jumped to, so
     * a key frame that lands before that start (still outside the segment) does not set off the
     * same jump again and again.
     */
    private long skipTargetUs = -1;
    private Thread thread;

    VideoDecoder(MediaExtractor extractor, MediaCodec decoder) {
        this.extractor = extractor;
        this.decoder = decoder;
    }

    void setSegments(ArrayList<TimeRange> segments) {
        this.segments = segments;
    }

    void setListener(VideoDecoderListener listener) {
        this.listener = listener;
    }

    void seekTo(long us) {
        seekUs = us;
    }

    void signalEndOfStream() {
        endRequested = true;
    }

    /**
     * Time on the joined timeline (gaps between segments taken out) of a source time inside a
     * segment; -1 outside all segments.
     */
    static long toJoinedTime(ArrayList<TimeRange> segments, long us) {
        if (segments == null || segments.isEmpty()) {
            return us;
        }
        long before = 0;
        for (TimeRange range : segments) {
            if (us >= range.startTime && us <= range.endTime) {
                // Ends are inclusive. Take segments [1000,2000] and [5000,6000] with durations of
                // 1000 each: 5500 gives 1000 + 500 + 1000 = 2500, and 1500 gives 1500. The first
                // segment's start is kept as the timeline's origin.
                return before + us - range.startTime + segments.get(0).startTime;
            }
            before += range.duration;
        }
        return -1;
    }

    /**
     * Start of the first segment after us, or -1 when none follows.
     */
    static long nextSegmentStart(ArrayList<TimeRange> segments, long us) {
        // Returns the first entry in list order whose start is after us, which is the nearest one
        // when the list is sorted by start.
        for (TimeRange range : segments) {
            if (range.startTime > us) {
                return range.startTime;
            }
        }
        return -1;
    }

    void start() {
        if (!segments.isEmpty()) {
            // Begins at the key frame at or before the first segment. Frames from there up to the
            // segment's start are dropped by the output check.
            extractor.seekTo(segments.get(0).startTime, MediaExtractor.SEEK_TO_PREVIOUS_SYNC);
        }
        // The decoder must already be configured; it is started right before the thread that feeds
        // it.
        decoder.start();
        thread = new Thread(new Runnable() {
            @Override
            public void run() {
                loop();
            }
        }, "lf-transcode-decode");
        thread.start();
    }

    private void loop() {
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        boolean inputDone = false;
        boolean outputDone = false;
        try {
            while (!stopped && !outputDone) {
                // A pending seek repositions the extractor and flushes the codec, which discards
                // all buffers in flight. Input is reopened even if end of stream was already
                // queued.
                if (seekUs >= 0) {
                    extractor.seekTo(seekUs, MediaExtractor.SEEK_TO_PREVIOUS_SYNC);
                    decoder.flush();
                    seekUs = -1;
                    skipTargetUs = -1;
                    inputDone = false;
                }
                if (!inputDone) {
                    int index = decoder.dequeueInputBuffer(10000);
                    if (index >= 0) {
                        long time = extractor.getSampleTime();
                        // A sample time of -1 means the extractor has run out. Any other time
                        // outside every segment gets skipped over.
                        if (time >= 0 && toJoinedTime(segments, time) < 0) {
                            long next = nextSegmentStart(segments, time);
                            if (next >= 0) {
                                // Suppose the jump to a segment starting at 5000 lands on a key
                                // frame at 4800. That sample is still outside, but next is 5000
                                // again and equals skipTargetUs, so the sample is fed as is
                                // instead of seeking once more.
                                if (next != skipTargetUs) {
                                    skipTargetUs = next;
                                    extractor.seekTo(next, MediaExtractor.SEEK_TO_PREVIOUS_SYNC);
                                    time = extractor.getSampleTime();
                                }
                            } else {
                                // No segment follows, so input ends here.
                                time = -1;
                            }
                        }
                        ByteBuffer buffer = decoder.getInputBuffer(index);
                        // An end request, or having no samples left, queues end of stream instead
                        // of data.
                        int size = time < 0 || endRequested ? -1 : extractor.readSampleData(buffer, 0);
                        if (size < 0) {
                            decoder.queueInputBuffer(index, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                            inputDone = true;
                        } else {
                            // The buffer keeps its source time, and that time is what onDecoded
                            // later sees in info.
                            decoder.queueInputBuffer(index, 0, size, time, 0);
                            extractor.advance();
                        }
                    }
                }
                int out = decoder.dequeueOutputBuffer(info, 10000);
                if (out >= 0) {
                    boolean end = (info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0;
                    long joined = toJoinedTime(segments, info.presentationTimeUs);
                    // Frames before a segment's start (decoded from the key frame ahead of it) or
                    // in a gap have a joined time of -1 and are dropped. Once end is requested,
                    // every frame is dropped.
                    boolean render = info.size > 0 && joined >= 0 && !endRequested;
                    decoder.releaseOutputBuffer(out, render);
                    if (render && listener != null) {
                        listener.onDecoded(info);
                    }
                    // After signalEndOfStream the loop finishes once input end of stream has been
                    // queued and one more output buffer arrives, without draining the decoder.
                    outputDone = end || (endRequested && inputDone);
                }
            }
        } catch (IllegalStateException e) {
            // A codec error ends the loop, and onFinished still runs, with stopped as it stands.
            Logger.error(TAG, "decode failed: " + e.getMessage());
        }
        if (listener != null) {
            listener.onFinished(stopped);
        }
    }

    void stop() {
        stopped = true;
        // join is skipped when stop is called on the decode thread (for example from a listener
        // callback), because the thread would wait on itself. The timeout bounds the wait at 1 s.
        if (thread != null && thread != Thread.currentThread()) {
            try {
                thread.join(1000);
            } catch (InterruptedException ignored) {
            }
        }
        try {
            // stop throws in states that don't allow it; release runs anyway.
            decoder.stop();
        } catch (IllegalStateException ignored) {
        }
        decoder.release();
    }
}
