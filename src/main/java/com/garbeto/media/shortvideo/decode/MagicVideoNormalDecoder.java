/*
 * Decodes one video track on its own thread, feeding MediaExtractor samples into a MediaCodec,
 * releasing each non-empty output buffer with rendering on and passing its BufferInfo to an
 * OutputListener. start seeks to the beginning and starts the codec and the thread, which loops
 * awaitSeek, feedInput and drainOutput until stop clears started, then wakes seek waiters and
 * releases the codec and the extractor. Pausing parks the thread inside awaitSeek; pause, resume,
 * seekSync and seekAsync share seekLock and the paused, seekPending and awaitingSeekFrame flags to
 * hand seeks to that thread. seekAsync leaves the decoder paused after delivering the first frame
 * at or after its target.
 */
package com.garbeto.media.shortvideo.decode;

import android.annotation.TargetApi;
import android.media.MediaCodec;
import android.media.MediaExtractor;

import com.garbeto.media.utils.Logger;

import java.nio.ByteBuffer;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

/*
 * 视频解码
 */

@TargetApi(18)
public class MagicVideoNormalDecoder {

    private volatile boolean started;
    private volatile boolean paused;

    private MediaExtractor extractor;

    private MediaCodec codec;
    private DecodeThread decodeThread;

    private ByteBuffer[] inputBuffers;

    /**
     * Once true, feedInput queues nothing more until a seek clears it.
     */
    private volatile boolean inputEof;
    private OutputListener outputListener;

    private long seekTimeUs;

    private volatile boolean seekPending;

    /**
     * While true, decoded frames before seekTimeUs are rendered but not reported, and the paused
     * decode thread is kept running.
     */
    private volatile boolean awaitingSeekFrame = false;

    private ReentrantLock seekLock = new ReentrantLock();
    private Condition seekCondition = seekLock.newCondition();
    /**
     * Reused for every dequeue; the listener receives this same object.
     */
    private MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();

    MagicVideoNormalDecoder(MediaExtractor extractor, MediaCodec codec) {
        this.extractor = extractor;
        this.codec = codec;
        // The thread is created once here and started in start.
        decodeThread = new DecodeThread();
    }

    public interface OutputListener {
        void onBufferDecoded(MediaCodec.BufferInfo bufferInfo);

        void onDecodeFinished(boolean firstTime);
    }


    public void setListener(OutputListener outputListener) {
        this.outputListener = outputListener;
    }

    public void start() {
        // The flag also guards against starting the same thread twice.
        if (started) {
            return;
        }
        extractor.seekTo(0, MediaExtractor.SEEK_TO_CLOSEST_SYNC);
        started = true;
        inputEof = false;
        codec.start();
        inputBuffers = codec.getInputBuffers();
        decodeThread.start();
    }

    public synchronized void pause() {
        if (!started || paused) {
            return;
        }
        requestPause();
    }

    public synchronized void resume() {
        if (!started || !paused) {
            return;
        }
        requestResume();
    }

