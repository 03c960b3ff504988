package com.garbeto.media.shortvideo.buffer;

import android.media.MediaCodec;

import java.nio.ByteBuffer;

/**
 * Bytes chunk and relative MediaCodec.BufferInfo, may be used to store encoded/decoded media data.
 */
public class BufferChunk {

    public ByteBuffer data;
    /**
     * offset and size mark the valid bytes within data.
     */
    public MediaCodec.BufferInfo info;

}
