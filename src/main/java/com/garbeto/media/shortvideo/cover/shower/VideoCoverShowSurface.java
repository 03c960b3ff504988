/*
 * A GLSurfaceView that is its own renderer. When the GL surface is created, it makes a
 * texture-backed input Surface and offers it to the listener so a decoder can draw frames into it.
 * Each new frame or setter call requests a render. onDrawFrame takes the latest frame, draws it
 * through an OES pass into a texture, runs the filter on that texture, and draws the cover bitmap
 * over the result when one is set. onSurfaceChanged must run before anything is drawn, because it
 * builds the OES pass and links the chain.
 */
package com.garbeto.media.shortvideo.cover.shower;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.view.Surface;

import com.garbeto.media.gl.EffectRenderer;
import com.garbeto.media.gl.FilterRenderer;
import com.garbeto.media.gl.OesRenderer;
import com.garbeto.media.gl.SurfaceTextureHolder;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * Shows the cover frame being picked: decoded frames arrive in a SurfaceTexture, get the colour
 * filter, and the cover (text, stickers) is laid on top. Renders only when refreshed.
 */
public class VideoCoverShowSurface extends GLSurfaceView implements GLSurfaceView.Renderer {
    /**
     * Read only in onSurfaceCreated on the GL thread, so it has to be set before the GL surface is
     * created.
     */
    private SurfaceListener surfaceListener;
    private SurfaceTextureHolder input;
    private OesRenderer oes;
    private final FilterRenderer filter = new FilterRenderer();
    private final EffectRenderer cover = new EffectRenderer();
    private final float[] matrix = new float[16];
    /**
     * Written on the caller's thread and read on the GL thread in onDrawFrame.
     */
    private boolean hasCover;
    private int width;
    private int height;

    public VideoCoverShowSurface(Context context) {
        super(context);
        setEGLContextClientVersion(2);
        setRenderer(this);
        // In this mode the GL thread draws only after requestRender, so every change has to go
        // through refresh.
        setRenderMode(RENDERMODE_WHEN_DIRTY);
    }

    public void setSurfaceListener(SurfaceListener listener) {
        this.surfaceListener = listener;
    }

    public void setPaster(Bitmap bitmap) {
        setCover(bitmap, false);
    }

    /**
     * global: the cover spans the whole view rather than the video's frame; both fill the view
     * here, as the view is fitted to the video.
     */
    public void setCover(Bitmap bitmap, boolean global) {
        hasCover = bitmap != null;
        cover.setBitmap(bitmap);
        refresh();
    }

    public void setLookupBitmap(final Bitmap bitmap) {
        // The filter's GL objects belong to the GL thread, so the bitmap is handed over as an
        // event that runs there.
        queueEvent(new Runnable() {
            @Override
            public void run() {
                filter.setFilterBitmap(bitmap);
            }
        });
        refresh();
    }

    public void refresh() {
        requestRender();
    }

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        input = new SurfaceTextureHolder();
        // This callback can come on another thread. requestRender may be called from any thread,
        // so it only schedules a draw.
        input.setOnFrameAvailableListener(new SurfaceTexture.OnFrameAvailableListener() {
            @Override
            public void onFrameAvailable(SurfaceTexture surfaceTexture) {
                refresh();
            }
        });
        filter.init();
        cover.init();
        // A new holder and Surface are made on every surface creation (for example after the GL
        // context is lost), and each one is offered again.
        if (surfaceListener != null) {
            Surface surface = input.getSurface();
            surfaceListener.onSurfaceAvailable(surface);
        }
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        this.width = width;
        this.height = height;
        // The OES pass is sized to the view, so it is rebuilt on each size change after the old
        // one is released.
        if (oes != null) {
            oes.release();
        }
        oes = new OesRenderer();
        oes.setInputTexture(input.getTextureId());
        oes.setSize(width, height);
        oes.init();
        // The OES pass writes into its own texture, which becomes the filter's input, with view
        // size on both sides.
        filter.setInputTexture(oes.getOutputTexture());
        filter.setInputSize(width, height);
        filter.setOutputSize(width, height);
        cover.setSize(width, height);
    }

    @Override
    public void onDrawFrame(GL10 gl) {
        // A render can be requested before onSurfaceChanged has built the chain, and then nothing
        // is drawn.
        if (oes == null) {
            return;
        }
        // Takes the newest decoded frame into the input texture. The matrix passed here is then
        // handed to the OES pass.
        input.updateTexImage(matrix);
        oes.draw(matrix);
        GLES20.glViewport(0, 0, width, height);
        filter.draw();
        // Drawn last so the cover sits over the filtered frame.
        if (hasCover) {
            cover.draw();
        }
    }
}
