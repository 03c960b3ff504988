/*
 * Decodes one track with MediaCodec on its own thread, stepping backwards through the stream one
 * window at a time. Each window starts at a sync sample before a point and is decoded forward
 * until a frame reaches that point. The window then moves back, ending at the sync sample it
 * started from. Each rendered frame is reported as its distance before baseTimeUs. Stepping stops
 * when a window starts at or before the first sync sample; then onEnd fires and the thread
 * releases the codec and extractor. pause and resume share a lock and condition with the decode
 * loop, which waits at the top of each pass while paused.
 */
package com.garbeto.media.shortvideo.decode;

import android.annotation.TargetApi;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.os.Build;

import com.garbeto.media.utils.Logger;

import java.nio.ByteBuffer;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
public class NormalDecoder {
    /**
     * Guards the paused flag; the decode thread waits on resumeCondition while paused.
     */
    private ReentrantLock lock = new ReentrantLock();
    private Condition resumeCondition = lock.newCondition();

    private MediaExtractor extractor;
    private MediaCodec codec;
    private ByteBuffer[] inputBuffers;
    private MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
    private DecodeThread decodeThread;

    private DecoderListener listener;

    /**
     * Volatile because the caller's thread writes these flags and the decode thread reads them.
     */
    private volatile boolean started;
    private volatile boolean paused;
    private volatile boolean seekPending;
    private volatile boolean inputEnded;

    /**
     * Time of the first sync sample; stepping ends once a window's start is not after it.
     */
    private long firstSyncTime;
    /**
     * Start of the current window, a sync sample time; the next window ends here.
     */
    private long startTime;
    /**
     * End of the current window; a decoded frame at or past this time closes it.
     */
    private long seekTime;
    private long seekTarget;
    private long baseTimeUs;

    /**
     * baseTimeUs is where decoding begins and the point frame times are measured back from.
     */
    NormalDecoder(MediaExtractor extractor, MediaCodec codec, long baseTimeUs) {
        this.extractor = extractor;
        this.codec = codec;
        this.baseTimeUs = baseTimeUs;
        decodeThread = new DecodeThread();
    }

    public void setListener(DecoderListener listener) {
        this.listener = listener;
    }

    /**
     * The codec must already be configured. A Thread can start only once, so this works once per
     * instance.
     */
    public void start() {
        if (!started) {
            started = true;
            codec.start();
            decodeThread.start();
        }
    }

    public synchronized void pause() {
        if(started && !paused) {
            setPaused();
        }
    }

    public synchronized void resume() {
        if(started && paused) {
            clearPaused();
        }
    }

