/*
 * Immutable audio settings read when the recorder is set up and by the AAC encoder. Only rate,
 * channel count and bitrate vary per instance; profile, mime and PCM encoding are always the
 * defaults.
 */
package com.garbeto.media.configuration;

import android.media.AudioFormat;
import android.media.MediaCodecInfo;

/**
 * Settings of recorded audio: 44.1 kHz mono 16-bit PCM, encoded as AAC LC at 64 kbps.
 */
public class AudioConfiguration {
    public static final int DEFAULT_FREQUENCY = 44100;
    public static final int DEFAULT_CHANNEL_COUNT = 1;
    public static final int DEFAULT_BPS = 64;
    public static final int DEFAULT_AAC_PROFILE = MediaCodecInfo.CodecProfileLevel.AACObjectLC;
    public static final String DEFAULT_MIME = "audio/mp4a-latm";
    public static final int DEFAULT_AUDIO_ENCODING = AudioFormat.ENCODING_PCM_16BIT;

    public final int frequency;
    /**
     * A value of 2 selects stereo input and any other value mono (AudioUtils). AudioProcessor also
     * uses it for the byte rate and to find the first channel's samples.
     */
    public final int channelCount;
    public final int bps;
    public final int aacProfile;
    public final String mime;
    /**
     * This is always 16-bit PCM. AudioProcessor's gain and timestamps rely on 2 bytes per sample.
     */
    public final int encoding;

    public AudioConfiguration(int frequency, int channelCount, int bps) {
        this.frequency = frequency;
        this.channelCount = channelCount;
        this.bps = bps;
        this.aacProfile = DEFAULT_AAC_PROFILE;
        this.mime = DEFAULT_MIME;
        this.encoding = DEFAULT_AUDIO_ENCODING;
    }

    public static AudioConfiguration createDefault() {
        return new AudioConfiguration(DEFAULT_FREQUENCY, DEFAULT_CHANNEL_COUNT, DEFAULT_BPS);
    }
}
