/*
 * Reuses SurfaceEncoder's codec lifecycle, stamping and drain thread, but configures the codec for
 * byte input. createFormat picks a supported YUV color format, and onConfigured creates no
 * surface. queueFrame converts each RGBA frame to NV12 or I420 to match that format and queues it.
 * start also starts the drain thread, so callers only start, queue and stop.
 */
package com.garbeto.media.render;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;

import com.garbeto.media.codec.ColorFormatHelper;
import com.garbeto.media.configuration.VideoConfiguration;
import com.garbeto.media.jni.LFGlJni;
import com.garbeto.media.utils.MediaUtil;

import java.nio.ByteBuffer;

/**
 * Video encoder for devices without surface input: the preview's pixels (RGBA, read back by
 * {@link PixelReader}) are converted to the encoder's YUV layout and queued as bytes.
 */
public class YuvEncoder extends SurfaceEncoder {
    /**
     * Chosen in createFormat, which runs inside start, so queueFrame sees it only after a
     * successful start.
     */
    private int colorFormat;

    public YuvEncoder(VideoConfiguration configuration, float scale) {
        super(configuration, scale);
    }

    @Override
    protected MediaFormat createFormat() {
        colorFormat = ColorFormatHelper.getSupportedColorFormat();
        MediaFormat format = super.createFormat();
        format.setInteger(MediaFormat.KEY_COLOR_FORMAT, colorFormat);
        return format;
    }

    @Override
    protected void onConfigured() {
    }

    @Override
    public boolean start() {
        boolean started = super.start();
        if (started) {
            startOutputThread();
        }
        return started;
    }

    /**
     * Queues one RGBA frame of width x height; dropped while paused or when the codec is busy.
     */
    public void queueFrame(byte[] rgba, int width, int height) {
        MediaCodec c = codec;
        if (c == null || isPaused()) {
            return;
        }
        // The target size comes from the configuration through MediaUtil.getVideoSize, and the
        // input frame is scaled to it.
        int w = MediaUtil.getVideoSize(configuration.width);
        int h = MediaUtil.getVideoSize(configuration.height);
        // Semi-planar formats get interleaved NV12; every other format gets planar I420.
        byte[] yuv = colorFormat == MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar
                ? LFGlJni.convertRGBA2NV12(rgba, width, height, w, h, false, 0)
                : LFGlJni.convertRGBA2I420(rgba, width, height, w, h, false, 0);
        // A rejected stamp drops the frame before any codec buffer is taken.
        long pts = nextPts();
        if (yuv == null || pts < 0) {
            return;
        }
        try {
            // Waits up to 10 ms for an input buffer; if none is free, this frame is dropped.
            int index = c.dequeueInputBuffer(10000);
            if (index >= 0) {
                ByteBuffer buffer = c.getInputBuffer(index);
                buffer.clear();
                buffer.put(yuv, 0, Math.min(yuv.length, buffer.remaining()));
                c.queueInputBuffer(index, 0, yuv.length, pts, 0);
            }
        } catch (IllegalStateException ignored) {
        }
    }

    @Override
    protected void signalEnd() {
        // Byte input has no input Surface for signalEndOfInputStream, so an empty buffer carrying
        // the end-of-stream flag is queued instead. The drain loop ends when that buffer comes
        // out.
        int index = codec.dequeueInputBuffer(10000);
        if (index >= 0) {
            codec.queueInputBuffer(index, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
        }
    }
}
