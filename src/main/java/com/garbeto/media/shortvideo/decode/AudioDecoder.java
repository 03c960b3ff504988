package com.garbeto.media.shortvideo.decode;

import android.annotation.TargetApi;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;

import com.garbeto.media.utils.Logger;

import java.nio.ByteBuffer;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

/**
 * <pre>
 * 用法：
 * 1. {@link #start()}
 * 2. {@link #pause()}，仅触发暂停动作，并非等待解码暂停完成。
 * 3. {@link #seek(long)}
 * 4. {@link #resume()}
 * 5. {@link #stop()}
 * </pre>
 */
@TargetApi(18)
public class AudioDecoder {

    private ReentrantLock lock = new ReentrantLock();
    private Condition seekCondition = lock.newCondition();
    private volatile boolean paused;

    private MediaExtractor extractor;
    private MediaCodec codec;
    private MediaCodec.BufferInfo bufferInfo;
    /**
     * A Thread can be started only once, so an instance can be started only once.
     */
    private DecodeThread decodeThread;
    private DecodeListener listener;
    private ByteBuffer[] inputBuffers;
    private ByteBuffer[] outputBuffers;
    private volatile boolean inputEnded;
    private volatile boolean seekPending;
    private long seekTimeUs;
    private volatile boolean started;

    public AudioDecoder(MediaExtractor extractor, MediaCodec codec) {
        this.extractor = extractor;
        this.codec = codec;
        decodeThread = new DecodeThread();
    }

    public synchronized void start() {
        if (started) {
            return;
        }
        // Rewinds, so decoding always begins from the first sync sample.
        extractor.seekTo(0, MediaExtractor.SEEK_TO_PREVIOUS_SYNC);

        started = true;
        inputEnded = false;
        // Buffer arrays can be fetched only from a started codec, and the decode thread reads
        // them, so they are set before it starts.
        codec.start();
        bufferInfo = new MediaCodec.BufferInfo();
        inputBuffers = codec.getInputBuffers();
        outputBuffers = codec.getOutputBuffers();
        decodeThread.start();
    }

    public synchronized void pause() {
        if (!started) {
            return;
        }
        if (paused) {
            return;
        }

        // This only sets the flag. The decode thread stops at its next applyPendingSeek call.
        setPaused();
    }

    public synchronized void resume() {
        if (!started) {
            return;
        }
        if (!paused) {
            return;
        }

        clearPaused();
    }

