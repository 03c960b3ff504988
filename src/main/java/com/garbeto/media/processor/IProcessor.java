/*
 * Sink for a recording's encoded output. The caller says which tracks to expect and drives the
 * start, pause, resume, stop and release lifecycle. Format callbacks carry each track's
 * MediaFormat, and data callbacks carry encoded buffers with their MediaCodec metadata.
 */
package com.garbeto.media.processor;

import android.media.MediaCodec;
import android.media.MediaFormat;

import java.nio.ByteBuffer;

/**
 * Takes the encoded tracks of a recording (e.g. into an MP4 file).
 */
public interface IProcessor {
    void setNeedVideoAudio(boolean needVideo, boolean needAudio);

    void start();

    void stop();

    void pause();

    void resume();

    void release();

    void onVideoFormatChange(MediaFormat format);

    void onVideoData(ByteBuffer buffer, MediaCodec.BufferInfo info);

    void onAudioFormatChange(MediaFormat format);

    void onAudioData(ByteBuffer buffer, MediaCodec.BufferInfo info);
}
