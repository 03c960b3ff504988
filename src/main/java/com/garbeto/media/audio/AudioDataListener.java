/*
 * Receives the AAC encoder's output: the output format once it is known, then each encoded buffer
 * with its BufferInfo giving offset, size, timestamp and flags.
 */
package com.garbeto.media.audio;

import android.media.MediaCodec;
import android.media.MediaFormat;

import java.nio.ByteBuffer;

/**
 * Encoded (AAC) microphone audio.
 */
public interface AudioDataListener {
    void onAudioFormatChange(MediaFormat format);

    void onAudioData(ByteBuffer buffer, MediaCodec.BufferInfo info);
}
