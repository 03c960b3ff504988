/*
 * Decodes compressed audio from an extractor over one or more time ranges and delivers PCM to an
 * AudioDecodeListener. InputThread seeks to each range and feeds samples to the codec, with
 * timestamps rebased so that the ranges follow one another from zero, and finally queues end of
 * stream. DecoderOutputThread drains decoded buffers to the listener until it sees end of stream,
 * then stops and releases the codec. Ranges, looping and the listener must be set before start(),
 * which starts the codec before both threads. The input thread releases the extractor whenever it
 * queues end of stream.
 */
package com.garbeto.media.shortvideo.transcode.audio;

import android.annotation.TargetApi;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.util.Log;

import com.garbeto.media.shortvideo.audio.AudioDecodeListener;
import com.garbeto.media.utils.Logger;

import java.nio.ByteBuffer;
import java.util.ArrayList;

/**
 * 可裁剪之音频解码器
 */
@TargetApi(18)
public class AudioCutDecoder {
    private MediaCodec codec;
    private InputThread inputThread;
    private DecoderOutputThread outputThread;

    public AudioCutDecoder(MediaCodec codec, MediaExtractor source) {
        this.codec = codec;
        this.inputThread = new InputThread(codec, source);
        this.outputThread = new DecoderOutputThread(codec);
    }

    /**
     * Wraps a single range in a one-element list.
     */
    public void decodeRange(long startTime, long endTime) {
        ArrayList<TimeRange> ranges = new ArrayList<>();
        ranges.add(new TimeRange(startTime, endTime));
        decodeRanges(ranges);
    }

    public void decodeRanges(ArrayList<TimeRange> ranges) {
        inputThread.setRanges(ranges);
    }

    public void setLoop(boolean loop) {
        inputThread.setLooping(loop);
    }

    public void start() {
        codec.start();
        inputThread.start();
        outputThread.start();
    }

    public void setListener(AudioDecodeListener listener) {
        outputThread.setListener(listener);
    }

    /**
     * The input thread sees the flag at its next advance and queues end of stream, which the
     * output thread then drains. The output thread's flag is only passed to onDecodeFinished, so
     * cancel returns after the listener has been told decoding finished.
     */
    public void cancel() {
        inputThread.setCancelled(true);
        outputThread.setCancelled(true);
        try {
            inputThread.join();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        Logger.debug("AudioCutDecoder", "InputThread joined.");
        try {
            outputThread.join();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        Logger.debug("AudioCutDecoder", "OutputThread joined.");
    }

    /**
     * Blocks until both threads end, for callers that let decoding run to completion.
     */
    public void awaitFinish() {
        if (inputThread != null) {
            try {
                inputThread.join();
            } catch (InterruptedException e) {
                Logger.error("AudioCutDecoder", "waitUnitFinish error:" + Log.getStackTraceString(e));
            }
        }
        if (outputThread != null) {
            try {
                outputThread.join();
            } catch (InterruptedException e) {
                Logger.error("AudioCutDecoder", "waitUnitFinish error:" + Log.getStackTraceString(e));
            }
        }

    }

    private static class DecoderOutputThread extends Thread {
        private MediaCodec codec;
        private MediaCodec.BufferInfo bufferInfo;
        private volatile boolean cancelled;
        private AudioDecodeListener listener;

        DecoderOutputThread(MediaCodec codec) {
            this.codec = codec;
            this.bufferInfo = new MediaCodec.BufferInfo();
        }

        void setCancelled(boolean cancel) {
            this.cancelled = cancel;
        }

        void setListener(AudioDecodeListener listener) {
            this.listener = listener;
        }

        @Override
        public void run() {
            // The buffer array is indexed by the dequeued output index and is refreshed on
            // INFO_OUTPUT_BUFFERS_CHANGED.
            ByteBuffer[] outputBuffers = codec.getOutputBuffers();
            while (true) {
                // The timeout is 12 ms. INFO_TRY_AGAIN_LATER matches none of the branches, so the
                // loop simply polls again.
                int outIndex = codec.dequeueOutputBuffer(bufferInfo, 12000);
                if (outIndex >= 0) {
                    // Codec config buffers carry no PCM, so they are returned without reaching the
                    // listener.
                    if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
                        codec.releaseOutputBuffer(outIndex, false);
                        continue;
                    }
                    ByteBuffer buffer = outputBuffers[outIndex];
                    if (listener != null) {
                        // The listener gets the codec's own buffer, which is released right after
                        // it returns, so any data it keeps must be copied first.
                        listener.onAudioDecode(buffer, bufferInfo);
                    }
                    codec.releaseOutputBuffer(outIndex, false);
                    // End of stream is checked after delivery, so the final buffer, even an empty
                    // one, still reaches the listener.
                    if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                        break;
                    }
                } else if (outIndex == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
                    outputBuffers = codec.getOutputBuffers();
                } else if (outIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                    MediaFormat format = codec.getOutputFormat();
                    if (listener != null) {
                        listener.onAudioFormatChanged(format);
                    }
                }
            }

            if (listener != null) {
                // The codec is stopped and released only after the listener returns.
                listener.onDecodeFinished(cancelled);
            }
            Logger.debug("AudioCutDecoder", "Decode finish");
            codec.stop();
            codec.release();
        }
    }

