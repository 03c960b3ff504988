/*
 * Coordinates a recording session across audio, video and a processor. The public start, stop and
 * release methods post codes 1, 2 and 5 to a dedicated stream thread, where the handle methods
 * drive both controllers and the processor and step a small state machine. Outcomes are posted to
 * the main looper as codes 11 to 18 and delivered to the record listener there. As listener of
 * both controllers, it also receives encoded audio and video output and forwards it to the
 * processor. It raises first-frame and format-change notifications along the way. One
 * handleMessage serves both handlers, and the code ranges keep stream-thread work apart from
 * main-thread callbacks.
 */
package com.garbeto.media.controller;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import com.garbeto.media.audio.AudioDataListener;
import com.garbeto.media.configuration.AudioConfiguration;
import com.garbeto.media.configuration.VideoConfiguration;
import com.garbeto.media.processor.IProcessor;
import com.garbeto.media.render.MediaOutputListener;
import com.garbeto.media.utils.Logger;

import java.nio.ByteBuffer;

/**
 * 描述：Controller to communicate with audio, video, media stream and recorder.
 *
 */
public class StreamController implements Handler.Callback, AudioDataListener, MediaOutputListener {

    /**
     * mainHandler delivers listener callbacks on the main thread, while the stream thread and its
     * handler run control steps one at a time in posting order.
     */
    private Handler mainHandler;
    private HandlerThread streamThread;
    private Handler streamHandler;

    private IProcessor processor;
    private AudioController audioController;
    private VideoController videoController;

    /**
     * These flags decide which controllers each start, stop, pause, resume and setVolume call
     * drives. They are read at the time of each call.
     */
    private boolean needVideo = true;
    private boolean needAudio = true;

    /**
     * Reset on every start and stop, so each recording reports onFirstAudio and onFirstVideo at
     * most once.
     */
    private boolean firstAudioPending = true;
    private boolean firstVideoPending = true;

    private IRecordListener recordListener;

    /**
     * Transitions: PREPARE to START on start, START to PAUSE on pause, PAUSE to START on resume,
     * and START or PAUSE back to PREPARE on stop. Any state moves to INIT on release.
     */
    private StreamState state = StreamState.INIT;

    private enum StreamState {
        INIT, PREPARE, START, PAUSE;
    }

    /**
     * Instantiates a new Stream controller.
     *
     * @param videoController the video controller
     * @param audioController the audio controller
     */
    public StreamController(VideoController videoController, AudioController audioController) {
        this.audioController = audioController;
        this.videoController = videoController;
        // Both handlers use this object as their callback, so handleMessage runs on whichever
        // thread owns the handler that received the message.
        mainHandler = new Handler(Looper.getMainLooper(), this);
        streamThread = new HandlerThread("StreamThread");
        streamThread.start();
        streamHandler = new Handler(streamThread.getLooper(), this);
        // The constructor moves straight to PREPARE, so start is accepted at once.
        state = StreamState.PREPARE;
    }

    /**
     * Sets record listener.
     *
     * @param recordListener the record listener
     */
    public void setRecordListener(IRecordListener recordListener) {
        this.recordListener = recordListener;
    }

    /**
     * Sets tracks to be recorded.
     *
     * @param needVideo the need video
     * @param needAudio the need audio
     */
    public void setTracksEnabled(boolean needVideo, boolean needAudio) {
        this.needVideo = needVideo;
        this.needAudio = needAudio;
        // Pushed to the processor only if one is already set when this is called.
        if (processor != null) {
            processor.setNeedVideoAudio(this.needVideo, this.needAudio);
        }
    }

