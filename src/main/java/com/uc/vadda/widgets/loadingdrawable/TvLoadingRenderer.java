/*
 * Draws a TV image bouncing above its shadow, which shrinks and fades as the TV rises.
 * applyProgress eases the base animator's 0..1 fraction and flips it on odd cycles, so consecutive
 * 400 ms cycles rise and then fall; the listener counts those cycles. draw places the TV using
 * translationY, then scales the shadow about its centre by scale and fades it by alpha.
 */
package com.uc.vadda.widgets.loadingdrawable;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;

import com.uc.vadda.R;
import com.uc.vadda.util.DensityUtil;
import com.uc.vadda.widgets.easing.CubicBezier;
import com.uc.vadda.widgets.easing.EaseInOutCirc;

public class TvLoadingRenderer extends LoadingRenderer {

	private int padding;
	private int offset;      //在y轴方向上的偏移量
	private float translationY;
	private float scale;
	private float alpha;
	private int cycleCount;
	private Bitmap tvBitmap;
	private Bitmap shadowBitmap;
	private Rect tvBounds = new Rect();
	private final com.nineoldandroids.animation.Animator.AnimatorListener animatorListener = new com.nineoldandroids.animation.AnimatorListenerAdapter() {
		@Override
		public void onAnimationRepeat(com.nineoldandroids.animation.Animator animation) {
			super.onAnimationRepeat(animation);
			cycleCount++;
		}

		@Override
		public void onAnimationStart(com.nineoldandroids.animation.Animator animation) {
			super.onAnimationStart(animation);
			cycleCount = 0;
		}
	};

	private final Paint bitmapPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint shadowPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final CubicBezier interpolator = new EaseInOutCirc();
	private float pivotX;
	private float pivotY;
	private RectF clipRect = new RectF();

	public TvLoadingRenderer(Context context) {
		super(context);
		initBitmaps(context);
		initPaint();
	}

	/**
	 * Runs from the base constructor before this class's fields are set, so it only sets duration;
	 * width and height come from the bitmaps in initBitmaps.
	 */
	@Override
	protected void initSize(Context context) {
		duration = 400L;
	}

	private void initBitmaps(Context context) {
		tvBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.loading_tv);
		shadowBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.loading_tv_shadow);
		offset = DensityUtil.dpToPx(context, 16);
		padding = DensityUtil.dpToPx(context, 10);
		tvBounds.set(0, 0, tvBitmap.getWidth(), tvBitmap.getHeight());
		width = tvBitmap.getWidth();
		// Height stacks the TV, the shadow, the bounce distance and twice the padding. The pivot
		// is the shadow's centre because the shadow is drawn flush with the bottom.
		height = tvBitmap.getHeight() + shadowBitmap.getHeight() + offset + padding * 2;
		pivotX = width / 2;
		pivotY = height - shadowBitmap.getHeight() / 2;
		addAnimatorListener(animatorListener);
	}

	private void initPaint() {
		bitmapPaint.setAntiAlias(true);
	}

	@Override
	protected void draw(Canvas canvas) {
		final int clipCount = canvas.save();

		if (tvBitmap != null && !tvBitmap.isRecycled()) {
			// At rest the TV's top sits at 1.5 times padding plus offset; translationY goes from 0
			// to -offset, lifting it by up to 16dp.
			canvas.drawBitmap(tvBitmap, 0, padding + (padding / 2.0f) + offset + translationY, bitmapPaint);
		}

		if (shadowBitmap != null && !shadowBitmap.isRecycled()) {
			final int shadowClipCount = canvas.save();
			shadowPaint.setAlpha((int)(alpha * 255));
			canvas.scale(scale, scale, pivotX, pivotY);
			canvas.drawBitmap(shadowBitmap, 0, height - shadowBitmap.getHeight(), shadowPaint);
			canvas.restoreToCount(shadowClipCount);
		}

		canvas.restoreToCount(clipCount);
	}

	@Override
	protected void applyProgress(float progress) {

		progress = interpolator.getYForX(progress);

		// every other cycle runs backwards so the bounce goes up and down
		if (cycleCount % 2 == 1) {
			progress = 1.0f - progress;
		}

		// The int cast drops part of a pixel, so -7.9 becomes -7. At progress 1 the shadow is at
		// half size with alpha 127, which is 0.5 times 255 truncated.
		translationY = (int) (-1 * offset * progress);
		alpha     = 1.0f - progress * 0.5f;
		scale     = alpha;
	}

	@Override
	protected void setAlpha(int alpha) {
	}

	@Override
	protected void setColorFilter(ColorFilter filter) {
	}

	@Override
	protected void reset() {
		translationY = 0;
		cycleCount = 0;
	}

}
