/*
 * Drawable that hands drawing, bounds, alpha, color filter and start/stop to a LoadingRenderer, so
 * any view that shows drawables can show the animation. The renderer invalidates through the
 * callback set here, which redraws this drawable and so its host view. A null renderer is allowed:
 * nothing is drawn, isRunning is false and the intrinsic size is 0.
 */
package com.uc.vadda.widgets.loadingdrawable;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;

public class LoadingDrawable extends Drawable implements Animatable {
	/**
	 * Passes the renderer's requests on as this drawable's own, which reach whatever callback the
	 * host view has set.
	 */
	private final Callback callback = new Callback() {
		@Override
		public void invalidateDrawable(Drawable who) {
			invalidateSelf();
		}

		@Override
		public void scheduleDrawable(Drawable who, Runnable what, long when) {
			scheduleSelf(what, when);
		}

		@Override
		public void unscheduleDrawable(Drawable who, Runnable what) {
			unscheduleSelf(what);
		}
	};

	private final LoadingRenderer renderer;

	public LoadingDrawable(LoadingRenderer renderer) {
		this.renderer = renderer;
		if (this.renderer != null) {
			this.renderer.setCallback(callback);
		}
	}

	@Override
	protected void onBoundsChange(Rect bounds) {
		super.onBoundsChange(bounds);
		if (this.renderer != null) {
			this.renderer.setRenderBounds(bounds);
		}
	}

	@Override
	public void draw(Canvas canvas) {
		// No drawing happens until the bounds are non-empty, so the renderer is never asked to
		// draw before onBoundsChange has given it an area.
		if (renderer == null || getBounds().isEmpty()) {
			return;
		}
		renderer.draw(canvas);
	}

	@Override
	public void setAlpha(int alpha) {
		if(renderer != null) {
			renderer.setAlpha(alpha);
		}
	}

	@Override
	public void setColorFilter(ColorFilter cf) {
		if(renderer != null) {
			renderer.setColorFilter(cf);
		}
	}

	@Override
	public int getOpacity() {
		return PixelFormat.TRANSLUCENT;
	}

	////////////////////////////////////////////////////////////////////////////////////////////////
	// Animatable
	////////////////////////////////////////////////////////////////////////////////////////////////

	@Override
	public void start() {
		if(renderer != null) {
			renderer.start();
		}
	}

	@Override
	public void stop() {
		if(renderer != null) {
			renderer.stop();
		}
	}

	@Override
	public boolean isRunning() {
		return renderer != null ? renderer.isRunning() : false;
	}

	@Override
	public int getIntrinsicHeight() {
		// Renderer sizes are floats and are truncated to whole pixels here.
		return renderer != null ? (int) renderer.height : 0;
	}

	@Override
	public int getIntrinsicWidth() {
		return renderer != null ? (int) renderer.width : 0;
	}
}
