package com.garbeto.media.controller;

import android.content.Context;
import android.util.Log;

import com.garbeto.media.codec.ColorFormatHelper;
import com.garbeto.media.configuration.VideoConfiguration;
import com.garbeto.media.facade.MetaDataBuilder;
import com.garbeto.media.render.FrameRenderer;
import com.garbeto.media.render.MediaOutputListener;
import com.garbeto.media.render.SurfaceEncoder;
import com.garbeto.media.render.YuvEncoder;
import com.garbeto.media.shortvideo.AudioPlayer;
import com.garbeto.media.shortvideo.SpeedPtsSource;
import com.garbeto.media.utils.Logger;

/**
 * 描述：The type Video controller.
 */
public class VideoController {

    private Context context;

    private VideoConfiguration configuration;

    private FrameRenderer renderer;

    private SurfaceEncoder surfaceEncoder;
    private YuvEncoder encoder;
    private MediaOutputListener listener;
    private boolean surfaceSupported;
    /**
     * Passed to the encoders as their pts source. A SpeedPtsSource is created on the first start if
     * none is set, and the same one is reused on later starts.
     */
    private AudioPlayer ptsSource;

    /**
     * Read only in start(), so a change during recording affects only the next start and only a
     * newly created SpeedPtsSource.
     */
    private float scale = 1.0f;

    /**
     * Instantiates a new Video controller.
     *
     * @param context the context
     */
    public VideoController(Context context) {
        this.context = context;
        configuration = VideoConfiguration.createDefault();
    }

    /**
     * Sets renderer.
     *
     * @param renderer the renderer
     */
    public void setRenderer(FrameRenderer renderer) {
        this.renderer = renderer;

        // The current configuration is pushed to the renderer at once, so the renderer must not be
        // null.
        this.renderer.setConfiguration(configuration);
    }

    /**
     * Sets configuration.
     *
     * @param configuration the configuration
     */
    public void setConfiguration(VideoConfiguration configuration) {
        this.configuration = configuration;
        if (renderer != null) {
            this.renderer.setConfiguration(this.configuration);
        }
    }

    /**
     * Sets listener.
     *
     * @param listener the listener
     */
    public void setListener(MediaOutputListener listener) {
        this.listener = listener;
    }

    /**
     * Sets scale.
     *
     * @param scale the scale
     */
    public void setScale(float scale) {
        this.scale = scale;
    }

    /**
     * Sets the clock that stamps the encoded frames.
     *
     * @param ptsSource the pts source
     */
    public void setPtsSource(AudioPlayer ptsSource) {
        this.ptsSource = ptsSource;
    }

    /**
     * Start.
     */
    public void start() {
        // Without both a listener and a renderer, start creates no encoder, and stop, pause and
        // resume then have nothing to act on.
        if (listener == null || renderer == null) {
            Logger.debug("LfMedia", "No listener or renderer, Can't start video recording.");
            return;
        }
        Logger.debug("LfMedia", "Start video recording");

        // The surface encoder is used when supported; otherwise the YUV encoder is used. Only one
        // of them is created per start.
        surfaceSupported = ColorFormatHelper.isSurfaceSupported(context, configuration);
        Log.i("jdoe-test", "mIsSurfaceRecorder:" + surfaceSupported);
        MetaDataBuilder.getInstance().putNested("base",
                "srf-sup", surfaceSupported ? "1" : "0");

        if (ptsSource == null) {
            ptsSource = new SpeedPtsSource(scale);
        }

        if (surfaceSupported) {
            surfaceEncoder = new SurfaceEncoder(configuration, scale);
            surfaceEncoder.setListener(listener);
            surfaceEncoder.setPtsSource(ptsSource);
            renderer.setSurfaceEncoder(surfaceEncoder);
        } else {
            encoder = new YuvEncoder(configuration, scale);
            encoder.setListener(listener);
            encoder.setPtsSource(ptsSource);
            renderer.setEncoder(encoder);
        }
    }

    /**
     * Stop.
     */
    public void stop() {
        Logger.debug("LfMedia", "Stop video recording");
        if (renderer != null) {
            // The renderer is detached first, so it stops feeding frames before the encoders stop.
            renderer.setSurfaceEncoder(null);
            renderer.setEncoder(null);
        }
        if (surfaceEncoder != null) {
            surfaceEncoder.stop();
            // Listener and pts source are cleared after stopping, so any later output is not
            // delivered.
            surfaceEncoder.setListener(null);
            surfaceEncoder.setPtsSource(null);
            surfaceEncoder = null;
        }
        if (encoder != null) {
            encoder.stop();
            encoder.setListener(null);
            encoder.setPtsSource(null);
            encoder = null;
        }
    }

    /**
     * Pause video recording.
     */
    public void pause() {
        Logger.debug("LfMedia", "Pause video recording");
        if (surfaceEncoder != null) {
            surfaceEncoder.setPaused(true);
        }
        if (encoder != null) {
            encoder.setPaused(true);
        }
    }

    /**
     * Resume video recording.
     */
    public void resume() {
        Logger.debug("LfMedia", "Resume video recording");
        if (surfaceEncoder != null) {
            surfaceEncoder.setPaused(false);
        }
        if (encoder != null) {
            encoder.setPaused(false);
        }
    }
}
