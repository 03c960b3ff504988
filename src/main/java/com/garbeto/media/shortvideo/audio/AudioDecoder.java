/*
 * Pulls encoded audio samples from a MediaExtractor, decodes them with a MediaCodec on one
 * background DecodeThread, and hands each decoded PCM buffer to an AudioDecodeListener. start
 * seeks to time 0 and launches the thread. pause, resume, seekTo and stop only set volatile flags
 * or lock-guarded seek fields, and the thread reads these at the top of every loop pass in
 * applyPendingSeek. While paused, the thread blocks on pauseLock, and stop wakes it so it can
 * exit. Once started, the thread alone stops and releases the codec and extractor; release covers
 * only a decoder that was never started.
 */
package com.garbeto.media.shortvideo.audio;

import android.annotation.TargetApi;
import android.media.MediaCodec;
import android.media.MediaExtractor;

import com.garbeto.media.utils.Logger;

import java.nio.ByteBuffer;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Audio decoder for audio player
 */

@TargetApi(18)
public class AudioDecoder {

    /**
     * Read by the decode thread only when an end-of-stream buffer comes out, so a change takes
     * effect at the next end of the track.
     */
    private volatile boolean looping;
    /**
     * Presentation time in microseconds of the last buffer given to the listener, or the seek
     * target right after a seek is applied; written by start and then by the decode thread.
     */
    private long currentTime;
    /**
     * Sum of the final presentation times of every finished loop; adding it to currentTime gives a
     * position that keeps growing across loops.
     */
    private long loopOffset;

    private volatile boolean paused;
    private volatile boolean running;
    private volatile boolean endOfInput;
    /**
     * seekPending and seekTarget are written and read under lock, so a target is never applied
     * without its flag; a second seekTo before the thread applies the first replaces the target.
     */
    private volatile boolean seekPending;
    private long seekTarget;

    private MediaExtractor extractor;
    private MediaCodec codec;
    /**
     * Guards codec start-up and the seek request fields shared between caller threads and
     * DecodeThread.
     */
    private ReentrantLock lock;
    /**
     * Monitor the decode thread waits on while paused; resume and stop notify it.
     */
    private final Object pauseLock = new Object();
    private DecodeThread decodeThread;
    private AudioDecodeListener listener;

    public AudioDecoder(MediaExtractor extractor, MediaCodec codec) {

        this.lock = new ReentrantLock();
        this.extractor = extractor;
        this.codec = codec;

        decodeThread = new DecodeThread();
    }

    public synchronized void start() {

        // A Thread can be started only once, so the running check keeps repeated start calls from
        // reaching decodeThread.start.
        if (running) {
            return;
        }

        // Start from the beginning
        extractor.seekTo(0, MediaExtractor.SEEK_TO_PREVIOUS_SYNC);
        currentTime = 0;
        // running is set before the thread starts because its loop exits as soon as it reads
        // false.
        running = true;
        decodeThread.start();
    }

    public synchronized void pause() {

        if (!running || paused) {
            return;
        }
        // The decode thread actually halts only when it next reaches the top of its loop, after
        // finishing the current input and output pass.
        synchronized (pauseLock) {
            paused = true;
        }
    }

    public synchronized void resume() {

        if (!running || !paused) {
            return;
        }
        synchronized (pauseLock) {
            paused = false;
            pauseLock.notifyAll();
        }
    }

