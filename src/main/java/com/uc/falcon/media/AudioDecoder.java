/*
 * Decodes one audio track on its own thread. Each loop pass applies any pending seek, feeds at
 * most one extractor sample to the MediaCodec and drains at most one output buffer to the
 * listener. seek hands a target to that thread under seekLock and waits on seekDone, while flushTo
 * repositions directly, which is what callbacks running on the decode thread can use. When stop
 * clears running, the thread wakes any waiting seek caller and stops and releases the codec and
 * extractor itself. seek does nothing before start.
 */
package com.uc.falcon.media;

import android.annotation.TargetApi;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.os.Build;

import java.nio.ByteBuffer;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Audio Decoder
 */
@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
public class AudioDecoder {

    private volatile boolean running;
    private volatile boolean paused;
    private volatile boolean seekPending;
    /**
     * Written by seek and read by handleSeek, both under seekLock.
     */
    private long seekTargetUs;
    private ReentrantLock seekLock = new ReentrantLock();
    private Condition seekDone = seekLock.newCondition();
    private ByteBuffer[] inputBuffers;
    private ByteBuffer[] outputBuffers;

    private MediaExtractor extractor;
    private MediaCodec codec;
    private AudioDecodeListener listener;
    private MediaCodec.BufferInfo bufferInfo;
    private AudioDecodeThread decodeThread;

    /**
     * Once set, feedInput dequeues no more input until handleSeek or flushTo clears it.
     */
    private volatile boolean inputEos;

    public AudioDecoder(MediaExtractor extractor, MediaCodec codec) {
        this.extractor = extractor;
        this.codec = codec;
        decodeThread = new AudioDecodeThread();
    }

    /**
     * The codec must be started before its buffer arrays are fetched, and running is set before
     * the thread starts so its loop runs.
     */
    public synchronized void start() {
        if (!running) {
            extractor.seekTo(0, MediaExtractor.SEEK_TO_PREVIOUS_SYNC);
            running = true;
            inputEos = false;
            codec.start();
            bufferInfo = new MediaCodec.BufferInfo();
            inputBuffers = codec.getInputBuffers();
            outputBuffers = codec.getOutputBuffers();
            decodeThread.start();
        }
    }

    public synchronized void resume() {
        if (running && paused) {
            unpause();
        }
    }

    /**
     * 停止解码
     */
    public synchronized void stop() {
        // resume first wakes a thread parked in handleSeek, so it can see running cleared and join
        // can return. The join is skipped on the decode thread itself, which would otherwise wait
        // for its own end.
        if (running) {
            resume();
            running = false;
            try {
                if (Thread.currentThread() != decodeThread) {
                    decodeThread.join();
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * While paused the target is applied by handleSeek on unpause; otherwise the caller hands it to
     * the decode thread and blocks until handleSeek has applied it, so it must not be called on the
     * decode thread.
     */
    public void seek(long positionUs) {
        seekLock.lock();
        if (paused) {
            seekPending = true;
            seekTargetUs = positionUs;
        } else if (running) {
            seekPending = true;
            seekTargetUs = positionUs;
            try {
                // running is rechecked because the thread clears seekPending and signals all on
                // exit, so a caller blocked here during stop is released.
                while (running && seekPending) {
                    seekDone.await();
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        seekLock.unlock();
    }

    /**
     * Works without seekLock, so a listener callback on the decode thread can rewind, e.g. to 0 on
     * end of stream.
     */
    public void flushTo(long positionUs) {
        inputEos = false;
        extractor.seekTo(positionUs, MediaExtractor.SEEK_TO_PREVIOUS_SYNC);
        codec.flush();
    }

    /**
     * Runs under seekLock at the start of every loop pass; while paused it parks until unpause.
     */
    private void handleSeek() {
        seekLock.lock();
        if (paused) {
            try {
                seekDone.await();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        if (seekPending) {
            inputEos = false;
            // Decoding restarts at the sync sample at or before the target, and the flush drops
            // buffers queued for the old position; signal then wakes the waiting seek caller.
            extractor.seekTo(seekTargetUs, MediaExtractor.SEEK_TO_PREVIOUS_SYNC);
            codec.flush();
            seekPending = false;
            seekDone.signal();
        }
        seekLock.unlock();
    }

    /**
     * signalAll wakes both a thread parked in handleSeek and any seek callers waiting on the same
     * condition.
     */
    private void unpause() {
        seekLock.lock();
        paused = false;
        seekDone.signalAll();
        seekLock.unlock();
    }

    public void setListener(AudioDecodeListener l) {
        listener = l;
    }

    private void feedInput() {
        if (!inputEos) {
            // Waits up to 12000 µs (12 ms) for a free input buffer; if none is free this pass
            // feeds nothing.
            int index = codec.dequeueInputBuffer(12000);
            if (index >= 0) {
                ByteBuffer inBuffer = inputBuffers[index];
                inBuffer.clear();
                int sampleSize = extractor.readSampleData(inBuffer, 0);
                long pts = extractor.getSampleTime();
                // pts is read before advance moves to the next sample. When advance reports no
                // more samples, this index carries the end-of-stream flag instead of the sample.
                inputEos = !extractor.advance();
                if (!inputEos) {
                    if (sampleSize >= 0) {
                        int flags = 0;
                        if (extractor.getSampleFlags() > 0) {
                            flags = extractor.getSampleFlags();
                        }
                        codec.queueInputBuffer(index, 0, sampleSize, pts, flags);
                    }
                } else {
                    codec.queueInputBuffer(index, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                }
            }
        }
    }

    private void drainOutput() {
        // Same 12 ms timeout; INFO_TRY_AGAIN_LATER and other negative codes not handled below just
        // end the pass.
        int outIndex = codec.dequeueOutputBuffer(bufferInfo, 12000);
        if (outIndex >= 0) {
            if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) == 0) {
                ByteBuffer outBuffer = outputBuffers[outIndex];
                if (listener != null) {
                    // The listener reads the buffer before it is released, since a released buffer
                    // goes back to the codec.
                    listener.onBuffer(outBuffer, bufferInfo);
                }
                codec.releaseOutputBuffer(outIndex, false);

                if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                    if (listener != null) {
                        listener.onEndOfStream(false);
                    }
                }

            } else {
                codec.releaseOutputBuffer(outIndex, false);
            }

        } else {
            if (outIndex == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
                // The array of output buffers is replaced, so later indices must be looked up in
                // the new array.
                outputBuffers = codec.getOutputBuffers();
            } else if (outIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                MediaFormat format = codec.getOutputFormat();
                if (listener != null) {
                    listener.onFormatChanged(format);
                }
            }
        }
    }

    private void releaseCodec() {
        codec.stop();
        codec.release();
        extractor.release();
    }

    private class AudioDecodeThread extends Thread {
        @Override
        public void run() {
            while (running) {
                handleSeek();
                feedInput();
                drainOutput();
            }
            // Clearing seekPending and signalling all releases any seek caller still waiting
            // before the codec and extractor are released.
            seekLock.lock();
            seekPending = false;
            seekDone.signalAll();
            seekLock.unlock();
            releaseCodec();
        }
    }

    public interface AudioDecodeListener {
        void onFormatChanged(MediaFormat format);

        void onBuffer(ByteBuffer buffer, MediaCodec.BufferInfo bufferInfo);

        void onEndOfStream(boolean timeout);
    }

}
