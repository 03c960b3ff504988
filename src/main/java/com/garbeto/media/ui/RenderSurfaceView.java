/*
 * A GLSurfaceView that chooses an OpenGL ES version, installs a renderer that draws only on
 * request, and forwards surface ready and destroyed events to a SurfaceListener. initRenderer
 * picks version 3 when the device reports ES 3.0 or later on API 21 or later, otherwise 2, and
 * records the choice in the EglManager singleton too. Its window surface factory resumes the
 * RecordManager singleton before each EGL window surface is destroyed. The ready event comes from
 * the renderer's frame listener; the destroyed event comes from the surface holder callback.
 */
package com.garbeto.media.ui;

import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ConfigurationInfo;
import android.opengl.GLSurfaceView;
import android.os.Build;
import android.util.AttributeSet;
import android.view.SurfaceHolder;

import com.garbeto.media.gl.EglManager;
import com.garbeto.media.render.FrameRenderer;
import com.garbeto.media.shortvideo.record.RecordManager;
import com.garbeto.media.utils.Logger;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;

public class RenderSurfaceView extends GLSurfaceView implements FrameRenderer.FrameListener {

    private SurfaceListener surfaceListener;

    /**
     * Creation and size changes are only logged; only destruction reaches the SurfaceListener.
     */
    private SurfaceHolder.Callback surfaceCallback = new SurfaceHolder.Callback() {
        @Override
        @TargetApi(9)
        public void surfaceCreated(SurfaceHolder holder) {
            Logger.log("LfMedia", "SurfaceView created");

        }

        @Override
        public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            Logger.log("LfMedia", "SurfaceView width:" + width + " " +
                    "height:" + height);
        }

        @Override
        public void surfaceDestroyed(SurfaceHolder holder) {
            Logger.log("LfMedia", "SurfaceView destroy");
            if (surfaceListener != null) {
                surfaceListener.onSurfaceDestroyed();
            }
        }
    };

    public RenderSurfaceView(Context context) {
        super(context);
    }

    public RenderSurfaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Must be called once, before the view is attached: GLSurfaceView needs the client version and
     * surface factory set before setRenderer, and accepts setRenderer only once.
     */
    public void initRenderer(FrameRenderer renderer) {
        int version = 2;
        ConfigurationInfo info = null;
        // Any failure here leaves info null, so the version stays 2.
        try {
            ActivityManager manager = (ActivityManager)
                    getContext().getSystemService(Context.ACTIVITY_SERVICE);
            if (manager != null) {
                info = manager.getDeviceConfigurationInfo();
            }
        } catch (Exception e) {
        }
        // GLES 3.0 needs device support and Android 5.0+
        if (info != null && info.reqGlEsVersion >= 0x30000 && Build.VERSION.SDK_INT >= 21) {
            // reqGlEsVersion keeps the major version in its upper 16 bits, so 0x30000 is 3.0 and
            // 0x30002 (3.2) also qualifies.
            version = 3;
        }
        setEGLWindowSurfaceFactory(new EGLWindowSurfaceFactory() {
            @Override
            public EGLSurface createWindowSurface(EGL10 egl, EGLDisplay display, EGLConfig config, Object nativeWindow) {
                // No extra attributes are passed for the window surface.
                return egl.eglCreateWindowSurface(display, config, nativeWindow, null);
            }

            @Override
            public void destroySurface(EGL10 egl, EGLDisplay display, EGLSurface surface) {
                // RecordManager is resumed before the EGL surface is destroyed.
                RecordManager.getInstance().resume();
                egl.eglDestroySurface(display, surface);
            }
        });
        EglManager.getInstance().setGlVersion(version);
        setEGLContextClientVersion(version);
        setRenderer(renderer);
        // Registers this view so the renderer's onSurfaceReady reaches the SurfaceListener.
        renderer.setFrameListener(this);
        // Frames are drawn only when requestRender is called.
        setRenderMode(RENDERMODE_WHEN_DIRTY);

        SurfaceHolder holder = getHolder();
        holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        // Added next to GLSurfaceView's own holder callback, so both receive surface events.
        holder.addCallback(surfaceCallback);
    }

    public void setSurfaceListener(SurfaceListener listener) {
        surfaceListener = listener;
    }

    /**
     * Called by the renderer and passed on unchanged when a listener is set.
     */
    @Override
    public void onSurfaceReady() {
        if (surfaceListener != null) {
            surfaceListener.onSurfaceReady();
        }
    }

    public interface SurfaceListener {
        void onSurfaceReady();

        void onSurfaceDestroyed();
    }
}