    @Override
    public boolean handleMessage(Message message) {
        // Codes 1 to 5 arrive through streamHandler on the stream thread. Codes 11 to 18 arrive
        // through mainHandler on the main thread. Any other code is ignored.
        switch (message.what) {
            case 1:
                handleStart();
                break;
            case 2:
                handleStop();
                break;
            case 3:
                handlePause();
                break;
            case 4:
                handleResume();
                break;
            case 5:
                handleRelease();
                break;
            case 11:
                if (recordListener != null) {
                    recordListener.onStart();
                }
                break;
            case 12:
                if (recordListener != null) {
                    recordListener.onStop();
                }
                break;
            case 13:
                if (recordListener != null) {
                    recordListener.onPause();
                }
                break;
            case 14:
                if (recordListener != null) {
                    recordListener.onResume();
                }
                break;
            case 15:
                if (recordListener != null) {
                    recordListener.onFirstAudio();
                }
                break;
            case 16:
                if (recordListener != null) {
                    recordListener.onFirstVideo();
                }
                break;
            case 17:
                if (recordListener != null) {
                    recordListener.onAudioFormat();
                }
                break;
            case 18:
                if (recordListener != null) {
                    recordListener.onVideoFormat();
                }
                break;
            default:
                break;
        }
        // Returning false lets the Handler's own handleMessage run as well, which does nothing for
        // a plain Handler.
        return false;
    }

    /**
     * Sets video configuration.
     *
     * @param configuration the configuration
     */
    public void setVideoConfiguration(VideoConfiguration configuration) {
        videoController.setConfiguration(configuration);
    }

    /**
     * Sets audio configuration.
     *
     * @param configuration the configuration
     */
    public void setAudioConfiguration(AudioConfiguration configuration) {
        audioController.setConfiguration(configuration);
    }

    /**
     * Sets processor.
     *
     * @param processor the processor
     */
    public void setProcessor(IProcessor processor) {
        this.processor = processor;
    }

    /**
     * Start.
     * Message will be sent to stream thread.
     */
    public void start() {
        if (streamHandler != null) {
            // Only the code is posted. The work happens later in handleStart on the stream thread,
            // so start returns before recording begins.
            Message startMsg = streamHandler.obtainMessage(1);
            startMsg.sendToTarget();
        }
    }

    private void handleStart() {
        // This is a silent no-op unless the state is PREPARE and a processor is set. For example,
        // a second start while recording is ignored.
        if (state != StreamState.PREPARE || processor == null) {
            return;
        }
        firstVideoPending = true;
        firstAudioPending = true;
        // processor.start is called before either controller begins producing output.
        processor.start();
        // The listeners are set again on every start, so both controllers deliver their output to
        // this instance.
        videoController.setListener(this);
        audioController.setListener(this);
        if (needAudio) {
            audioController.start();
        }
        if (needVideo) {
            videoController.start();
        }
        if (mainHandler != null) {
            mainHandler.obtainMessage(11).sendToTarget();
        }
        state = StreamState.START;
    }

    /**
     * Stop.
     * Message will be sent to stream thread.
     */
    public void stop() {
        if (streamHandler != null) {
            Message stopMsg = streamHandler.obtainMessage(2);
            stopMsg.sendToTarget();
        }
    }

    private void handleStop() {
        // Stop is accepted from both START and PAUSE. Any other state ignores it.
        if (state != StreamState.START && state != StreamState.PAUSE) {
            return;
        }
        if (needVideo) {
            videoController.stop();
        }
        if (needAudio) {
            audioController.stop();
        }
        // The processor is stopped only after both controllers have been stopped.
        if (processor != null) {
            processor.stop();
        }
        if (mainHandler != null) {
            mainHandler.obtainMessage(12).sendToTarget();
        }
        // These flags are reset so the next start reports first frames again.
        firstAudioPending = true;
        firstVideoPending = true;
        // Returning to PREPARE lets the same instance start another recording.
        state = StreamState.PREPARE;
    }

    private void handlePause() {
        // Pause is accepted only from START, and resume below only from PAUSE, so repeated pause
        // or resume calls have no effect.
        if (state != StreamState.START) {
            return;
        }
        if (needAudio) {
            audioController.pause();
        }
        if (needVideo) {
            videoController.pause();
        }
        if (mainHandler != null) {
            mainHandler.obtainMessage(13).sendToTarget();
        }
        state = StreamState.PAUSE;
    }