    public synchronized void stop() {
        if (!started) {
            return;
        }

        // Make sure we are not paused
        resume();

        // Clearing this ends the decode loop, which then releases the codec and extractor itself
        // on the decode thread.
        started = false;

        try {
            // If the decode thread joined itself, for example from a listener callback, it would
            // wait forever.
            if (Thread.currentThread() != decodeThread) {
                decodeThread.join();
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * Seek to the sync sample at or before the given time.
     * It is handed to the decode thread through {@link #applyPendingSeek()}. While paused it is
     * applied on resume, before decoding goes on; otherwise this call waits until it has been applied
     * or the decode loop has ended.
     *
     * @param timeUs Position to seek to, in microseconds
     */
    public void seek(long timeUs) {
        lock.lock();
        if (paused) {
            seekPending = true;
            seekTimeUs = timeUs;
        } else {
            seekPending = true;
            seekTimeUs = timeUs;
            try {
                // Only the decode thread applies the seek and signals back, so this must not be
                // reached from that thread while unpaused. An interrupt returns early, possibly
                // before the seek is applied.
                while (seekPending && started) {
                    seekCondition.await();
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        lock.unlock();
    }

    /**
     * Seeks and flushes on the calling thread, without the lock and without waiting for the decode
     * thread.
     */
    public void seekAndFlush(long timeUs) {
        inputEnded = false;
        extractor.seekTo(timeUs, MediaExtractor.SEEK_TO_PREVIOUS_SYNC);
        codec.flush();
    }

    private void setPaused() {
        lock.lock();
        paused = true;
        lock.unlock();
    }

    private void applyPendingSeek() {
        lock.lock();
        // While paused, wait until resumed
        if (paused) {
            try {
                // Woken by clearPaused(). await releases the lock, so seek() can run meanwhile.
                seekCondition.await();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        // Apply a pending seek request, if any
        if (seekPending) {
            // Input can be fed again after seeking
            inputEnded = false;

            // Seek to the previous sync sample
            extractor.seekTo(seekTimeUs, MediaExtractor.SEEK_TO_PREVIOUS_SYNC);
            // Flushing drops buffers from the old position, so output restarts at the new one.
            codec.flush();
            seekPending = false;
            // Wakes the seek() caller that is waiting for this request.
            seekCondition.signal();
        }
        lock.unlock();
    }

    private void clearPaused() {
        lock.lock();
        paused = false;
        seekCondition.signalAll();
        lock.unlock();
    }

    public void setListener(DecodeListener listener) {
        this.listener = listener;
    }

    /**
     * Applies pending seeks, feeds input and drains output until {@link #stop()} is called,
     * then releases the codec and the extractor.
     */
    private class DecodeThread extends Thread {
        @Override
        public void run() {
            while (started) {
                applyPendingSeek();

                feedInput();
                drainOutput();
            }
            lock.lock();
            seekCondition.signalAll();
            lock.unlock();
            releaseResources();
        }
    }

    private void feedInput() {
        if (inputEnded) {
            return;
        }

        // Waits up to 12 ms for an input buffer, then gives drainOutput its turn.
        int index = codec.dequeueInputBuffer(12000L);
        if (index < 0) {
            return;
        }

        ByteBuffer buffer = inputBuffers[index];
        buffer.clear();
        int size = extractor.readSampleData(buffer, 0);
        long pts = extractor.getSampleTime();
        // When advance() returns false, input ends: an empty end-of-stream buffer is queued, and
        // nothing more is fed until a seek clears inputEnded.
        inputEnded = !extractor.advance();
        if (inputEnded) {
            codec.queueInputBuffer(index, 0, 0, 0L, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
            Logger.log("MagicAudioDecoder", "Input audio finish.");
        } else if (size >= 0) {
            // Sample flags that are zero or negative are passed as 0.
            int flags = extractor.getSampleFlags() > 0 ? extractor.getSampleFlags() : 0;
            codec.queueInputBuffer(index, 0, size, pts, flags);
        }
    }

    private void drainOutput() {
        int index = codec.dequeueOutputBuffer(bufferInfo, 12000L);
        if (index >= 0) {
            if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
                codec.releaseOutputBuffer(index, false);
            } else {
                ByteBuffer buffer = outputBuffers[index];
                if (listener != null) {
                    // The buffer is released right after this call, so the listener must copy what
                    // it keeps.
                    listener.onBufferDecoded(buffer, bufferInfo);
                }
                codec.releaseOutputBuffer(index, false);

                // End of stream reached
                if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                    Logger.log("MagicAudioDecoder", "Decode finish.");
                    if (listener != null) {
                        // The decode loop keeps running after end of stream until stop() is called
                        // or a seek restarts input.
                        listener.onDecodeFinished(false);
                    }
                }
            }
        } else if (index == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
            outputBuffers = codec.getOutputBuffers();
        } else if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
            MediaFormat newFormat = codec.getOutputFormat();
            if (listener != null) {
                listener.onOutputFormatChanged(newFormat);
            }
        }
    }

    /**
     * Runs on the decode thread after its loop ends, so the codec is never released while that
     * thread still uses it.
     */
    private void releaseResources() {
        Logger.log("MagicAudioDecoder", "Release mediacodec.");
        codec.stop();
        codec.release();
        Logger.log("MagicAudioDecoder", "Release MediaExtractor.");
        extractor.release();
    }

    public interface DecodeListener {

        void onOutputFormatChanged(MediaFormat newFormat);

        /**
         * Callback who is interested in the content of the decoded {@link ByteBuffer}.
         *
         * @param buffer The byte buffer that the decoder put the decoded audio data in.
         * @param info   The {@link android.media.MediaCodec.BufferInfo} related to the byte buffer.
         */
        void onBufferDecoded(ByteBuffer buffer, MediaCodec.BufferInfo info);

        /**
         * Called when the decoder has output the end of stream.
         */
        void onDecodeFinished(boolean stopRequested);

    }

}
