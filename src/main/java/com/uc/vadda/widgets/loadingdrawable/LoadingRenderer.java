package com.uc.vadda.widgets.loadingdrawable;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.animation.LinearInterpolator;

import com.c.a.j;
import com.uc.vadda.util.DensityUtil;

/**
 * Base for animated loading graphics: subclasses set size and duration, turn progress 0..1 into
 * state in applyProgress, and paint it in draw.
 */
public abstract class LoadingRenderer {
	protected float width;
	protected float height;
	protected long duration;

	private j animator;

	private Drawable.Callback callback;

	private boolean running;

	private final j.b updateListener = new j.b() {
		@Override
		public void a(j animation) {
			// callback must be set before the first frame arrives; LoadingDrawable sets it in its
			// constructor.
			applyProgress((float) animation.g());
			invalidateCallback();
		}
	};

	public LoadingRenderer(Context context) {
		// initSize runs before subclass field initializers and must set duration, which
		// createAnimator reads next.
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

	protected void addAnimatorListener(com.c.a.a.a_2 listener) {
		animator.a(listener);
	}

	void start() {
		// running stops repeated start() or stop() calls from applying twice; isRunning reads the
		// animator, not this flag.
		if(!running) {
			running = true;
			// Subclass state is cleared before the first frame of the new run.
			reset();
			animator.a(updateListener);
			animator.a(-1);
			animator.a(duration);
			animator.a();
		}
	}

	void stop() {
		if(running) {
			running = false;
			animator.b(updateListener);
			animator.a(0);
			animator.a(0L);
			animator.c();
		}
	}

	boolean isRunning() {
		return animator.h();
	}

	void setCallback(Drawable.Callback callback) {
		this.callback = callback;
	}

	void setRenderBounds(Rect bounds) {
		this.bounds.set(bounds);
	}

	protected void initSize(Context context) {
		// Default is a 56 dp square and 1333 ms per cycle; both subclasses here replace these.
		width = DensityUtil.dpToPx(context, 56);
		height = DensityUtil.dpToPx(context, 56);
		duration = 1333;
	}

	protected void createAnimator() {
		this.animator = j.a(new float[] {0f, 1f});
		animator.a(-1);
		animator.b(1);
		animator.a(duration);
		animator.a(new LinearInterpolator());
		animator.a(updateListener);
	}

	private void invalidateCallback() {
		callback.invalidateDrawable(null);
	}

	protected abstract void reset();
	protected abstract void applyProgress(float progress);

	protected abstract void setAlpha(int alpha);
	protected abstract void setColorFilter(ColorFilter filter);
}
