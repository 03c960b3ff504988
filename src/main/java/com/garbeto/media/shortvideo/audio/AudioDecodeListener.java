/*
 * Receives an audio decoder's output format, its PCM buffers with MediaCodec metadata, and one
 * finish call that says whether decoding ended early.
 */
package com.garbeto.media.shortvideo.audio;

import android.media.MediaCodec;
import android.media.MediaFormat;

import java.nio.ByteBuffer;

/**
 * PCM output of an audio decoder. reclaimed is true when the decoder was stopped early.
 */
public interface AudioDecodeListener {
    void onAudioFormatChanged(MediaFormat format);

    void onAudioDecode(ByteBuffer buffer, MediaCodec.BufferInfo info);

    void onDecodeFinished(boolean reclaimed);
}