    public synchronized void stop() {
        Logger.i("MagicVideoNormalDecoder", "Stop");
        if (!started) {
            return;
        }
        // resume wakes a thread parked in awaitSeek so it can see started go false and leave its
        // loop.
        resume();
        started = false;
        try {
            // The join is skipped when stop runs on the decode thread itself, which could never
            // finish waiting for itself.
            if (Thread.currentThread() != decodeThread) {
                decodeThread.join();
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    private class DecodeThread extends Thread {
        @Override
        public void run() {
            while (started) {
                awaitSeek();
                feedInput();
                drainOutput();
            }
            seekLock.lock();
            seekCondition.signalAll();
            seekLock.unlock();
            releaseCodec();
        }
    }

    /**
     * While paused with no seekAsync frame awaited the decode thread is parked, so the seek is
     * done on the caller's thread.
     * Otherwise the seek is handed to the decode thread, and the caller blocks until awaitSeek
     * performs it and signals, or until the decode loop has ended.
     */
    public void seekSync(long us) {
        seekLock.lock();
        if (paused && !awaitingSeekFrame) {
            inputEof = false;
            extractor.seekTo(us, MediaExtractor.SEEK_TO_PREVIOUS_SYNC);
            codec.flush();
        } else {
            seekPending = true;
            seekTimeUs = us;
            try {
                // The loop also ends once started is false, because run signals all waiters as it
                // exits.
                while (seekPending && started) {
                    seekCondition.await();
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        seekLock.unlock();
    }

    public void seekAsync(long us) {
        seekLock.lock();
        inputEof = false;
        seekTimeUs = us;
        seekPending = true;
        paused = true;
        awaitingSeekFrame = true;
        // Wakes a thread parked in awaitSeek so it performs the seek even though paused is now
        // true.
        seekCondition.signal();
        seekLock.unlock();
    }

    /**
     * Seeks on the caller's thread without taking seekLock.
     */
    public void seekFlush(long us) {
        inputEof = false;
        extractor.seekTo(us, MediaExtractor.SEEK_TO_PREVIOUS_SYNC);
        codec.flush();
    }

    private void requestPause() {
        seekLock.lock();
        paused = true;
        seekLock.unlock();
    }

    private void awaitSeek() {
        seekLock.lock();
        // Waits once: requestResume, seekAsync or the final signalAll in run ends the wait.
        if (!awaitingSeekFrame && paused) {
            try {
                seekCondition.await();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        if (seekPending) {
            inputEof = false;
            extractor.seekTo(seekTimeUs, MediaExtractor.SEEK_TO_PREVIOUS_SYNC);
            codec.flush();
            seekPending = false;
            // Releases a seekSync caller waiting for this seek to be done.
            seekCondition.signal();
        }
        seekLock.unlock();
    }

    private void requestResume() {
        seekLock.lock();
        paused = false;
        seekCondition.signalAll();
        seekLock.unlock();
    }


    private void feedInput() {
        if (!inputEof) {
            // Waits up to 12 ms for a free input buffer and tries again on the next pass if none
            // is free.
            int inputIndex = codec.dequeueInputBuffer(12000);
            if (inputIndex >= 0) {
                ByteBuffer inputBuffer = inputBuffers[inputIndex];
                inputBuffer.clear();
                int sampleSize = extractor.readSampleData(inputBuffer, 0);
                long presentationTimeUs = extractor.getSampleTime();
                if (sampleSize >= 0) {
                    int flags = 0;
                    // Extractor flags are passed through only when positive.
                    if (extractor.getSampleFlags() > 0) {
                        flags = extractor.getSampleFlags();
                    }
                    codec.queueInputBuffer(inputIndex, 0, sampleSize, presentationTimeUs, flags);
                }
                extractor.advance();
                inputEof = sampleSize < 0;
                if (inputEof) {
                    // A negative sample size means nothing was queued for this index above, so the
                    // same index carries the empty end-of-stream buffer.
                    codec.queueInputBuffer(inputIndex, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                    Logger.i("LfMedia", "Input video finish.");
                }
            }
        }
    }

    private void drainOutput() {
        int outputBufferIndex = codec.dequeueOutputBuffer(bufferInfo, 12000);
        if (outputBufferIndex >= 0) {
            // Codec config buffers are released without rendering or reporting.
            if (0 != (bufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG)) {
                codec.releaseOutputBuffer(outputBufferIndex, false);
            } else {
                // Only buffers with data are rendered and reported, and the listener is called
                // after the buffer has been released.
                boolean render = bufferInfo.size != 0;
                codec.releaseOutputBuffer(outputBufferIndex, render);
                if (render) {
                    if (awaitingSeekFrame) {
                        // The first frame at or after the seek target ends the seek wait and is
                        // the only one of that run reported.
                        if (bufferInfo.presentationTimeUs >= seekTimeUs) {
                            awaitingSeekFrame = false;
                            if (outputListener != null) {
                                outputListener.onBufferDecoded(bufferInfo);
                            }
                        }
                    } else {
                        if (outputListener != null) {
                            outputListener.onBufferDecoded(bufferInfo);
                        }
                    }
                }
                // End of stream is checked only on non-config buffers and is reported with false.
                if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                    Logger.i("MagicVideoNormalDecoder", "Decode finish.");
                    if (outputListener != null) {
                        outputListener.onDecodeFinished(false);
                    }
                }
            }
        }
    }

    private void releaseCodec() {
        Logger.i("MagicVideoNormalDecoder", "Release mediacodec.");
        codec.stop();
        codec.release();
        Logger.i("MagicVideoNormalDecoder", "Release MediaExtractor.");
        extractor.release();
    }
}
