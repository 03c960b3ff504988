/*
 * Encodes raw audio with a MediaCodec using two worker threads linked by an unbounded queue.
 * queueBuffer splits each caller buffer into pieces no larger than maxInputSize and queues them as
 * BufferChunks. InputThread takes the chunks and copies them into codec input buffers, while
 * OutputThread drains the encoded output to an AudioEncodeListener. A chunk carrying the
 * end-of-stream flag ends InputThread, and when that flag reaches the output, OutputThread stops
 * and releases the codec and ends. stop waits for both threads, so it returns only after end of
 * stream has passed through.
 */
package com.garbeto.media.shortvideo.audio;

import android.annotation.TargetApi;
import android.media.MediaCodec;
import android.media.MediaFormat;

import com.garbeto.media.shortvideo.buffer.BufferChunk;
import com.garbeto.media.utils.Logger;
import com.garbeto.media.utils.MediaUtil;

import java.nio.ByteBuffer;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Audio encoder with MediaCodec
 */

@TargetApi(18)
public class AudioEncoder {

    private MediaCodec codec;
    private InputThread inputThread;
    private OutputThread outputThread;
    private LinkedBlockingQueue<BufferChunk> queue;
    /**
     * Largest byte count a single chunk may carry, read from the format's KEY_MAX_INPUT_SIZE,
     * which the format must contain.
     */
    private int maxInputSize;

    public AudioEncoder(MediaCodec codec, MediaFormat format) {

        this.codec = codec;
        queue = new LinkedBlockingQueue<>();
        inputThread = new InputThread(codec, queue);
        outputThread = new OutputThread(codec);
        maxInputSize = format.getInteger(MediaFormat.KEY_MAX_INPUT_SIZE);
    }

    public void start() {

        // The codec is started before the threads because both fetch its buffer arrays as soon as
        // they run.
        codec.start();
        inputThread.start();
        outputThread.start();
    }

    public void setEncodeListener(AudioEncodeListener listener) {

        outputThread.setListener(listener);
    }

