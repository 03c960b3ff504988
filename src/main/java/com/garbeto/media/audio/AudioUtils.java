/*
 * Derives AudioRecord parameters from an AudioConfiguration: the channel mask, the platform's
 * minimum buffer size, and a microphone recorder built from both.
 */
package com.garbeto.media.audio;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

import com.garbeto.media.configuration.AudioConfiguration;

public class AudioUtils {
    public static int getChannelConfig(AudioConfiguration configuration) {
        // Any channel count other than 2 selects mono, so 1, 3 or 0 all record a single channel.
        return configuration.channelCount == 2 ? AudioFormat.CHANNEL_IN_STEREO : AudioFormat.CHANNEL_IN_MONO;
    }

    public static int getMinBufferSize(AudioConfiguration configuration) {
        // AudioRecord.getMinBufferSize returns a negative error code for unsupported rate, channel
        // or encoding values. In getAudioRecord the max then yields 2048.
        return AudioRecord.getMinBufferSize(configuration.frequency, getChannelConfig(configuration),
                configuration.encoding);
    }

    /**
     * A microphone recorder for the configuration, with room for at least 2048 bytes a read.
     */
    public static AudioRecord getAudioRecord(AudioConfiguration configuration) {
        int size = Math.max(getMinBufferSize(configuration), 2048);
        return new AudioRecord(MediaRecorder.AudioSource.MIC, configuration.frequency,
                getChannelConfig(configuration), configuration.encoding, size);
    }
}
