/*
 * Splits each frame of the base renderer's preview framebuffers into two halves: the camera
 * texture on the left and the latest duet-video frame on the right. composeFrame overrides the
 * base renderer's step and returns the composite only when a video was opened; otherwise the
 * camera texture passes through. The player is prepared in onSurfaceCreated, so open must come
 * before the GL surface is created. The other methods forward pause, seek and release to the
 * player only when opened.
 */
package com.garbeto.media.render;

import android.opengl.GLES20;
import android.opengl.GLSurfaceView;

import com.garbeto.media.gl.GlUtil;
import com.garbeto.media.gl.TextureMatrix;
import com.garbeto.media.utils.Logger;

import java.io.IOException;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * PK (duet) preview: the camera on the left half, the duet video, played by a
 * {@link VideoTexturePlayer}, on the right half of the same frame, so both are recorded together.
 */
public class PreviewRenderer extends GlRenderer {
    private static final String TAG = "PreviewRenderer";
    private final VideoTexturePlayer player = new VideoTexturePlayer();
    private final GlUtil.Quad cameraQuad = new GlUtil.Quad(false, null);
    private final GlUtil.Quad videoQuad = new GlUtil.Quad(true, null);
    private final float[] identity = TextureMatrix.identity();
    /**
     * Filled each frame from the player's SurfaceTexture so the video quad samples the decoded
     * frame the right way up.
     */
    private final float[] videoMatrix = TextureMatrix.identity();
    private boolean opened;

    public PreviewRenderer(GLSurfaceView glSurfaceView) {
        super(glSurfaceView);
    }

    /**
     * Sets the duet video; false when it can't be read.
     */
    public boolean open(String path) {
        opened = player.setDataSource(path);
        return opened;
    }

    @Override
    public void onSurfaceCreated(GL10 gl10, EGLConfig eglConfig) {
        super.onSurfaceCreated(gl10, eglConfig);
        cameraQuad.init();
        videoQuad.init();
        // Without a successful open there is no player to prepare. A failure to start preparing is
        // only logged, so the camera preview keeps running.
        if (opened) {
            player.prepareSurface();
            try {
                player.startPreparing();
            } catch (IOException e) {
                Logger.error(TAG, "duet video failed: " + e.getMessage());
            }
        }
    }

    @Override
    protected int composeFrame(int textureId) {
        if (previewBuffers == null || !opened) {
            return textureId;
        }
        int videoTexture = player.updateTexture();
        int w = previewBuffers.getWidth();
        int h = previewBuffers.getHeight();
        // Swapping before binding makes the pass draw into the other side, and getTexture
        // afterwards returns exactly the side just drawn.
        previewBuffers.swap();
        previewBuffers.bindCurrent();
        GLES20.glClearColor(0f, 0f, 0f, 1f);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
        // The left half is w/2 wide and the right half w - w/2, so an odd width such as 721 splits
        // into 360 and 361 with no column lost.
        cameraQuad.draw(textureId, 0, identity, identity, 0, 0, w / 2, h);
        // The right half is drawn only when the player reports a new frame; otherwise it stays
        // black from the clear.
        if (player.isFrameUpdated() && player.getSurfaceTexture() != null) {
            player.getSurfaceTexture().getTransformMatrix(videoMatrix);
            videoQuad.draw(videoTexture, 0, identity, videoMatrix, w / 2, 0, w - w / 2, h);
        }
        previewBuffers.unbindCurrent();
        return previewBuffers.getTexture();
    }

    /**
     * The screen is gone (the duet recorder calls this from its onDestroy): the duet video stops
     * and its player is released.
     */
    public void releasePlayer() {
        if (opened) {
            player.release();
        }
    }

    /**
     * The screen is left: the duet video stops where it is.
     */
    public void pausePlayer() {
        if (opened) {
            player.pause();
        }
    }

    /**
     * Recording pauses: so does the duet video, to stay in step with the take.
     */
    public void onRecordingPaused() {
        if (opened) {
            player.pause();
        }
    }

    public void rewind() {
        if (opened) {
            // Pauses before seeking to 0 so the video holds at its start.
            player.pause();
            player.seekTo(0);
        }
    }
}
