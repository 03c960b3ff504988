package com.garbeto.media.render;

import android.annotation.TargetApi;
import android.opengl.EGL14;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLSurface;

import com.garbeto.media.gl.EffectRenderer;
import com.garbeto.media.gl.GlFilter;

/**
 * Draws to a surface encoder.
 * <p>
 * Extends {@link FrameDrawer} with EGL context save/restore. Captures the
 * current display, surfaces, and context before rendering, then restores them
 * after drawing.
 *
 * @see FrameDrawer base rendering class
 * @see SurfaceEncoder target encoder
 * @see EffectRenderer optional overlay
 */
@TargetApi(17)
public class EglFrameDrawer extends FrameDrawer {
	private SurfaceEncoder encoder;

	/** Saved EGL state for context save/restore. */
	private EGLDisplay eglDisplay = null;
	private EGLSurface drawSurface = null;
	private EGLSurface readSurface = null;
	private EGLContext eglContext = null;
	/** Optional overlay, begun before and ended after the frame is drawn. */
	private EffectRenderer overlay;

	/**
	 * @param filter  GL filter used for drawing
	 * @param encoder target encoder
	 */
	public EglFrameDrawer(GlFilter filter, SurfaceEncoder encoder) {
		super(filter);
		this.encoder = encoder;
	}

	/** Sets the optional overlay renderer. */
	public void setOverlay(EffectRenderer overlay) {
		this.overlay = overlay;
	}

	/**
	 * Draws a frame for the encoder. Captures EGL state,
	 * starts the encoder if needed, renders, then restores EGL state.
	 */
	@Override
	public void draw(int texture) {
		// The caller's EGL state is saved because the encoder switches to its own surface.
		// Restoring it lets the GL thread keep drawing the preview.
		saveEglState();
		// When start() returns true, the output thread is started first. The overlay is begun
		// on every frame after makeCurrent is called.
		if (encoder.start()) {
			encoder.startOutputThread();
			encoder.makeCurrent();
			if (overlay != null) {
				overlay.begin();
			}
		} else {
			encoder.makeCurrent();
			if (overlay != null) {
				overlay.begin();
			}
		}
		super.draw(texture);
		if (overlay != null) {
			overlay.end();
		}
		encoder.swapBuffers();
		restoreEglState();
	}

	/** Saves the current EGL display/surface/context state. */
	private void saveEglState() {
		eglDisplay = EGL14.eglGetCurrentDisplay();
		drawSurface = EGL14.eglGetCurrentSurface(EGL14.EGL_DRAW);
		readSurface = EGL14.eglGetCurrentSurface(EGL14.EGL_READ);
		eglContext = EGL14.eglGetCurrentContext();
	}

	/** Restores the saved EGL state. */
	private void restoreEglState() {
		// Throws if the saved state cannot be made current again.
		if (!EGL14.eglMakeCurrent(eglDisplay, drawSurface, readSurface, eglContext)) {
			throw new RuntimeException("eglMakeCurrent failed");
		}
	}
}
