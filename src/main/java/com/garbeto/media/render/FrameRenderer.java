/*
 * Lets the recorder drive a GLSurfaceView renderer without knowing its class. Through it the
 * recorder reaches the camera SurfaceTexture and sets the watermark, beauty and mirroring. It also
 * picks a SurfaceEncoder or a YuvEncoder as the recording target, with setRecording switching
 * recording on and off.
 */
package com.garbeto.media.render;

import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.opengl.GLSurfaceView;

import com.garbeto.media.configuration.VideoConfiguration;

/**
 * The camera preview renderer as the recorder sees it: it owns the camera SurfaceTexture, draws
 * the preview and feeds the frames to a surface or a pixel encoder while recording.
 */
public interface FrameRenderer extends GLSurfaceView.Renderer {
    /**
     * NORMAL shows the camera alone; PK shows it beside the video of a duet.
     */
    enum RecordMode {
        NORMAL, PK
    }

    interface FrameListener {
        /**
         * The GL surface got its size, so the camera preview can start on the renderer's texture.
         */
        void onSurfaceReady();
    }

    void setFrameListener(FrameListener listener);

    SurfaceTexture getSurfaceTexture();

    void setConfiguration(VideoConfiguration configuration);

    void setWatermark(Bitmap bitmap);

    void setWatermarkScaled(Bitmap bitmap, float scale);

    void setSurfaceEncoder(SurfaceEncoder encoder);

    /**
     * YuvEncoder extends SurfaceEncoder; this setter takes the pixel-fed kind.
     */
    void setEncoder(YuvEncoder encoder);

    void stopPreview();

    void setBeauty(boolean beauty, boolean lowBeauty);

    void setRecording(boolean recording);

    boolean isBeautyEnabled();

    void setMirrored(boolean isMirrored);
}
