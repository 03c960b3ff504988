/*
 * Encodes video with a MediaCodec encoder, taking frames either through an input Surface or as
 * RGBA byte arrays converted to I420 or NV12 by native code. A separate thread drains encoded
 * output and passes data, format changes and the end of encoding to a listener. The expected order
 * is: set color format, size and listener, call getInputSurface before starting when using surface
 * input, then startEncoding, feed frames with encodeFrame in buffer mode, and finish with
 * stopEncoding. stopEncoding sends end of stream, waits for the drain thread to see it, then stops
 * and releases the codec.
 */
package com.garbeto.media.shortvideo.reverse;

import android.annotation.TargetApi;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.os.Build;
import android.util.Log;
import android.view.Surface;

import com.garbeto.media.jni.LFGlJni;

import java.nio.ByteBuffer;

@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
class ReverseEncoder {

    private EncodeThread drainThread;
    private MediaCodec codec;

    /**
     * True when frames arrive as byte arrays through encodeFrame; false when they are drawn into
     * the input Surface.
     */
    private boolean useInputBuffers;
    private ByteBuffer[] inputBuffers;

    /**
     * Output frame size and encoder color format used by convertFrame; they must be set before
     * encodeFrame is called.
     */
    private int width;
    private int height;
    private int colorFormat;

    ReverseEncoder(MediaCodec codec) {
        this.codec = codec;
        drainThread = new EncodeThread(this.codec);
    }

    /**
     * Each call creates a new Surface; MediaCodec allows this only after configure and before
     * start.
     */
    public Surface getInputSurface() {
        return codec.createInputSurface();
    }

    public void setColorFormat(int colorFormat) {
        this.colorFormat = colorFormat;
    }

    public void setSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public void setListener(EncodeListener listener) {
        drainThread.setListener(listener);
    }

    /**
     * inputBuffers is fetched only in buffer mode, and encodeFrame depends on it being set.
     */
    public void startEncoding(boolean useInputBuffers) {
        codec.start();
        drainThread.start();
        this.useInputBuffers = useInputBuffers;
        if (useInputBuffers) {
            inputBuffers = codec.getInputBuffers();
        }
    }

    /**
     * The cancelled flag is passed through to onEncodeFinished. join() blocks until the drain
     * thread sees the end-of-stream output, and only then are the codec stopped and released, so
     * it cannot be used again.
     */
    public void stopEncoding(boolean cancelled) {
        drainThread.setCancelled(cancelled);

        if (!useInputBuffers) {
            codec.signalEndOfInputStream();
        } else {
            queueEndOfStream();
        }
        try {
            drainThread.join();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        codec.stop();
        codec.release();
    }

    /**
     * Spins until an input buffer is free, then queues one byte with the end-of-stream flag and
     * time 0.
     */
    private void queueEndOfStream() {
        int inputIndex;
        do {
            inputIndex = codec.dequeueInputBuffer(12000);
        } while (inputIndex < 0);

        byte[] data = new byte[1];
        ByteBuffer buffer = inputBuffers[inputIndex];
        buffer.clear();
        buffer.put(data, 0, data.length);

        codec.queueInputBuffer(inputIndex, 0, data.length, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
    }

    /**
     * Converts the RGBA frame from the input size to the configured size and color format, then
     * queues it with the given time. If conversion returns null, an empty buffer with the same
     * time is queued instead.
     */
    public void encodeFrame(byte[] data, long presentationTimeUs, int inputWidth, int inputHeight) {
        byte[] newData = convertFrame(
                data,
                colorFormat,
                inputWidth,
                inputHeight,
                width,
                height
        );

        int inputIndex;
        // Retries every 12 ms with no limit, so the caller blocks until the encoder frees an input
        // buffer.
        do {
            inputIndex = codec.dequeueInputBuffer(12000);
        } while (inputIndex < 0);

        if (newData != null) {
            ByteBuffer buffer = inputBuffers[inputIndex];
            buffer.clear();
            buffer.put(newData, 0, newData.length);

            codec.queueInputBuffer(inputIndex, 0, newData.length, presentationTimeUs, 0);
        } else {
            codec.queueInputBuffer(inputIndex, 0, 0, presentationTimeUs, 0);
            Log.e("Mp4VideoEncoder", "reverse convert frame buffer return null!");
        }
    }

    /**
     * Only planar and semi-planar YUV 4:2:0 are handled; any other color format logs an error and
     * returns null.
     */
    private static byte[] convertFrame(byte[] data, int colorFormat, int inputWidth, int inputHeight,
                                       int outputWidth, int outputHeight) {
        byte[] newData = null;
        switch (colorFormat) {
            case MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar: // I420
                newData = LFGlJni.convertRGBA2I420(data, inputWidth, inputHeight, outputWidth, outputHeight, false, 0);
                break;
            case MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar: // NV12
                newData = LFGlJni.convertRGBA2NV12(data, inputWidth, inputHeight, outputWidth, outputHeight, false, 0);
                break;
            default:
                Log.e("Mp4VideoEncoder", "reverse unsupport colorFormat!");
                break;
        }

        return newData;
    }

    private static class EncodeThread extends Thread {
        private MediaCodec codec;
        private MediaCodec.BufferInfo bufferInfo;

        private EncodeListener listener;
        private boolean cancelled;

        EncodeThread(MediaCodec codec) {
            this.codec = codec;
            this.bufferInfo = new MediaCodec.BufferInfo();
        }

        public void setListener(EncodeListener listener) {
            this.listener = listener;
        }

        void setCancelled(boolean cancelled) {
            this.cancelled = cancelled;
        }

        @Override
        public void run() {
            // Refreshed below when the codec reports that its output buffers changed.
            ByteBuffer[] outputBuffers = codec.getOutputBuffers();

            // The loop ends only when an end-of-stream buffer is dequeued.
            while (true) {
                int outputIndex = codec.dequeueOutputBuffer(bufferInfo, 12000);
                if (outputIndex >= 0) {
                    // Codec config buffers are dropped here; the format is passed on only through
                    // onVideoFormatChange.
                    if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
                        codec.releaseOutputBuffer(outputIndex, false);
                    } else if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                        codec.releaseOutputBuffer(outputIndex, false);
                        if (listener != null) {
                            listener.onEncodeFinished(cancelled);
                        }
                        break;
                    } else {
                        // The buffer goes back to the codec right after the callback, so the
                        // listener must finish with its data during the call.
                        ByteBuffer outputBuffer = outputBuffers[outputIndex];
                        if (listener != null) {
                            listener.onVideoData(outputBuffer, bufferInfo);
                        }
                        codec.releaseOutputBuffer(outputIndex, false);
                    }
                } else if (outputIndex == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
                    outputBuffers = codec.getOutputBuffers();
                } else if (outputIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                    MediaFormat newFormat = codec.getOutputFormat();
                    if (listener != null) {
                        listener.onVideoFormatChange(newFormat);
                    }
                }
            }
        }
    }

    /**
     * Callbacks run on the drain thread.
     */
    interface EncodeListener {

        void onVideoFormatChange(MediaFormat format);

        void onVideoData(ByteBuffer buffer, MediaCodec.BufferInfo bufferInfo);

        void onEncodeFinished(boolean cancelled);
    }
}
