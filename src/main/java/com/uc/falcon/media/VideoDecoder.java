/*
 * Decodes one video track on its own thread and renders each non-empty frame straight to the
 * surface the codec was configured with, then reports its BufferInfo to the listener. The loop,
 * seek handoff and stop sequence match AudioDecoder: seek passes a target under lock and blocks
 * until handleSeek applies it, flushTo repositions directly for code on the decode thread, and the
 * thread releases the codec and extractor once stop clears running. Output ByteBuffers are never
 * read, only released with a render flag.
 */
package com.uc.falcon.media;

import android.annotation.TargetApi;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.os.Build;
import android.util.Log;

import java.nio.ByteBuffer;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Video decoder, renders decoded frames to the configured surface.
 */
@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
public class VideoDecoder {

    private volatile boolean running;
    private volatile boolean paused;
    private volatile boolean seekPending;
    private long seekTargetUs;
    private ReentrantLock lock = new ReentrantLock();
    private Condition seekDone = lock.newCondition();
    private ByteBuffer[] inputBuffers;
    private MediaCodec.BufferInfo bufferInfo;
    private MediaExtractor extractor;
    private MediaCodec codec;
    private volatile boolean inputEos;
    // while set, frames before seekTargetUs are not delivered
    private volatile boolean seekInProgress;

    private VideoFrameListener frameListener;
    private VideoDecodeThread decodeThread;

    /**
     * Package-private, so instances are built by VideoPlayer.prepare with an extractor already set
     * to the video track and a codec configured with the surface.
     */
    VideoDecoder(MediaExtractor extractor, MediaCodec codec) {
        seekInProgress = false;
        bufferInfo = new MediaCodec.BufferInfo();
        this.extractor = extractor;
        this.codec = codec;
        decodeThread = new VideoDecodeThread();
    }

    public void setFrameListener(VideoFrameListener l) {
        frameListener = l;
    }

    /**
     * 开始解码
     */
    public void start() {
        // Not synchronized, unlike stop and resume. It rewinds to the sync sample closest to 0,
        // starts the codec before fetching input buffers, and sets running before the thread
        // starts.
        if (!running) {
            extractor.seekTo(0, MediaExtractor.SEEK_TO_CLOSEST_SYNC);
            running = true;
            inputEos = false;
            codec.start();
            inputBuffers = codec.getInputBuffers();
            decodeThread.start();
        }
    }

    /**
     * 解除暂停等待
     */
    public synchronized void resume() {
        if (running && paused) {
            unpause();
        }
    }

