package com.garbeto.media.render;

import android.media.MediaCodec;
import android.media.MediaFormat;

import java.nio.ByteBuffer;

/**
 * Listener for encoded MediaCodec output.
 */
public interface MediaOutputListener {
    /** Called when the codec output format changes. */
    void onOutputFormatChanged(MediaFormat format);

    /**
     * Called with each encoded output buffer.
     *
     * @param buf  the encoded data buffer
     * @param info buffer metadata (size, flags, presentation time)
     */
    void onOutputBuffer(ByteBuffer buf, MediaCodec.BufferInfo info);
}
