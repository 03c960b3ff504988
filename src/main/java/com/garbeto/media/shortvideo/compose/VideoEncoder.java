/*
 * Wraps a configured MediaCodec video encoder that takes input either from a Surface or from RGBA
 * frames, which native code converts to YUV420 planar or semi-planar. An OutputDrainer thread,
 * started together with the codec, pulls encoded buffers and forwards format, data and end of
 * stream to an EncoderListener. stop() queues end of stream, waits for the drainer to see it, and
 * only then stops and releases the codec.
 */
package com.garbeto.media.shortvideo.compose;

import android.annotation.TargetApi;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.util.Log;
import android.view.Surface;

import com.garbeto.media.jni.LFGlJni;

import java.nio.ByteBuffer;

@TargetApi(18)
public class VideoEncoder {

    private MediaCodec codec;
    private OutputDrainer outputThread;
    private int colorFormat;
    private int width;
    private int height;
    /**
     * Chosen in start(). It decides whether stop() signals end of stream on the Surface or through
     * a flagged input buffer.
     */
    private boolean useBufferInput;
    private ByteBuffer[] inputBuffers;

    public VideoEncoder(MediaCodec encoder) {
        this.codec = encoder;
        outputThread = new OutputDrainer(encoder);
    }

    public Surface getInputSurface() {
        // MediaCodec requires this call between configure and start, so it must come before
        // start(false).
        return codec.createInputSurface();
    }

    public void setColorFormat(int format) {
        this.colorFormat = format;
    }

    public void setSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public void setListener(EncoderListener listener) {
        // Should be set before start() so the drainer has the listener when the first output
        // arrives.
        this.outputThread.setListener(listener);
    }

    public void start(boolean buffered) {
        codec.start();
        outputThread.start();

        useBufferInput = buffered;
        if (buffered) {
            // encodeFrame and the end-of-stream buffer index into this array, so buffer input
            // needs start(true).
            inputBuffers = codec.getInputBuffers();
        }
    }

    public void stop(boolean cancel) {
        // Set before end of stream is queued, so the drainer passes it to onEnd when the
        // end-of-stream buffer comes out.
        outputThread.setCancelled(cancel);

        if (!useBufferInput) {
            codec.signalEndOfInputStream();
        } else {
            queueEndOfStreamBuffer();
        }

        try {
            // Waits for the drainer to receive end of stream; only after that is the codec stopped
            // and released.
            outputThread.join();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        codec.stop();
        codec.release();
    }

    private void queueEndOfStreamBuffer() {
        int timeoutUs = 12000;

        int index;
        // Retries in 12 ms steps until an input slot is free, with no overall limit.
        do {
            index = codec.dequeueInputBuffer(timeoutUs);
        } while (index < 0);

        // A one-byte buffer at time 0 carries the end-of-stream flag.
        byte[] data = new byte[1];
        ByteBuffer byteBuf = inputBuffers[index];
        byteBuf.clear();
        byteBuf.put(data, 0, data.length);
        codec.queueInputBuffer(index, 0, data.length, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
    }

    public void encodeFrame(byte[] buf, long presentationTimeUs, int frameWidth, int frameHeight) {
        // Converts colour while scaling from the frame's size to the size given by setSize, so
        // setSize and setColorFormat must be called first.
        buf = convertColor(buf, colorFormat, frameWidth, frameHeight, width, height);

        int timeoutUs = 12000;
        int index;
        do {
            index = codec.dequeueInputBuffer(timeoutUs);
        } while (index < 0);
        if (buf != null) {
            ByteBuffer byteBuf = inputBuffers[index];
            byteBuf.clear();
            byteBuf.put(buf, 0, buf.length);
            codec.queueInputBuffer(index, 0, buf.length, presentationTimeUs, 0);
        } else {
            Log.e("Mp4VideoEncoder", "transcode convert frame buffer return null!");
            // With no converted data, the slot is still queued, empty, at the frame time, so the
            // dequeued input buffer goes back to the codec.
            codec.queueInputBuffer(index, 0, 0, presentationTimeUs, 0);
        }
    }

    private static byte[] convertColor(byte[] data, int format, int width, int height, int targetWidth, int targetHeight) {
        byte[] result = null;
        switch (format) {
            case MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar :
                //将RGBA转为I420
                result = LFGlJni.convertRGBA2I420(data, width, height, targetWidth, targetHeight,false, 0);
                break;
            case MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar:
                //将RGBA转为NV12
                result = LFGlJni.convertRGBA2NV12(data, width, height, targetWidth, targetHeight,false, 0);
                break;
            default:
                Log.e("Mp4VideoEncoder", "transcode unsupport colorFormat!");
        }
        return result;
    }

    public static interface EncoderListener {
        void onFormat(MediaFormat newFormat);

        void onBuffer(ByteBuffer byteBuf, MediaCodec.BufferInfo info);

        void onEnd(boolean isCancel);
    }

    private static class OutputDrainer extends Thread {
        private EncoderListener listener;
        private MediaCodec encoder;
        private MediaCodec.BufferInfo bufferInfo;
        private boolean cancelled;

        OutputDrainer(MediaCodec encoder) {
            this.encoder = encoder;
            bufferInfo = new MediaCodec.BufferInfo();
        }

        public void setListener(EncoderListener listener) {
            this.listener = listener;
        }

        void setCancelled(boolean cancelled) {
            this.cancelled = cancelled;
        }

        @Override
        public void run() {
            ByteBuffer[] byteBufs = encoder.getOutputBuffers();
            do {
                int index = encoder.dequeueOutputBuffer(bufferInfo, 12000);
                if (index >= 0) {
                    // Codec config output is released without being forwarded to the listener.
                    if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
                        encoder.releaseOutputBuffer(index, false);
                    } else if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                        encoder.releaseOutputBuffer(index, false);
                        if (listener != null) {
                            listener.onEnd(cancelled);
                        }
                        // End of stream is the only way out of this loop.
                        return;
                    } else {
                        ByteBuffer buffer = byteBufs[index];
                        if (listener != null) {
                            listener.onBuffer(buffer, bufferInfo);
                        }
                        encoder.releaseOutputBuffer(index, false);
                    }

                } else if (index == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
                    // The buffer array is fetched again because the indices returned from now on
                    // refer to the new array.
                    byteBufs = encoder.getOutputBuffers();
                } else if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                    MediaFormat format = encoder.getOutputFormat();
                    if (listener != null) {
                        listener.onFormat(format);
                    }
                }
            } while (true);
        }
    }
}