    /**
     * 停止解码
     */
    public synchronized void stop() {
        Log.d("MagicVideoNormalDecoder", "Stop");
        // resume wakes a thread parked in handleSeek so it can leave its loop; joining is skipped
        // when stop runs on the decode thread, e.g. from a listener callback.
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
     * Seek to the specified time position
     */
    public void seek(long positionUs) {
        // While paused, handleSeek applies the request on unpause. Otherwise it goes to the decode
        // thread and the caller blocks until handleSeek signals; called from the decode thread it
        // would never return.
        lock.lock();
        if (paused) {
            seekPending = true;
            seekTargetUs = positionUs;
        } else if (running) {
            seekPending = true;
            seekTargetUs = positionUs;
            try {
                // running is rechecked because the thread's exit path clears seekPending and
                // signals all.
                while (running && seekPending) {
                    seekDone.await();
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        lock.unlock();
    }

    /**
     * Lock-free counterpart of seek, used from callbacks on this decoder's thread, where seek
     * would wait on itself.
     */
    public void flushTo(long positionUs) {
        inputEos = false;
        extractor.seekTo(positionUs, MediaExtractor.SEEK_TO_PREVIOUS_SYNC);
        codec.flush();
    }


    /**
     * 在解码线程中处理暂停与挂起的seek请求
     */
    private void handleSeek() {
        lock.lock();
        // While paused, parks until unpause, unless a seek is still in progress.
        if (!seekInProgress && paused) {
            try {
                seekDone.await();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        // The seek lands on the sync sample at or before the target and the flush discards frames
        // queued for the old position before the waiting caller is signalled.
        if (seekPending) {
            inputEos = false;
            extractor.seekTo(seekTargetUs, MediaExtractor.SEEK_TO_PREVIOUS_SYNC);
            codec.flush();
            seekPending = false;
            seekDone.signal();
        }
        lock.unlock();
    }

    private void unpause() {
        lock.lock();
        paused = false;
        seekDone.signalAll();
        lock.unlock();
    }


    /**
     * 解封装inputBuffer
     */
    private void feedInput() {
        if (!inputEos) {
            // Waits up to 12000 µs (12 ms) for a free input buffer.
            int index = codec.dequeueInputBuffer(12000);
            if (index >= 0) {
                ByteBuffer inBuffer = inputBuffers[index];
                inBuffer.clear();
                int sampleSize = extractor.readSampleData(inBuffer, 0);
                long pts = extractor.getSampleTime();
                if (sampleSize >= 0) {
                    int flags = 0;
                    if (extractor.getSampleFlags() > 0) {
                        flags = extractor.getSampleFlags();
                    }
                    codec.queueInputBuffer(index, 0, sampleSize, pts, flags);
                }
                // End of input needs both a failed read and a failed advance, so the last real
                // sample is queued first. The end-of-stream flag then goes on a later buffer whose
                // read returned -1, which was not queued above.
                inputEos = !extractor.advance() && sampleSize < 0;
                if (inputEos) {
                    codec.queueInputBuffer(index, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                    Log.d("MagicVideoNormalDecoder", "Input video finish.");
                }
            }
        }
    }

    private void drainOutput() {
        // No output-buffer array is kept, so negative codes such as format or buffer changes need
        // no handling here.
        int outIndex = codec.dequeueOutputBuffer(bufferInfo, 12000);
        if (outIndex >= 0) {
            if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) == 0) {
                boolean doRender = (bufferInfo.size != 0);
                // The frame is sent to the surface before onFrame runs, so a wait inside the
                // listener delays the following buffers, not this frame.
                codec.releaseOutputBuffer(outIndex, doRender);

                if (doRender) {
                    if (seekInProgress) {
                        // Example: with a target of 5000000 µs, frames at 4960000 are rendered but
                        // not reported; the first at or past 5000000 clears the flag and is
                        // reported.
                        if (bufferInfo.presentationTimeUs >= seekTargetUs) {
                            seekInProgress = false;
                            if (frameListener != null) {
                                frameListener.onFrame(bufferInfo);
                            }
                        }
                    } else if (frameListener != null) {
                        frameListener.onFrame(bufferInfo);
                    }
                }

                if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                    Log.d("MagicVideoNormalDecoder", "Decode finish.");
                    if (frameListener != null) {
                        frameListener.onEndOfStream(false);
                    }
                }
            } else {
                codec.releaseOutputBuffer(outIndex, false);
            }
        }
    }

    private void releaseCodec() {
        Log.d("MagicVideoNormalDecoder", "Release mediacodec.");
        // Runs on the decode thread after the loop ends; the codec is stopped before it is
        // released.
        codec.stop();
        codec.release();
        Log.d("MagicVideoNormalDecoder", "Release MediaExtractor.");
        extractor.release();
    }

    private class VideoDecodeThread extends Thread {
        @Override
        public void run() {
            while (running) {
                handleSeek();
                feedInput();
                drainOutput();
            }
            // Frees any seek caller still waiting before the codec is released.
            lock.lock();
            seekPending = false;
            seekDone.signalAll();
            lock.unlock();
            releaseCodec();
        }
    }

    public interface VideoFrameListener {
        void onFrame(MediaCodec.BufferInfo bufferInfo);

        void onEndOfStream(boolean timeout);
    }
}
