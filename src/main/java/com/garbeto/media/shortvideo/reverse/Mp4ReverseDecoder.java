/*
 * Decodes a video backward in chunks that each start at a key frame, reporting every rendered
 * frame by its distance from the end time. Starting from endPtsUs, the worker thread finds a sync
 * sample at least 0.5 s earlier, decodes forward until output reaches the target time, then makes
 * that key frame the next target and repeats. It stops when a chunk's key frame is not after the
 * first key frame of the file. The worker thread owns the codec once started: it alone stops and
 * releases it, either at the end or when the cancel flag set by stop() is seen. Call setListener
 * before start(), and hand in a codec that is configured but not started.
 */
package com.garbeto.media.shortvideo.reverse;

import android.annotation.TargetApi;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.os.Build;
import android.util.Log;

import com.garbeto.media.utils.Logger;

import java.nio.ByteBuffer;

@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
class Mp4ReverseDecoder {

    /**
     * Started by start(), but stopped and released only by the worker thread.
     */
    private MediaCodec codec;
    private DecodeThread decodeThread;

    /**
     * The extractor must already have the video track selected; the codec is started later in
     * start(), not here.
     */
    Mp4ReverseDecoder(MediaExtractor extractor, MediaCodec decoder, long endPtsUs) {
        extractor.seekTo(0, MediaExtractor.SEEK_TO_PREVIOUS_SYNC);

        this.codec = decoder;

        decodeThread = new DecodeThread(codec, extractor, endPtsUs);
    }

    public void setListener(DecodeListener listener) {
        decodeThread.setListener(listener);
    }

    /**
     * The codec is started before the thread so that getInputBuffers() in run() is called on a
     * started codec.
     */
    public void start() {
        codec.start();
        decodeThread.start();
    }

    /**
     * Only raises a flag; the thread notices it when it handles its next output buffer, releases
     * the codec and reports onVideoDecodeFinish(true).
     */
    public void stop() {
        decodeThread.setCancelled(true);
    }

    private static class DecodeThread extends Thread {

        private MediaCodec decoder;
        private MediaExtractor extractor;
        private DecodeListener listener;
        private boolean cancelled;
        private boolean released;

        private ByteBuffer[] inputBuffers;

        private MediaCodec.BufferInfo bufferInfo;

        /**
         * Time of the first sync sample in the file; chunks whose key frame is at or before it are
         * the last.
         */
        private long startTime;
        /**
         * End of the reversed range; reported frame times are measured back from it.
         */
        private long endTime;
        /**
         * Output at or past this time ends the current chunk.
         */
        private long targetTime;
        /**
         * Sync sample where the current chunk starts, which also becomes the next chunk's target.
         */
        private long keyframeTime;

        private boolean inputEos;

        DecodeThread(MediaCodec decoder, MediaExtractor extractor, long endPtsUs) {
            this.decoder = decoder;
            this.bufferInfo = new MediaCodec.BufferInfo();
            this.extractor = extractor;
            this.endTime = endPtsUs;
        }

        void setCancelled(boolean cancelled) {
            this.cancelled = cancelled;
        }

        public void setListener(DecodeListener listener) {
            this.listener = listener;
        }

        @Override
        public void run() {
            inputBuffers = decoder.getInputBuffers();

            // startTime must be read before seekTo moves the extractor to the first chunk's key
            // frame.
            seekToStart();
            seekTo(endTime);

            // Alternates one feed and one drain step, each waiting up to 12 ms, until release()
            // sets released.
            while (!released) {
                queueInputSample();
                drainOutput();
            }
        }

        public void seekToStart() {
            // Seeking forward from 0 lands on the first sync sample, whose time becomes startTime.
            extractor.seekTo(0, MediaExtractor.SEEK_TO_NEXT_SYNC);
            startTime = extractor.getSampleTime();
        }

        public void seekTo(long ptsUs) {
            // A target of 0 leaves nothing earlier to decode, so only input is closed and no seek
            // or flush happens.
            if (ptsUs == 0) {
                inputEos = true;
            } else {
                inputEos = false;

                targetTime = ptsUs;

                // Find an earlier key frame time
                keyframeTime = findKeyframeBefore(ptsUs);

                // Flush the codec after seeking
                decoder.flush();
            }
        }

        /**
         * Steps 500000 µs back from ptsUs, clamped to 0, and seeks to the sync sample at or before
         * that point. For a 1 s key frame spacing and ptsUs 2000000, target is 1500000 and the
         * result is the sync sample at 1000000. If the sync found is not before ptsUs, it retries
         * another 0.5 s further back; the target drops each time and stops at 0, so the recursion
         * ends.
         */
        private long findKeyframeBefore(long ptsUs) {
            long target = ptsUs - 500000L;
            if (target <= 0
                    ) {
                target = 0;
            }
            extractor.seekTo(target, MediaExtractor.SEEK_TO_PREVIOUS_SYNC);
            long syncTime = extractor.getSampleTime();
            if (ptsUs <= syncTime && target != 0) {
                return findKeyframeBefore(target);
            }
            return syncTime;
        }

