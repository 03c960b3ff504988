/*
 * Owns a MediaCodec video encoder and, for surface input, an EGL window surface on the codec's
 * input Surface that shares the current GL context. start runs on the GL thread, startOutputThread
 * begins draining, and each frame is makeCurrent, draw, then swapBuffers. stop ends the stream,
 * waits for the drain thread and tears everything down. Timing state is guarded by the object's
 * monitor, while paused and stopped are volatile so other threads see them. YuvEncoder replaces
 * the surface parts.
 */
package com.garbeto.media.render;

import android.annotation.TargetApi;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLExt;
import android.opengl.EGLSurface;
import android.view.Surface;

import com.garbeto.media.configuration.VideoConfiguration;
import com.garbeto.media.shortvideo.AudioPlayer;
import com.garbeto.media.utils.Logger;
import com.garbeto.media.utils.MediaUtil;

import java.nio.ByteBuffer;

/**
 * Video encoder fed by the preview's GL context: frames are drawn into the codec's input Surface
 * between makeCurrent and swapBuffers. Frames are stamped by the pts source (the music clock, or
 * the wall clock scaled by the speed); while paused, frames are dropped and the paused time is
 * left out of the stamps. Encoded output goes to the listener from a drain thread.
 */
@TargetApi(18)
public class SurfaceEncoder {
    private static final String TAG = "SurfaceEncoder";
    protected final VideoConfiguration configuration;
    /**
     * Divisor for wall-clock stamps: at 2.0, ten seconds of capture is stamped as five.
     */
    protected final float scale;
    protected MediaCodec codec;
    private MediaOutputListener listener;
    private AudioPlayer ptsSource;
    private volatile boolean paused;
    private volatile boolean stopped;
    /**
     * -1 while not paused; otherwise the start of the current pause, in microseconds of
     * System.nanoTime.
     */
    private long pauseStartUs = -1;
    private long pausedTotalUs;
    /**
     * The last stamp handed out. nextPts refuses anything not greater, so the codec sees strictly
     * increasing stamps.
     */
    private long lastPts = -1;
    private Thread drainThread;
    private Surface inputSurface;
    private EGLDisplay display = EGL14.EGL_NO_DISPLAY;
    private EGLSurface eglSurface = EGL14.EGL_NO_SURFACE;

    public SurfaceEncoder(VideoConfiguration configuration, float scale) {
        this.configuration = configuration;
        this.scale = scale;
    }

    public void setListener(MediaOutputListener listener) {
        this.listener = listener;
    }

    public void setPtsSource(AudioPlayer ptsSource) {
        this.ptsSource = ptsSource;
    }

    public synchronized void setPaused(boolean paused) {
        // Only transitions count: pausing twice keeps the first start, and resuming adds the gap
        // once. For example, a pause at 5,000,000 us and a resume at 7,000,000 us add 2,000,000 to
        // pausedTotalUs.
        if (paused && !this.paused) {
            pauseStartUs = System.nanoTime() / 1000;
        } else if (!paused && this.paused && pauseStartUs >= 0) {
            pausedTotalUs += System.nanoTime() / 1000 - pauseStartUs;
            pauseStartUs = -1;
        }
        this.paused = paused;
    }

    public boolean isPaused() {
        return paused;
    }

    protected MediaFormat createFormat() {
        return MediaUtil.getVideoFormat(configuration);
    }

