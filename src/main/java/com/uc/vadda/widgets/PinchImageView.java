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
    private final Matrix outerMatrix = new Matrix();
    private RectF mask;
    private ValueAnimator maskAnimator;
    private ValueAnimator matrixAnimator;
    private final ScaleGestureDetector scaleDetector;

    public PinchImageView(Context context) {
        this(context, null);
    }

    public PinchImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setScaleType(ScaleType.MATRIX);
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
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
        return scaleDetector.isInProgress() || super.onTouchEvent(event);
    }

    /**
     * Animates the visible region to rect, in view coordinates; 0 ms jumps there.
     */
    public void animateToRect(RectF rect, long duration) {
        final RectF from = mask != null ? new RectF(mask) : new RectF(0, 0, getWidth(), getHeight());
        final RectF to = new RectF(rect);
        if (maskAnimator != null) {
            maskAnimator.cancel();
        }
        maskAnimator = ValueAnimator.ofFloat(0f, 1f);
        maskAnimator.setDuration(duration);
        maskAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float f = (Float) animation.getAnimatedValue();
                mask = new RectF(from.left + (to.left - from.left) * f, from.top + (to.top - from.top) * f,
                        from.right + (to.right - from.right) * f, from.bottom + (to.bottom - from.bottom) * f);
                invalidate();
            }
        });
        runAnimator(maskAnimator);
    }

    /**
     * Animates the outer matrix (applied after fitting the image in the view) to matrix.
     */
    public void animateToMatrix(Matrix matrix, long duration) {
        final float[] from = new float[9];
        final float[] to = new float[9];
        outerMatrix.getValues(from);
        matrix.getValues(to);
        if (matrixAnimator != null) {
            matrixAnimator.cancel();
        }
        matrixAnimator = ValueAnimator.ofFloat(0f, 1f);
        matrixAnimator.setDuration(duration);
        matrixAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float f = (Float) animation.getAnimatedValue();
                float[] now = new float[9];
                for (int i = 0; i < 9; i++) {
                    now[i] = from[i] + (to[i] - from[i]) * f;
                }
                outerMatrix.setValues(now);
                invalidate();
            }
        });
        runAnimator(matrixAnimator);
    }

    private void runAnimator(ValueAnimator animator) {
        if (animator.getDuration() <= 0) {
            animator.setCurrentFraction(1f);
        } else {
            animator.start();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        Drawable drawable = getDrawable();
        if (drawable != null && drawable.getIntrinsicWidth() > 0 && getWidth() > 0) {
            RectF fitted = new RectF();
            ImageTransformUtil.computeRect(new RectF(0, 0, getWidth(), getHeight()),
                    drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), ScaleType.FIT_CENTER, fitted);
            Matrix matrix = new Matrix();
            ImageTransformUtil.computeMatrix(new RectF(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight()), fitted, matrix);
            matrix.postConcat(outerMatrix);
            setImageMatrix(matrix);
        }
        if (mask != null) {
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
                scale = Math.max(container.width() / width, container.height() / height);
            } else if (type == ScaleType.CENTER) {
                scale = 1f;
            } else {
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
            result.setRectToRect(from, to, Matrix.ScaleToFit.FILL);
        }
    }
}