        private void queueInputSample() {
            if (!inputEos) {
                // Waits up to 12000 µs; with no free buffer nothing is queued and the next loop
                // pass tries again.
                int inputIndex = decoder.dequeueInputBuffer(12000);
                if (inputIndex >= 0) {
                    ByteBuffer buffer = inputBuffers[inputIndex];
                    buffer.clear();

                    int sampleSize = extractor.readSampleData(buffer, 0);
                    long presentationTimeUs = extractor.getSampleTime();

                    // Input keeps flowing past targetTime; the chunk is cut on the output side
                    // when a frame reaches targetTime, and seekTo then flushes what was queued.
                    if (sampleSize >= 0) {
                        int flags = 0;
                        // Only positive extractor flags are passed to the codec; otherwise the
                        // flags stay 0.
                        if (extractor.getSampleFlags() > 0) {
                            flags = extractor.getSampleFlags();
                        }
                        // When the extractor has no next sample, end of stream is sent with this
                        // sample so the codec flushes its remaining frames.
                        inputEos = !extractor.advance();
                        if (inputEos) {
                            flags |= MediaCodec.BUFFER_FLAG_END_OF_STREAM;
                            Logger.log("LfMedia", "Input video finish.");
                        }
                        decoder.queueInputBuffer(inputIndex, 0, sampleSize, presentationTimeUs, flags);
                    } else {
                        // No sample was read, so end of stream is queued on its own.
                        inputEos = true;
                        decoder.queueInputBuffer(inputIndex, 0, 0, presentationTimeUs, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                        Logger.log("LfMedia", "Input video finish.");
                    }
                }
            }
        }

        private void drainOutput() {
            int outputIndex = decoder.dequeueOutputBuffer(bufferInfo, 12000L);
            if (outputIndex >= 0) {
                if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
                    decoder.releaseOutputBuffer(outputIndex, false);
                } else if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                    decoder.releaseOutputBuffer(outputIndex, false);
                    if (listener != null) {
                        listener.onVideoGopEnd();
                    }
                    if (cancelled) {
                        release();
                        if (listener != null) {
                            listener.onVideoDecodeFinish(true);
                        }
                    } else if (keyframeTime > startTime) {
                        seekTo(keyframeTime);
                    } else {
                        release();
                        if (listener != null) {
                            listener.onVideoDecodeFinish(false);
                        }
                    }
                } else {
                    // Empty buffers are released without rendering and are not reported.
                    boolean render = bufferInfo.size != 0;
                    long presentationTimeUs = bufferInfo.presentationTimeUs;

                    decoder.releaseOutputBuffer(outputIndex, render);

                    if (listener != null && render) {
                        // Converts to time from the end; with endTime 5000000 and a frame at
                        // 4200000 the listener gets 800000.
                        long time = endTime - presentationTimeUs;
                        listener.onVideoDecode(time);
                    }

                    // Frames within a chunk come out in forward order; the chunk ends at the first
                    // frame at or past targetTime.
                    boolean endOfGop = presentationTimeUs >= targetTime;
                    if (endOfGop) {
                        Log.d("Test", "Gop end");
                        if (listener != null) {
                            listener.onVideoGopEnd();
                        }
                        if (keyframeTime > startTime) {
                            seekTo(keyframeTime);
                        } else {
                            release();
                            if (listener != null) {
                                listener.onVideoDecodeFinish(false);
                            }
                        }
                    }

                    // Cancellation is checked after every frame that is not config or end of
                    // stream, so stop() takes effect within one decoded frame.
                    if (cancelled) {
                        release();
                        if (listener != null) {
                            listener.onVideoDecodeFinish(true);
                        }
                    }
                }
            }
        }

        /**
         * Setting released ends the run loop after the current step; the codec cannot be used
         * afterward.
         */
        private void release() {
            Logger.log("Mp4ReverseDecoder", "Release mediacodec.");
            released = true;

            decoder.stop();
            decoder.release();
        }
    }

    interface DecodeListener {
        /**
         * Receives endTime minus the frame time, not the raw presentation time.
         */
        void onVideoDecode(long presentationTimeUs);

        /**
         * Called once per chunk, either when output reaches targetTime or at codec end of stream.
         */
        void onVideoGopEnd();

        void onVideoDecodeFinish(boolean cancelled);
    }
}