    private static class InputThread extends Thread {
        private MediaCodec codec;
        private MediaExtractor extractor;
        /**
         * Sum of the lengths of completed loops over the current range.
         */
        private long loopOffsetUs;
        /**
         * Sum of the durations of earlier ranges. presentationUs holds the latest rebased time and
         * is reused as the end-of-stream timestamp.
         */
        private long rangeOffsetUs;
        private long presentationUs;
        private volatile boolean cancelled;
        private ArrayList<TimeRange> ranges;
        private volatile boolean looping;

        InputThread(MediaCodec codec, MediaExtractor source) {
            this.codec = codec;
            this.extractor = source;
        }

        void setCancelled(boolean cancel) {
            this.cancelled = cancel;
        }

        void setRanges(ArrayList<TimeRange> ranges) {
            this.ranges = ranges;
        }

        public void setLooping(boolean looping) {
            this.looping = looping;
        }

        /**
         * Returns true when decoding must end, after end of stream has been queued and the
         * extractor released, and false to hand over to the next range.
         */
        private boolean feedRange(long startUs, long endUs, long duration, boolean lastRange) {
            extractor.seekTo(startUs, MediaExtractor.SEEK_TO_PREVIOUS_SYNC);
            ByteBuffer[] inputBuffers = codec.getInputBuffers();
            boolean customEof = false;
            long lastReadTime = 0;
            while (!customEof) {
                int inputIndex = codec.dequeueInputBuffer(12000);
                if (inputIndex >= 0) {

                    ByteBuffer buffer = inputBuffers[inputIndex];
                    buffer.clear();

                    int size = extractor.readSampleData(buffer, 0);
                    long timeUs = extractor.getSampleTime();
                    // getSampleTime gives -1 when there are no more samples, so only positive
                    // times are kept as the last real read time used for the loop length.
                    if (timeUs > 0) {
                        lastReadTime = timeUs;
                    }
                    // Times are rebased to the range start plus the loop offset and the durations
                    // of the earlier ranges. For example, start 2,000,000, sample 2,500,000 and
                    // offsets 0 give 500,000.
                    presentationUs = rangeOffsetUs + loopOffsetUs + timeUs - startUs;
                    boolean extractorEof = false;
                    // The limit is checked on rebased time, so a looping range also stops after
                    // duration. With duration 3,000,000, loop offset 2,900,000 and a sample
                    // 150,000 past start, the result 3,050,000 ends the range.
                    if (presentationUs - rangeOffsetUs >= duration) {
                        extractorEof = true;
                    } else if (timeUs >= endUs || timeUs < 0) {
                        // On passing the end, or running out of samples, looping seeks back and
                        // adds the played length to the loop offset. For example, start 2,000,000
                        // and last read 4,980,000 add 2,980,000.
                        if (looping) {
                            extractor.seekTo(startUs, MediaExtractor.SEEK_TO_PREVIOUS_SYNC);
                            loopOffsetUs += lastReadTime - startUs;
                            Logger.debug("AudioCutDecoder", "Input audio going to loop");
                            continue;
                        }
                        extractorEof = true;
                    }

                    // This check comes before the sample is queued. If there is no next sample or
                    // the decode was cancelled, the sample just read is dropped and an empty
                    // end-of-stream buffer ends the whole decode, even mid-range.
                    customEof = !extractor.advance() || cancelled;

                    if (customEof) {
                        codec.queueInputBuffer(inputIndex, 0, 0,
                                presentationUs, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                        if (customEof) {
                            Logger.debug("AudioCutDecoder", "Input audio finish");
                        } else { //interrupted
                            Logger.debug("AudioCutDecoder", "Input audio interrupted");
                        }
                        extractor.release();
                        return true; //end decode
                    }

                    if (extractorEof) {
                        if (lastRange) {
                            codec.queueInputBuffer(inputIndex, 0, 0,
                                    presentationUs, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                            extractor.release();
                            return true; //end decode
                        } else { //go to next range
                            // An empty buffer hands the dequeued input slot back without ending
                            // the stream, and the next range then seeks anew.
                            codec.queueInputBuffer(inputIndex, 0, 0, 0, 0);
                            return false;
                        }
                    }

                    if (size >= 0) {
                        // Samples before the range start, reached by seeking to the previous sync
                        // sample, are queued empty so the slot is returned without feeding data.
                        if (timeUs >= startUs) {
                            // A negative flag value is replaced by 0, and other flags such as the
                            // sync flag pass through.
                            int flags = extractor.getSampleFlags() > 0 ? extractor.getSampleFlags() : 0;
                            codec.queueInputBuffer(inputIndex, 0, size, presentationUs, flags);
                        } else {
                            codec.queueInputBuffer(inputIndex, 0, 0, 0, 0);
                        }
                    }
                }
            } //while (!customEof)
            return false;
        } //feedRange()

        @Override
        public void run() {
            // Only the last range queues end of stream when it hits its limit. Earlier ranges hand
            // over to the next one, whose times follow on after theirs.
            for (int i = 0; i < ranges.size(); i++) {
                TimeRange range = ranges.get(i);
                boolean eof = feedRange(range.startTime, range.endTime, range.duration,
                        (i == ranges.size() - 1));
                if (eof)
                    break;
                // The next range's times continue from this one's end. With ranges 1 to 3 s and 5
                // to 6 s, the sample at 5,000,000 becomes 2,000,000.
                rangeOffsetUs += range.duration;
            }
        }
    }//InputThread
}
