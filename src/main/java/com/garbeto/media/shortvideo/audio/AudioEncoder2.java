/*
 * Encodes raw audio through a MediaCodec using two worker threads. enqueueInput cuts each caller
 * buffer into chunks no larger than the format's max input size and puts them on a blocking queue.
 * InputThread takes the chunks and copies them into codec input buffers, and OutputThread passes
 * encoded buffers to the listener until end of stream arrives. Call start before stop. stop
 * interrupts the input thread so that it queues an empty end-of-stream frame, then joins both
 * threads and frees the codec.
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

@TargetApi(18)
public class AudioEncoder2 {

    /**
     * Shared by the caller and both worker threads; stop frees it after a start, and release frees
     * it if start never ran.
     */
    private MediaCodec codec;
    /**
     * Unbounded queue from enqueueInput to InputThread, so put does not wait for space.
     */
    private LinkedBlockingQueue<BufferChunk> queue;
    private InputThread inputThread;
    private OutputThread outputThread;
    private int maxInputSize;
    private boolean started;

    public AudioEncoder2(MediaCodec codec, MediaFormat format) {
        this.codec = codec;
        queue = new LinkedBlockingQueue<>();
        inputThread = new InputThread(codec, queue);
        outputThread = new OutputThread(codec);
        // The format must carry KEY_MAX_INPUT_SIZE, and every queued chunk is cut to at most this
        // many bytes.
        maxInputSize = format.getInteger(MediaFormat.KEY_MAX_INPUT_SIZE);
    }

    public synchronized void start() {
        if (started) {
            return;
        }

        // The codec must be started before the threads call getInputBuffers or getOutputBuffers.
        codec.start();

        inputThread.start();
        outputThread.start();

        started = true;
    }

    public void setEncodeListener(AudioEncodeListener encodeListener) {
        outputThread.setEncodeListener(encodeListener);
    }

    public void setTimeoutListener(OutputTimeoutListener timeoutListener) {
        outputThread.setTimeoutListener(timeoutListener);
    }

    public synchronized void stop(boolean interrupted) {
        if (!started) {
            return;
        }

        // The interrupt makes queue.take in InputThread throw, and the thread then queues an
        // end-of-stream frame; if the thread is inside dequeueInputBuffer at that moment, the flag
        // stays set and the next take still throws.
        inputThread.interrupt();
        // The flag is handed to onEncodeFinished once the end-of-stream buffer comes out of the
        // codec.
        outputThread.setStopRequested(interrupted);

        try {
            inputThread.join();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        Logger.log("AudioEncode", "InputThread joined.");
        try {
            // OutputThread only ends when the end-of-stream frame queued by InputThread has passed
            // through the codec, so the order of these joins matters.
            outputThread.join();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        Logger.log("AudioEncode", "OutputThread joined.");
        // The codec is stopped only after neither thread uses it any more.
        codec.stop();
        codec.release();

        started = false;
    }

    /**
     * Frees the codec of an encoder that was never started; stop frees a started one.
     */
    public synchronized void release() {
        // A thread still in NEW means start never ran; after stop the thread is TERMINATED, so the
        // codec is not released a second time.
        if (inputThread.getState() == Thread.State.NEW) {
            codec.release();
        }
    }

    public void enqueueInput(ByteBuffer data, MediaCodec.BufferInfo info) {
        BufferChunk chunk;
        MediaCodec.BufferInfo chunkInfo;
        int offset = info.offset;
        int toWrite = info.size;
        int size;

        // split the input into chunks no larger than the codec's max input size
        do {
            // With a max of 4096 and a size of 10000, the chunks are 4096, 4096 and 1808 bytes,
            // and all of them share the same timestamp and flags. A size of 0 still yields one
            // empty chunk, so an empty end-of-stream buffer reaches the codec.
            if (toWrite > maxInputSize) {
                size = maxInputSize;
                Logger.log("AudioEncode", "Max min buffer size reached.");
            } else {
                size = toWrite;
            }

            chunkInfo = new MediaCodec.BufferInfo();
            chunkInfo.set(offset, size, info.presentationTimeUs, info.flags);
            chunk = MediaUtil.clone(data, chunkInfo);

            try {
                // If the calling thread is interrupted, this chunk is not queued and the loop goes
                // on to the next one.
                queue.put(chunk);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            offset += size;
            toWrite -= size;
        } while (toWrite > 0);
    }

    private static class InputThread extends Thread {

        private MediaCodec codec;
        private LinkedBlockingQueue<BufferChunk> queue;

        InputThread(MediaCodec codec, LinkedBlockingQueue<BufferChunk> queue) {
            this.codec = codec;
            this.queue = queue;
        }

        @Override
        public void run() {
            ByteBuffer dstBuf;
            ByteBuffer srcBuf;
            BufferChunk chunk;
            ByteBuffer[] inputBuffers = codec.getInputBuffers();

            while (true) {
                // The call waits up to 12000 µs for a free buffer and retries until one is free.
                // The queue is read only after a buffer is held, so a chunk always has somewhere
                // to go.
                int inputBufferIndex = codec.dequeueInputBuffer(12000L);
                if (inputBufferIndex >= 0) {
                    try {
                        chunk = queue.take();
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                        chunk = null;
                    }
                    if (chunk == null) {
                        // Interrupted while waiting: queue an empty frame flagged EOS and exit loop.
                        codec.queueInputBuffer(inputBufferIndex, 0, 0, 0L, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                        break;
                    } else {
                        MediaCodec.BufferInfo info = chunk.info;
                        // The duplicate gets its own position and limit, so the chunk's buffer is
                        // left unchanged.
                        srcBuf = chunk.data.duplicate();
                        dstBuf = inputBuffers[inputBufferIndex];

                        dstBuf.clear();
                        srcBuf.position(info.offset);
                        srcBuf.limit(info.offset + info.size);
                        dstBuf.position(0);
                        dstBuf.put(srcBuf);
                        // The chunk was copied to the start of dstBuf, so its offset here is 0.
                        codec.queueInputBuffer(inputBufferIndex, 0, info.size, info.presentationTimeUs, info.flags);
                        // A caller-supplied end-of-stream chunk also ends this thread without any
                        // interrupt.
                        if ((chunk.info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                            break;
                        }
                    }
                }

            }
        }

    }

    private class OutputThread extends Thread {

        private volatile boolean stopRequested;
        private MediaCodec codec;
        private MediaCodec.BufferInfo bufferInfo;
        private AudioEncodeListener encodeListener;
        private OutputTimeoutListener timeoutListener;

        OutputThread(MediaCodec codec) {
            this.codec = codec;
            bufferInfo = new MediaCodec.BufferInfo();
        }

        void setStopRequested(boolean stopRequested) {
            this.stopRequested = stopRequested;
        }

        void setEncodeListener(AudioEncodeListener encodeListener) {
            this.encodeListener = encodeListener;
        }

        void setTimeoutListener(OutputTimeoutListener timeoutListener) {
            this.timeoutListener = timeoutListener;
        }

        @Override
        public void run() {
            ByteBuffer[] encodeOutputBuffers = codec.getOutputBuffers();

            while (true) {
                // bufferInfo is reused for every buffer, so listeners must copy anything they want
                // to keep.
                int encodeOutputBufferIndex = codec.dequeueOutputBuffer(bufferInfo, 12000L);

                if (encodeOutputBufferIndex >= 0) {
                    // Codec-config buffers are returned to the codec and not passed to the
                    // listener.
                    if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
                        codec.releaseOutputBuffer(encodeOutputBufferIndex, false);
                    } else {
                        ByteBuffer encodeOutputBuffer = encodeOutputBuffers[encodeOutputBufferIndex];
                        if (encodeListener != null) {
                            // The listener must finish reading the buffer before it is released on
                            // the following line.
                            encodeListener.onAudioEncode(encodeOutputBuffer, bufferInfo);
                        }

                        codec.releaseOutputBuffer(encodeOutputBufferIndex, false);
                        if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                            if (encodeListener != null) {
                                encodeListener.onEncodeFinished(stopRequested);
                            }
                            break;
                        }
                    }
                } else if (encodeOutputBufferIndex == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
                    encodeOutputBuffers = codec.getOutputBuffers();
                } else if (encodeOutputBufferIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                    if (encodeListener != null) {
                        encodeListener.onAudioFormatChange(codec.getOutputFormat());
                    }
                } else if (encodeOutputBufferIndex == MediaCodec.INFO_TRY_AGAIN_LATER) {
                    if (timeoutListener != null) {
                        // Called after each 12000 µs wait that yields no output.
                        timeoutListener.onOutputTimeout();
                    }
                }
            }
        }

    }

    public interface OutputTimeoutListener {
        void onOutputTimeout();
    }
}