    /**
     * resume is called first so a decode thread waiting in handleSeek can wake, and the interrupt
     * also breaks that wait. Clearing started ends the loop, after which the thread releases its
     * own resources.
     */
    public synchronized void stop() {
        Logger.debug("MagicVideoNormalDecoder", "Stop");
        if(started) {
            resume();
            started = false;
            try {
                decodeThread.interrupt();
                decodeThread.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Example: seekTo(3,000,000) with sync samples every 1,000,000 sets a window from 2,000,000 to
     * 3,000,000. flush drops work already queued in the codec, so frames from the old window are
     * not output. A time of 0 only stops input feeding and leaves the window unchanged.
     */
    public void seekTo(long time) {
        if(time == 0) {
            inputEnded = true;
        } else {
            inputEnded = false;
            seekTime = time;
            long sampleTime;
            sampleTime = findKeyFrameTime(time);
            startTime = sampleTime;
            codec.flush();
        }
    }

    // Steps back in 500ms slices until the sync sample lies before the requested time.
    private long findKeyFrameTime(long time){
        long sampleTime;
        long target = time - 500000;
        if(target <=0) {
            target = 0;
        }
        extractor.seekTo(target, MediaExtractor.SEEK_TO_PREVIOUS_SYNC);
        sampleTime = extractor.getSampleTime();
        if(time > sampleTime || target == 0) {
            return sampleTime;
        }
        return findKeyFrameTime(target);
    }

    private void setPaused() {
        lock.lock();
        paused = true;
        lock.unlock();
    }

    /**
     * Called at the top of every decode pass. It waits while paused, then applies a pending seek
     * to seekTarget and signals the condition.
     */
    private void handleSeek() {
        lock.lock();
        if(paused) {
            try {
                resumeCondition.await();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        if(seekPending) {
            inputEnded = false;
            extractor.seekTo(seekTarget, MediaExtractor.SEEK_TO_PREVIOUS_SYNC);
            startTime = extractor.getSampleTime();
            seekTime = seekTarget;
            codec.flush();
            seekPending = false;
            resumeCondition.signal();
        }
        lock.unlock();
    }

    private void clearPaused() {
        lock.lock();
        paused = false;
        resumeCondition.signal();
        lock.unlock();
    }

    /**
     * Seeks the extractor, so it runs on the decode thread before seekTo(baseTimeUs) positions the
     * stream.
     */
    public void recordFirstSyncTime() {
        extractor.seekTo(0, MediaExtractor.SEEK_TO_NEXT_SYNC);
        firstSyncTime = extractor.getSampleTime();
    }

    /**
     * Fetched once after codec.start; feedInput indexes this array with the input buffer id.
     */
    public void fetchInputBuffers() {
        inputBuffers = codec.getInputBuffers();
    }

    /**
     * Waits up to 12 ms for a free input buffer. At the end of the stream it queues an
     * end-of-stream buffer and stops feeding until a seek clears inputEnded.
     */
    private void feedInput() {
        if(!inputEnded) {
            int inputBufferId = codec.dequeueInputBuffer(12000);
            if (inputBufferId >= 0) {
                ByteBuffer inputBuffer = inputBuffers[inputBufferId];
                inputBuffer.clear();
                int sampleSize = extractor.readSampleData(inputBuffer, 0);
                long presentationTimeUs = extractor.getSampleTime();
                if (sampleSize >= 0) {
                    int flag = 0;
                    // Only positive sample flags are passed to the codec; anything else is sent as
                    // 0.
                    if(extractor.getSampleFlags() > 0) {
                        flag = extractor.getSampleFlags();
                    }
                    codec.queueInputBuffer(inputBufferId, 0, sampleSize, presentationTimeUs, flag);
                    extractor.advance();
                } else {
                    inputEnded = true;
                    codec.queueInputBuffer(inputBufferId, 0, 0, presentationTimeUs, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                    Logger.debug("LfMedia", "Input video finish.");
                }
            }
        }
    }

    /**
     * Waits up to 12 ms for output; codec-config output is released without rendering.
     */
    private void drainOutput() {
        int outputBufferId = codec.dequeueOutputBuffer(bufferInfo, 12000);
        if (outputBufferId >= 0) {
            if((bufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
                codec.releaseOutputBuffer(outputBufferId, false);
            } else {
                // The stream ended before seekTime was reached, so decoding moves on to the window
                // that ends at the current start.
                if((bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                    codec.releaseOutputBuffer(outputBufferId, false);
                    if(listener != null) {
                        listener.onLoop();
                    }
                    seekTo(startTime);
                } else {
                    boolean doRender = (bufferInfo.size != 0);
                    long nowTime = bufferInfo.presentationTimeUs;
                    codec.releaseOutputBuffer(outputBufferId, doRender);
                    if(codec != null && listener != null && doRender) {
                        // Example: base 5,000,000 and frame 4,200,000 give 800,000 us.
                        long reversedTimeUs = baseTimeUs - nowTime;
                        listener.onFrameDecoded(reversedTimeUs);
                    }
                    boolean startNew = false;
                    // Example: in the window from 2,000,000 to 3,000,000, the frame at 3,000,000
                    // closes it, and the next window ends at 2,000,000.
                    if(nowTime >= seekTime) {
                        startNew = true;
                    }

                    if(startNew) {
                        if(listener != null) {
                            listener.onLoop();
                        }
                        // Once the window start is no longer past the first sync sample, clearing
                        // started ends the loop on its next check.
                        if(startTime > firstSyncTime) {
                            seekTo(startTime);
                        } else {
                            if(listener != null) {
                                listener.onEnd();
                            }
                            started = false;
                        }
                    }
                }
            }
        }
    }

    /**
     * Runs on the decode thread after the loop: the codec is stopped before it is released, and
     * then the extractor is released.
     */
    private void releaseResources() {
        Logger.debug("MagicVideoNormalDecoder", "Release mediacodec.");
        codec.stop();
        codec.release();

        Logger.debug("MagicVideoNormalDecoder", "Release MediaExtractor.");
        extractor.release();
    }

    private class DecodeThread extends Thread{
        @Override
        public void run() {
            recordFirstSyncTime();
            fetchInputBuffers();
            seekTo(baseTimeUs);
            // Each pass handles pause and seek first, then feeds one input sample and drains at
            // most one output buffer.
            while(started) {
                handleSeek();
                feedInput();
                drainOutput();
            }
            releaseResources();
        }
    }

    /**
     * All callbacks run on the decode thread.
     */
    public interface DecoderListener {
        void onFrameDecoded(long reversedTimeUs);
        void onLoop();
        void onEnd();
    }
}
