/*
 * Receives an audio encoder's output format, its AAC buffers with MediaCodec metadata, and one
 * finish call that says whether encoding ended early.
 */
package com.garbeto.media.shortvideo.audio;

import android.media.MediaCodec;
import android.media.MediaFormat;

import java.nio.ByteBuffer;

/**
 * AAC output of an audio encoder. reclaimed is true when the encoder was stopped early.
 */
public interface AudioEncodeListener {
    void onAudioFormatChange(MediaFormat format);

    void onAudioEncode(ByteBuffer buffer, MediaCodec.BufferInfo info);

    void onEncodeFinished(boolean reclaimed);
}
