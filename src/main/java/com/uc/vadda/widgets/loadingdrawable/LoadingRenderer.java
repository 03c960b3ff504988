/*
 * Base for loading animations. It owns a linear 0..1 animator that repeats; on each update it
 * passes the fraction to applyProgress and then invalidates through the drawable callback, after
 * which the host calls draw. Subclasses set size and duration in initSize and keep their frame
 * state between applyProgress and draw.
 */
package com.uc.vadda.widgets.loadingdrawable;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.animation.LinearInterpolator;

import com.nineoldandroids.animation.ValueAnimator;
import com.uc.vadda.util.DensityUtil;

public abstract class LoadingRenderer {
	protected float width;
	protected float height;
	protected long duration;

	private ValueAnimator animator;

	private Drawable.Callback callback;

	private boolean running;

	private final ValueAnimator.AnimatorUpdateListener updateListener = new ValueAnimator.AnimatorUpdateListener() {
		@Override
		public void onAnimationUpdate(ValueAnimator animation) {
			applyProgress((float) animation.getAnimatedValue());
			invalidateCallback();
		}
	};

	/**
	 * initSize must come first so that createAnimator reads the subclass duration. It runs before
	 * subclass field initializers, so overrides must not rely on their own fields.
	 */
	public LoadingRenderer(Context context) {
		initSize(context);
		createAnimator();
	}

	protected final Rect bounds = new Rect();

	@Deprecated
	protected void drawContent(Canvas canvas, Rect bounds) {
		//ignore
	}

	protected void draw(Canvas canvas) {
		drawContent(canvas, bounds);
	}

	protected void addAnimatorListener(com.nineoldandroids.animation.Animator.AnimatorListener listener) {
		animator.addListener(listener);
	}

	/**
	 * The running flag makes repeated calls do nothing. reset clears subclass state before the
	 * first update, and duration is applied again so the current value is used.
	 */
	void start() {
		if(!running) {
			running = true;
			reset();
			animator.addUpdateListener(updateListener);
			animator.setRepeatCount(-1);
			animator.setDuration(duration);
			animator.start();
		}
	}

	void stop() {
		if(running) {
			running = false;
			animator.removeUpdateListener(updateListener);
			animator.setRepeatCount(0);
			animator.setDuration(0L);
			animator.cancel();
		}
	}

	boolean isRunning() {
		return animator.isRunning();
	}

	void setCallback(Drawable.Callback callback) {
		this.callback = callback;
	}

	void setRenderBounds(Rect bounds) {
		this.bounds.set(bounds);
	}

	protected void initSize(Context context) {
		width = DensityUtil.dpToPx(context, 56);
		height = DensityUtil.dpToPx(context, 56);
		duration = 1333;
	}

	protected void createAnimator() {
		this.animator = ValueAnimator.ofFloat(new float[] {0f, 1f});
		animator.setRepeatCount(-1);
		animator.setRepeatMode(1);
		animator.setDuration(duration);
		animator.setInterpolator(new LinearInterpolator());
		animator.addUpdateListener(updateListener);
	}

	/**
	 * Passes null as the drawable. setCallback must have been called before the animator runs,
	 * because callback is dereferenced here.
	 */
	private void invalidateCallback() {
		callback.invalidateDrawable(null);
	}

	protected abstract void reset();
	protected abstract void applyProgress(float progress);

	protected abstract void setAlpha(int alpha);
	protected abstract void setColorFilter(ColorFilter filter);
}
