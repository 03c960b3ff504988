/*
 * Draws its drawable through an image matrix that is recomputed on every draw: a FIT_CENTER
 * mapping of the drawable into the view, followed by outerMatrix. Pinch gestures post-scale
 * outerMatrix around the focus point. animateToMatrix and animateToRect use one shared helper to
 * interpolate the outerMatrix values or the mask corners. onDraw clips to the mask when one is
 * set. Starting an animation cancels only the earlier animation of the same kind.
 */
package com.uc.vadda.widgets;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * An image that fits the view and can be zoomed with two fingers. An outer matrix moves the
 * fitted image and a mask rect clips what shows; both can be animated, which the avatar page uses
 * to grow the picture out of its thumbnail.
 */
public class PinchImageView extends ImageView {
    /**
     * Holds the pinch zoom and animated moves, applied after the fit. The identity matrix means
     * the plain fitted image.
     */
    private final Matrix outerMatrix = new Matrix();
    /**
     * Null means no clipping. Once animateToRect sets it, it stays set.
     */
    private RectF mask;
    private ValueAnimator maskAnimator;
    private ValueAnimator matrixAnimator;
    private final ScaleGestureDetector scaleDetector;

    public PinchImageView(Context context) {
        this(context, null);
    }

    public PinchImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The MATRIX scale type makes ImageView draw with the matrix set in onDraw instead of
        // doing its own fitting.
        setScaleType(ScaleType.MATRIX);
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                // postScale stacks on the current zoom, with no limit enforced here: two gestures
                // with factor 2 each leave the image 4 times larger.
                outerMatrix.postScale(detector.getScaleFactor(), detector.getScaleFactor(),
                        detector.getFocusX(), detector.getFocusY());
                invalidate();
                return true;
            }
        });
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        scaleDetector.onTouchEvent(event);
        // While a pinch is in progress the event is consumed here, and ImageView's own touch
        // handling is skipped.
        return scaleDetector.isInProgress() || super.onTouchEvent(event);
    }

    /**
     * Animates the visible region to rect, in view coordinates; 0 ms jumps there.
     */
    public void animateToRect(RectF rect, long duration) {
        // With no mask yet, the animation starts from the full view bounds.
        RectF from = mask != null ? mask : new RectF(0, 0, getWidth(), getHeight());
        final float[] now = new float[4];
        // The animator fills now on each frame, and the Runnable copies it into a new mask rect.
        maskAnimator = animate(maskAnimator, duration, new float[]{from.left, from.top, from.right, from.bottom},
                new float[]{rect.left, rect.top, rect.right, rect.bottom}, now, () -> mask = new RectF(now[0], now[1], now[2], now[3]));
    }

    /**
     * Animates the outer matrix (applied after fitting the image in the view) to matrix.
     */
    public void animateToMatrix(Matrix matrix, long duration) {
        float[] from = new float[9];
        float[] to = new float[9];
        outerMatrix.getValues(from);
        matrix.getValues(to);
        final float[] now = new float[9];
        // The nine matrix values are interpolated one by one, which moves translation and scale
        // linearly between the two matrices.
        matrixAnimator = animate(matrixAnimator, duration, from, to, now, () -> outerMatrix.setValues(now));
    }

    /** Cancels running, then moves now from from to to over duration (0 ms jumps there), applying each step. */
    private ValueAnimator animate(ValueAnimator running, long duration, final float[] from, final float[] to,
                                  final float[] now, final Runnable apply) {
        if (running != null) {
            running.cancel();
        }
        // The animator drives a fraction from 0 to 1, and each frame sets now[i] = from + (to -
        // from) × f. Example: going from 10 to 30, f = 0.5 gives 20.
        ValueAnimator animator = ValueAnimator.ofFloat(0f, 1f);
        animator.setDuration(duration);
        animator.addUpdateListener(animation -> {
            float f = (Float) animation.getAnimatedValue();
            for (int i = 0; i < now.length; i++) {
                now[i] = from[i] + (to[i] - from[i]) * f;
            }
            apply.run();
            invalidate();
        });
        // For zero or negative duration, setting the fraction to 1 runs the update listener once
        // with the end values, and the animator is never started.
        if (duration <= 0) {
            animator.setCurrentFraction(1f);
        } else {
            animator.start();
        }
        return animator;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        Drawable drawable = getDrawable();
        // Recomputing is skipped when there is no drawable, no intrinsic width (colour drawables
        // report -1) or no layout yet; the last image matrix is then kept.
        if (drawable != null && drawable.getIntrinsicWidth() > 0 && getWidth() > 0) {
            RectF fitted = new RectF();
            ImageTransformUtil.computeRect(new RectF(0, 0, getWidth(), getHeight()),
                    drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), ScaleType.FIT_CENTER, fitted);
            Matrix matrix = new Matrix();
            ImageTransformUtil.computeMatrix(new RectF(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight()), fitted, matrix);
            // postConcat applies outerMatrix after the fit, so its translations are in view
            // pixels.
            matrix.postConcat(outerMatrix);
            setImageMatrix(matrix);
        }
        if (mask != null) {
            // save and restore keep the clip limited to the image drawing.
            canvas.save();
            canvas.clipRect(mask);
            super.onDraw(canvas);
            canvas.restore();
        } else {
            super.onDraw(canvas);
        }
    }

    /**
     * Placement arithmetic for images inside rects.
     */
    public static class ImageTransformUtil {

        /**
         * Where an image of width x height is drawn inside container for the scale type (FIT_XY
         * fills, CENTER_CROP covers, CENTER keeps the size, others fit inside), into result.
         */
        public static void computeRect(RectF container, float width, float height, ScaleType type, RectF result) {
            float scale;
            if (type == ScaleType.FIT_XY) {
                result.set(container);
                return;
            } else if (type == ScaleType.CENTER_CROP) {
                // CENTER_CROP takes the larger ratio so the image covers the container. Example: a
                // 200×100 image in a 100×100 container scales by max(0.5, 1) = 1 and overflows
                // sideways.
                scale = Math.max(container.width() / width, container.height() / height);
            } else if (type == ScaleType.CENTER) {
                scale = 1f;
            } else {
                // Fit inside takes the smaller ratio. Example: 200×100 into 100×100 scales by
                // min(0.5, 1) = 0.5, giving a 100×50 rect from y 25 to 75.
                scale = Math.min(container.width() / width, container.height() / height);
            }
            float w = width * scale;
            float h = height * scale;
            result.set(container.centerX() - w / 2, container.centerY() - h / 2,
                    container.centerX() + w / 2, container.centerY() + h / 2);
        }

        /**
         * The matrix that maps rect from onto rect to.
         */
        public static void computeMatrix(RectF from, RectF to, Matrix result) {
            // FILL scales x and y separately, so when the two rects differ in aspect the image is
            // stretched.
            result.setRectToRect(from, to, Matrix.ScaleToFit.FILL);
        }
    }
}
