/*
 * Wraps an AudioRecord and an AudioProcessor. start builds the recorder from the current
 * configuration and begins capture, then hands the recorder to a new processor that delivers data
 * to the listener. Configuration and listener must be set before start to take effect. Volume
 * settings are stored so they reach both a running processor and one created later.
 */
package com.garbeto.media.controller;

import android.media.AudioRecord;

import com.garbeto.media.audio.AudioDataListener;
import com.garbeto.media.audio.AudioProcessor;
import com.garbeto.media.audio.AudioUtils;
import com.garbeto.media.configuration.AudioConfiguration;
import com.garbeto.media.utils.Logger;

/**
 * 描述：The type Audio controller.
 */
public class AudioController {

    private AudioDataListener listener;

    private AudioConfiguration configuration;
    private AudioRecord audioRecord;
    private AudioProcessor encoder;
    private float leftVolume = 1.0f;
    private float volume = 1.0f;
    private boolean muted;

    /**
     * Instantiates a new Audio controller.
     */
    public AudioController() {
        configuration = AudioConfiguration.createDefault();
    }

    /**
     * Sets configuration.
     *
     * @param configuration the configuration
     */
    public void setConfiguration(AudioConfiguration configuration) {
        this.configuration = configuration;
    }

    /**
     * Sets listener.
     *
     * @param listener the listener
     */
    public void setListener(AudioDataListener listener) {
        this.listener = listener;
    }

    /**
     * Start.
     */
    public void start() {
        Logger.debug("LfMedia", "Audio Recording start");
        // The AudioRecord is rebuilt from the configuration on every start, so a setConfiguration
        // call between stop and start applies to the next recording.
        audioRecord = AudioUtils.getAudioRecord(configuration);
        // If recording cannot start, the AudioRecord is released and no processor is created.
        try {
            audioRecord.startRecording();
        } catch (Exception e) {
            e.printStackTrace();
            audioRecord.release();
            audioRecord = null;
            encoder = null;
            return;
        }
        // The processor is created only after capture has begun. The stored left volume, mute flag
        // and volume are pushed to it after its start, so values set earlier carry over.
        encoder = new AudioProcessor(audioRecord, configuration);
        encoder.setListener(listener);
        encoder.start();
        encoder.setLeftVolume(this.leftVolume);
        encoder.setMute(muted);
        encoder.setVolume(volume);
    }

    /**
     * Stop.
     */
    public void stop() {
        Logger.debug("LfMedia", "Audio Recording stop");
        if (encoder != null) {
            // The listener is detached before processing stops, so no output from a stopping
            // processor reaches the old listener.
            encoder.setListener(null);
            encoder.stopProcessing();
        }
        if (audioRecord != null) {
            // An exception from stop or release is printed and swallowed, so stop never throws to
            // its caller.
            try {
                audioRecord.stop();
                audioRecord.release();
                audioRecord = null;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Pause.
     */
    public void pause() {
        Logger.debug("LfMedia", "Audio Recording pause");
        if (audioRecord != null) {
            // Pausing stops capture but keeps both the AudioRecord and the processor, so resume
            // can restart the same recorder with startRecording.
            audioRecord.stop();
        }
        if (encoder != null) {
            encoder.setPaused(true);
        }
    }

    /**
     * Resume.
     */
    public void resume() {
        Logger.debug("LfMedia", "Audio Recording resume");
        if (audioRecord != null) {
            audioRecord.startRecording();
        }
        if (encoder != null) {
            encoder.setPaused(false);
        }
    }

    /**
     * Control the volume.
     *
     * @param volume the volume
     */
    public void setVolume(float volume) {
        // The value is kept even when no processor exists, so the next start applies it.
        this.volume = volume;
        if (encoder != null) {
            encoder.setVolume(volume);
        }
    }
}