    public void stop(boolean reclaimed) {

        // Only records the value later passed to onEncodeFinished; it does not end the threads,
        // and the joins below wait with no time limit until an end-of-stream chunk has gone
        // through.
        outputThread.setStopRequested(reclaimed);
        try {
            inputThread.join();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        Logger.log("AudioEncoder", "InputThread joined.");

        try {
            outputThread.join();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        Logger.log("AudioEncoder", "OutputThread joined.");
    }

    public void queueBuffer(ByteBuffer buffer, MediaCodec.BufferInfo bufferInfo) {

        int size = bufferInfo.size;
        int offset = bufferInfo.offset;

        // The do-while queues at least one chunk, so a buffer of size 0, such as one that only
        // carries the end-of-stream flag, still reaches the codec.
        do {
            int byteBufferSize = size;
            // Example: size 10000 with maxInputSize 4096 gives chunks of 4096, 4096 and 1808 bytes
            // at offset, offset+4096 and offset+8192, each with the original pts and flags.
            if (byteBufferSize > maxInputSize) {
                Logger.log("AudioEncoder", "Max min buffer size reached.");
                byteBufferSize = maxInputSize;
            }
            MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
            info.set(offset, byteBufferSize, bufferInfo.presentationTimeUs, bufferInfo.flags);
            BufferChunk bufferChunk = MediaUtil.clone(buffer, info);

            try {
                // The queue is unbounded, so put never waits on the encoder; if it is interrupted,
                // the chunk is dropped and the loop moves on.
                queue.put(bufferChunk);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            offset += byteBufferSize;
            size -= byteBufferSize;
        } while (size > 0);
    }

    private static class InputThread extends Thread {

        private LinkedBlockingQueue<BufferChunk> queue;
        private MediaCodec codec;

        InputThread(MediaCodec encoder, LinkedBlockingQueue<BufferChunk> queue) {

            this.codec = encoder;
            this.queue = queue;
        }

        @Override
        public void run() {

            ByteBuffer[] inputBuffers = codec.getInputBuffers();
            ByteBuffer sourceBuffer;
            BufferChunk chunk;
            MediaCodec.BufferInfo sourceInfo;
            int inputBufferIndex;

            while (true) {
                // An input buffer is claimed first and then held while take blocks for the next
                // chunk.
                inputBufferIndex = codec.dequeueInputBuffer(12000);
                if (inputBufferIndex >= 0) {
                    chunk = null;
                    try {
                        chunk = queue.take();
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }

                    // chunk is null only when take was interrupted; the claimed buffer is then
                    // sent as end of stream and the thread ends.
                    if (chunk == null) {
                        Logger.log("AudioEncoder", "encode input audioData is null.");
                        codec.queueInputBuffer(inputBufferIndex, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                        break;
                    }

                    sourceInfo = chunk.info;
                    sourceBuffer = chunk.data;
                    // Working on a duplicate leaves the chunk's own position and limit untouched
                    // while the bytes from offset to offset plus size are copied.
                    sourceBuffer = sourceBuffer.duplicate();
                    ByteBuffer targetBuffer = inputBuffers[inputBufferIndex];
                    targetBuffer.clear();
                    sourceBuffer.position(sourceInfo.offset);
                    sourceBuffer.limit(sourceInfo.offset + sourceInfo.size);
                    targetBuffer.position(0);
                    targetBuffer.put(sourceBuffer);

                    // The data now starts at 0 in the codec buffer, so offset 0 is queued together
                    // with the chunk's size, pts and flags.
                    codec.queueInputBuffer(inputBufferIndex, 0, sourceInfo.size, sourceInfo.presentationTimeUs, sourceInfo.flags);
                    // The end-of-stream chunk is the last one this thread handles; anything queued
                    // after it is not read.
                    if ((chunk.info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                        Logger.log("AudioEncoder", "encode input eos.");
                        break;
                    }
                }
            }
        }
    }

    private static class OutputThread extends Thread {

        /**
         * Written by the caller thread through stop and read by this thread, hence volatile.
         */
        private volatile boolean stopRequested;
        private MediaCodec codec;
        private MediaCodec.BufferInfo bufferInfo;
        private AudioEncodeListener listener;

        OutputThread(MediaCodec encoder) {

            this.codec = encoder;
            bufferInfo = new MediaCodec.BufferInfo();
        }

        void setStopRequested(boolean stopRequested) {

            this.stopRequested = stopRequested;
        }

        void setListener(AudioEncodeListener listener) {

            this.listener = listener;
        }

        @Override
        public void run() {

            ByteBuffer encodedBuffer;
            ByteBuffer[] encoderOutputBuffers = codec.getOutputBuffers();
            int outputBufferIndex;
            MediaFormat mediaFormat;

            while (true) {
                // Waits up to 12000 µs per poll; an index that is neither a buffer nor one of the
                // two notices handled below, such as a timeout, just loops.
                outputBufferIndex = codec.dequeueOutputBuffer(bufferInfo, 12000);
                if (outputBufferIndex >= 0) {

                    // The config buffer is returned at once and the loop polls again.
                    if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
                        // Codec config data is not passed to the listener.
                        codec.releaseOutputBuffer(outputBufferIndex, false);
                        continue;
                    }

                    encodedBuffer = encoderOutputBuffers[outputBufferIndex];
                    if (listener != null) {
                        // The listener gets the codec's own buffer, which is returned to the codec
                        // right after, so it must copy any bytes it keeps.
                        listener.onAudioEncode(encodedBuffer, bufferInfo);
                    }
                    codec.releaseOutputBuffer(outputBufferIndex, false);

                    if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                        if (listener != null) {
                            // onEncodeFinished gets the last value passed to stop, or false if
                            // stop was never called; the codec is stopped and released after it,
                            // so this encoder cannot run again.
                            listener.onEncodeFinished(stopRequested);
                        }
                        codec.stop();
                        codec.release();
                        Logger.log("AudioEncoder", "encode output eos.");
                        break;
                    }
                } else if (outputBufferIndex == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
                    encoderOutputBuffers = codec.getOutputBuffers();
                } else if (outputBufferIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                    mediaFormat = codec.getOutputFormat();
                    if (listener != null) {
                        listener.onAudioFormatChange(mediaFormat);
                    }
                }
            }
        }
    }
}
