/*
 * Draws a 32dp red disc with a white ring that empties and then fills again from the top. The base
 * animator passes a 0..1 fraction to applyProgress, which stores the result in sweepAngle. draw
 * then reads sweepAngle, so a frame shows new progress only after applyProgress has run. The start
 * listener and reset both zero sweepAngle when a run begins.
 */
package com.uc.vadda.widgets.loadingdrawable;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.RectF;

import com.uc.vadda.R;
import com.uc.vadda.util.DensityUtil;
import com.uc.vadda.widgets.easing.EaseInOutSine;
import com.uc.vadda.widgets.easing.EaseOutExpo;
import com.uc.vadda.widgets.easing.CubicBezier;

public class CircleLoadingRenderer extends LoadingRenderer {
	private final Paint strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private RectF bounds3 = new RectF();
	private int sweepAngle;
	private Context context;
	private RectF arcBounds = new RectF();
	private int inset;
	private boolean started;
	private final com.nineoldandroids.animation.Animator.AnimatorListener animatorListener = new com.nineoldandroids.animation.AnimatorListenerAdapter() {
		@Override
		public void onAnimationRepeat(com.nineoldandroids.animation.Animator animation) {
			super.onAnimationRepeat(animation);
		}

		@Override
		public void onAnimationStart(com.nineoldandroids.animation.Animator animation) {
			super.onAnimationStart(animation);
			sweepAngle = 0;
			started = false;
		}
	};

	private final CubicBezier startInterpolator = new EaseOutExpo();
	private final CubicBezier endInterpolator = new EaseInOutSine();

	public CircleLoadingRenderer(Context context) {
		super(context);
		initViews(context);
	}

	/**
	 * Called from the base constructor before initViews runs, so only the inherited duration is
	 * set here.
	 */
	@Override
	protected void initSize(Context context) {
		duration = 825L;
	}

	private void initViews(Context context) {
		this.context = context;
		width = DensityUtil.dpToPx(context, 32);
		inset = DensityUtil.dpToPx(context, 2);
		height = width;
		int strokeSize = DensityUtil.dpToPx(context, 3);
		// The oval is pulled in by inset plus stroke width on every side, so on a 32dp square its
		// centre line runs from 5dp to 27dp and the 3dp stroke stays inside the disc.
		arcBounds.set(inset + strokeSize, inset + strokeSize, width - strokeSize -
				inset, height - strokeSize - inset);
		strokePaint.setColor(context.getResources().getColor(R.color.white));
		strokePaint.setStyle(Paint.Style.STROKE);
		strokePaint.setStrokeCap(Paint.Cap.ROUND);
		strokePaint.setStrokeWidth(strokeSize);
		started = false;

		fillPaint.setColor(this.context.getResources().getColor(R.color.app_red));
		fillPaint.setStyle(Paint.Style.FILL);
		addAnimatorListener(animatorListener);
	}

	@Override
	protected void draw(Canvas canvas) {
		canvas.drawCircle(width / 2.0f, width / 2.0f, width / 2.0f, fillPaint);
		final int count = canvas.save();
		// sweepAngle runs from 0 to 720, so the drawn sweep runs from -360 to 360: a full ring
		// shrinks to nothing, then grows back the other way from -90, the top.
		float angle = sweepAngle - 360;
		canvas.drawArc(arcBounds, -90, angle, false, strokePaint);
		canvas.restoreToCount(count);
	}

	@Override
	protected void applyProgress(float time) {
		// Only the first four fifths of a cycle animate: 825 ms gives 660 ms, split into two 330
		// ms halves, and the last 165 ms hold sweepAngle at 720.
		final float MAX_PROGRESS = duration/5.f * 4.f;
		time *= duration;
		if (time < MAX_PROGRESS) {
			float step = MAX_PROGRESS / 2f;
			float value = 0;
			float angle = 0;
			if (time <= step) {
				value = MAX_PROGRESS *  endInterpolator.getYForX((1 * time) / step);
				angle = 0;
			} else {
				value = MAX_PROGRESS *  endInterpolator.getYForX((1 * (time - step)) / step);
				angle = 360;
			}
			value = value * 1;
			// Each half adds 360 times the eased value to a base of 0 or 360. For example,
			// progress 0.6 is 495 ms, which is 165 ms into the second half, so the curve is read
			// at 0.5 and the result is 360 plus 360 times that.
			sweepAngle = (int) (angle + 360 * value / MAX_PROGRESS);
		} else {
			sweepAngle = (int) (360 * 2);
		}
	}

	@Override
	protected void setAlpha(int alpha) {
		//ignore
	}

	@Override
	protected void setColorFilter(ColorFilter filter) {
		//ignore
	}

	@Override
	protected void reset() {
		sweepAngle = 0;
		started = false;
	}
	
}