    /**
     * Starts the codec on the first call and returns true then; later calls return false.
     */
    public synchronized boolean start() {
        // stopped makes the encoder one-shot: once stop has run, start never opens a codec again.
        if (codec != null || stopped) {
            return false;
        }
        try {
            codec = MediaCodec.createEncoderByType(configuration.mime);
            codec.configure(createFormat(), null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            onConfigured();
            codec.start();
        } catch (Exception e) {
            Logger.error(TAG, "encoder start failed: " + e);
            codec = null;
            return false;
        }
        return true;
    }

    protected void onConfigured() {
        inputSurface = codec.createInputSurface();
        // Must run with the preview's context current. The encoder surface is made on that display
        // so the same context can draw into it.
        display = EGL14.eglGetCurrentDisplay();
        EGLContext context = EGL14.eglGetCurrentContext();
        // EGL_RECORDABLE_ANDROID asks for a config whose surfaces a video encoder can consume.
        int[] attribs = {EGL14.EGL_RED_SIZE, 8, EGL14.EGL_GREEN_SIZE, 8, EGL14.EGL_BLUE_SIZE, 8,
                EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT, EGLExt.EGL_RECORDABLE_ANDROID, 1, EGL14.EGL_NONE};
        EGLConfig[] configs = new EGLConfig[1];
        int[] num = new int[1];
        EGL14.eglChooseConfig(display, attribs, 0, configs, 0, 1, num, 0);
        // With no current context or no matching config, the surface stays EGL_NO_SURFACE, and
        // makeCurrent and swapBuffers then do nothing.
        if (context != EGL14.EGL_NO_CONTEXT && num[0] > 0) {
            eglSurface = EGL14.eglCreateWindowSurface(display, configs[0], inputSurface,
                    new int[]{EGL14.EGL_NONE}, 0);
        }
    }

    public void startOutputThread() {
        if (drainThread != null || codec == null) {
            return;
        }
        drainThread = new Thread(new Runnable() {
            @Override
            public void run() {
                drain();
            }
        }, "lf-video-drain");
        drainThread.start();
    }

    /**
     * Makes the encoder's surface the draw target of the current GL context.
     */
    public void makeCurrent() {
        if (eglSurface != EGL14.EGL_NO_SURFACE) {
            // Keeps the current context and only changes its draw and read surface.
            EGL14.eglMakeCurrent(display, eglSurface, eglSurface, EGL14.eglGetCurrentContext());
        }
    }

    /**
     * Hands the drawn frame to the codec, stamped; dropped while paused.
     */
    public void swapBuffers() {
        if (eglSurface == EGL14.EGL_NO_SURFACE || paused) {
            return;
        }
        // A frame whose stamp isn't after the previous one is skipped rather than presented.
        long pts = nextPts();
        if (pts < 0) {
            return;
        }
        // The EGL call takes nanoseconds, hence the factor of 1000 on microseconds.
        EGLExt.eglPresentationTimeANDROID(display, eglSurface, pts * 1000);
        EGL14.eglSwapBuffers(display, eglSurface);
    }

    /**
     * The stamp of the next frame in microseconds, or -1 when it would not be after the last one.
     */
    protected synchronized long nextPts() {
        long pts;
        if (ptsSource != null) {
            pts = ptsSource.getPts();
        } else {
            // Paused time is subtracted before dividing by scale. For example, 12,000,000 us with
            // 2,000,000 us paused at scale 2 gives 5,000,000.
            pts = (long) ((System.nanoTime() / 1000 - pausedTotalUs) / scale);
        }
        // Two calls within the same microsecond, or a music clock that hasn't advanced, give -1.
        if (pts <= lastPts) {
            return -1;
        }
        lastPts = pts;
        return pts;
    }

    private void drain() {
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        while (true) {
            // codec is read on each pass, so once stop nulls it the loop ends on its next turn.
            MediaCodec c = codec;
            if (c == null) {
                return;
            }
            int index;
            try {
                // The 10 ms timeout keeps the loop checking for stop. An IllegalStateException
                // from a codec torn down meanwhile ends draining.
                index = c.dequeueOutputBuffer(info, 10000);
            } catch (IllegalStateException e) {
                return;
            }
            if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                if (listener != null) {
                    listener.onOutputFormatChanged(c.getOutputFormat());
                }
            } else if (index >= 0) {
                ByteBuffer buffer = c.getOutputBuffer(index);
                // Buffers of size 0, such as one that carries only the end-of-stream flag, are
                // released without reaching the listener.
                if (listener != null && buffer != null && info.size > 0) {
                    listener.onOutputBuffer(buffer, info);
                }
                c.releaseOutputBuffer(index, false);
                // The end-of-stream buffer that follows signalEnd ends draining.
                if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                    return;
                }
            } else if (stopped && codec != c) {
                return;
            }
        }
    }

    protected void signalEnd() {
        codec.signalEndOfInputStream();
    }

    /**
     * Order matters: end of input goes first, then up to one second for the drain thread to pass
     * on the last buffers, and only then codec.stop and release. Stopping first would cut off
     * output still inside the codec.
     */
    public void stop() {
        synchronized (this) {
            stopped = true;
        }
        if (codec != null) {
            try {
                signalEnd();
            } catch (IllegalStateException ignored) {
            }
            if (drainThread != null) {
                try {
                    drainThread.join(1000);
                } catch (InterruptedException ignored) {
                }
            }
            try {
                codec.stop();
            } catch (IllegalStateException ignored) {
            }
            codec.release();
            codec = null;
        }
        // The EGL surface is destroyed before the Surface it wraps is released.
        if (eglSurface != EGL14.EGL_NO_SURFACE) {
            EGL14.eglDestroySurface(display, eglSurface);
            eglSurface = EGL14.EGL_NO_SURFACE;
        }
        if (inputSurface != null) {
            inputSurface.release();
            inputSurface = null;
        }
    }
}