    private void handleResume() {
        if (state != StreamState.PAUSE) {
            return;
        }
        if (needAudio) {
            audioController.resume();
        }
        if (needVideo) {
            videoController.resume();
        }
        if (mainHandler != null) {
            mainHandler.obtainMessage(14).sendToTarget();
        }
        state = StreamState.START;
    }

    /**
     * Release.
     * Message will be sent to stream thread.
     */
    public void release() {
        if (streamHandler != null) {
            Message releaseMsg = streamHandler.obtainMessage(5);
            releaseMsg.sendToTarget();
        }

    }

    private void handleRelease() {
        if (streamHandler != null) {
            // This drops messages still queued on the stream thread, then quits it. With both
            // handlers nulled, later start, stop and release calls do nothing.
            streamHandler.removeCallbacksAndMessages(null);
            streamHandler = null;
        }
        if (mainHandler != null) {
            mainHandler.removeCallbacksAndMessages(null);
            mainHandler = null;
        }
        if (streamThread != null) {
            streamThread.quit();
            streamThread = null;
        }
        // Nothing moves the state out of INIT, so a released instance cannot record again.
        state = StreamState.INIT;
    }

    /**
     * Control audio recording volume and video recording scale.
     *
     * @param speed the audio volume and video scale
     */
    public void setVolume(float speed) {
        // One value serves as the audio volume and the video scale, applied only to the enabled
        // tracks. VideoController stores the scale and uses it when its next start creates an
        // encoder.
        if (needAudio) {
            audioController.setVolume(speed);
        }
        if (needVideo) {
            videoController.setScale(speed);
        }
    }

    @Override
    public void onAudioData(ByteBuffer bb, MediaCodec.BufferInfo bi) {
        // Every buffer is forwarded, including codec-config buffers. Only the first-frame
        // notification below filters them.
        if (processor != null) {
            processor.onAudioData(bb, bi);
        }

        // The first buffer that holds real data posts code 15 once. Later buffers skip this
        // because firstAudioPending stays false until the next start or stop.
        if (isDataFrame(bi) && firstAudioPending && mainHandler != null) {
            mainHandler.obtainMessage(15).sendToTarget();
            firstAudioPending = false;
        }
    }

    @Override
    public void onAudioFormatChange(MediaFormat mediaFormat) {
        Logger.info("LfMedia", "Audio format change");
        if (processor != null) {
            processor.onAudioFormatChange(mediaFormat);
        }
        // Unlike the first-frame notices, this is posted on every format change.
        if (mainHandler != null) {
            mainHandler.obtainMessage(17).sendToTarget();
        }
    }

    @Override
    public void onOutputBuffer(ByteBuffer bb, MediaCodec.BufferInfo bi) {
        if (processor != null) {
            processor.onVideoData(bb, bi);
        }

        if (isDataFrame(bi) && firstVideoPending && mainHandler != null) {
            mainHandler.obtainMessage(16).sendToTarget();
            firstVideoPending = false;
        }
    }

    private boolean isDataFrame(MediaCodec.BufferInfo bi) {
        // Example: a buffer with size 32 and the codec-config flag set returns false. One with
        // size 1024 and flags 0 returns true. Any buffer of size 0 returns false.
        return bi.size != 0 && (bi.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) == 0;
    }

    @Override
    public void onOutputFormatChanged(MediaFormat mediaFormat) {
        Logger.info("LfMedia", "Video format change");
        if (processor != null) {
            processor.onVideoFormatChange(mediaFormat);
        }
        // As with audio, every video format change posts code 18 and is not limited to the first.
        if (mainHandler != null) {
            mainHandler.obtainMessage(18).sendToTarget();
        }
    }
}