    public synchronized void stop() {

        if (!running) {
            return;
        }
        running = false;
        // A paused thread must be woken here, or it would wait forever and never see running turn
        // false.
        synchronized (pauseLock) {
            paused = false;
            pauseLock.notifyAll();
        }
        try {
            // Waits at most 300 ms; if the thread is still mid-pass, it may release the codec and
            // extractor after stop has returned.
            decodeThread.join(300);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * Frees the codec and extractor of a decoder that was never started. A started one frees them
     * in DecodeThread once stop ends it.
     */
    public synchronized void release() {

        // Only a thread still in state NEW has never taken ownership; after start, this method
        // does nothing.
        if (decodeThread.getState() == Thread.State.NEW) {
            codec.release();
            extractor.release();
        }
    }

    public void seekTo(long targetTime) {

        // Only records the request; the decode thread does the extractor seek and codec flush at
        // its next loop pass, so getCurrentTime keeps its old value until then.
        lock.lock();
        {
            seekPending = true;
            seekTarget = targetTime;
        }
        lock.unlock();
    }

    public void setLooping(boolean loop) {

        looping = loop;
    }

    public void setListener(AudioDecodeListener listener) {

        this.listener = listener;
    }

    public long getCurrentTime() {

        return currentTime;
    }

    public long getLoopOffset() {

        return loopOffset;
    }

    private class DecodeThread extends Thread {

        @Override
        public void run() {

            MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
            ByteBuffer[] codecInputBuffers;
            ByteBuffer[] codecOutputBuffers;

            // The buffer arrays are fetched once after codec.start; the output array is fetched
            // again whenever dequeueOutputBuffer reports INFO_OUTPUT_BUFFERS_CHANGED.
            lock.lock();
            codec.start();
            codecInputBuffers = codec.getInputBuffers();
            codecOutputBuffers = codec.getOutputBuffers();
            lock.unlock();

            while (running) {
                // Blocks here while paused and applies any pending seek before new input is read.
                applyPendingSeek();

                // Checked again because stop may have been called while the thread was waiting in
                // applyPendingSeek.
                if (!running) {
                    break;
                }

                //---------- Input audio data to codec ----------
                if (!endOfInput) {
                    // Waits up to 12000 µs (12 ms) for a free input buffer; on timeout the pass
                    // goes straight to draining output.
                    int inputIndex = codec.dequeueInputBuffer(12000);
                    if (inputIndex >= 0) {
                        ByteBuffer inputBuffer = codecInputBuffers[inputIndex];
                        inputBuffer.clear();
                        int size = extractor.readSampleData(inputBuffer, 0);
                        // The sample time is read before advance, because advance moves the
                        // extractor to the next sample.
                        long pts = extractor.getSampleTime();
                        // Input finish
                        endOfInput = !extractor.advance();

                        // When advance reports no further sample, the input buffer goes to the
                        // codec empty, carrying only the end-of-stream flag, and endOfInput stops
                        // further input until a seek clears it.
                        if (!endOfInput) {
                            // readSampleData gives a negative size when no sample is available,
                            // and then nothing is queued.
                            if (size >= 0) {
                                // Only positive sample flags are passed on; anything else is
                                // queued as 0.
                                int flag = extractor.getSampleFlags() > 0 ? extractor.getSampleFlags() : 0;
                                codec.queueInputBuffer(inputIndex, 0, size, pts, flag);
                            }
                        } else {
                            // Send end of stream flag
                            codec.queueInputBuffer(inputIndex, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                            Logger.log("AudioSpeedDecoder", "Input audio finish.");
                        }
                    }
                }

                // Also waits up to 12 ms; a negative result other than the buffers-changed notice
                // ends the pass without draining.
                int outputIndex = codec.dequeueOutputBuffer(bufferInfo, 12000);
                if (outputIndex  == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
                    codecOutputBuffers = codec.getOutputBuffers();
                }
                //---------- Output audio data to listener ----------
                while (outputIndex >= 0) {

                    // Drains each ready output buffer, polling again with a zero timeout after
                    // each one, until the codec reports none ready.
                    if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
                        // Codec config data is not passed to the listener.
                        codec.releaseOutputBuffer(outputIndex, false);
                        outputIndex = codec.dequeueOutputBuffer(bufferInfo, 0);
                        if (outputIndex  == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
                            codecOutputBuffers = codec.getOutputBuffers();
                        }
                    } else {
                        ByteBuffer outputBuffer = codecOutputBuffers[outputIndex];

                        // The listener runs on the decode thread and gets the codec's own buffer,
                        // which is returned to the codec right after, so it must copy any bytes it
                        // keeps.
                        currentTime = bufferInfo.presentationTimeUs;
                        if (listener != null) {
                            listener.onAudioDecode(outputBuffer, bufferInfo);
                        }
                        codec.releaseOutputBuffer(outputIndex, false);

                        if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                            if (looping) {
                                // Update loopOffset
                                loopOffset = loopOffset + currentTime;
                                // seekTo only schedules the rewind; the next loop pass flushes the
                                // codec, clears endOfInput and reads again from time 0.
                                seekTo(0);
                                Logger.log("AudioSpeedDecoder", "Looping, seek to start time.");
                            } else {
                                Logger.log("AudioSpeedDecoder", "Decode finish.");
                                // Without looping, the thread keeps running after this, with input
                                // ended and output polls timing out, until stop clears running.
                                if (listener != null) {
                                    listener.onDecodeFinished(false);
                                }
                            }
                        }
                        outputIndex = codec.dequeueOutputBuffer(bufferInfo, 0);
                        if (outputIndex  == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
                            codecOutputBuffers = codec.getOutputBuffers();
                        }
                    }
                }
            }

            Logger.log("AudioSpeedDecoder", "Release mediacodec.");
            // Once started, DecodeThread owns release of both the codec and the extractor, so
            // neither is usable after the thread exits.
            codec.stop();
            codec.release();
            Logger.log("AudioSpeedDecoder", "Release MediaExtractor.");
            extractor.release();
        }
    }

    private void waitWhilePaused() {

        synchronized (pauseLock) {
            // paused is checked again after each wake-up; an interrupt is only logged and the
            // thread goes back to waiting.
            while (paused) {
                try {
                    pauseLock.wait();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    private void applyPendingSeek() {

        waitWhilePaused();
        lock.lock();
        if (seekPending) {
            // Clearing endOfInput lets reading resume after a seek, including the rewind that
            // follows an end of stream.
            endOfInput = false;
            // SEEK_TO_PREVIOUS_SYNC lands on the sync sample at or before the target, so the first
            // output after a seek may have a pts earlier than seekTarget.
            extractor.seekTo(seekTarget, MediaExtractor.SEEK_TO_PREVIOUS_SYNC);
            // flush drops input and output still inside the codec, so no pre-seek audio reaches
            // the listener.
            codec.flush();
            // currentTime reports the target until the first decoded buffer after the seek
            // overwrites it.
            currentTime = seekTarget;

            seekPending = false;
        }
        lock.unlock();
    }
}
