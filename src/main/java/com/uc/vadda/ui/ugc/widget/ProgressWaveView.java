/*
 * Draws progress as two filled sine waves whose baseline rises from the bottom as the level ratio
 * grows. setWaterLevelRatio and setAmplitudeRatio store values and redraw. startAnimation runs one
 * looping ValueAnimator that sweeps the shared phase shift from 0 to 1 each second and invalidates
 * on every frame. onDraw paints the back wave a quarter period ahead of the front wave, then the
 * front wave over it. The animator runs until the view detaches, which cancels it and lets a later
 * startAnimation create a new one.
 */
package com.uc.vadda.ui.ugc.widget;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

/**
 * Upload progress as water rising in the view: the water level is the share done (0..1), with a
 * moving wave on top while the wave is shown.
 */
public class ProgressWaveView extends View {
    private final Paint backPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint frontPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path path = new Path();
    /**
     * Always kept in 0..1 by setWaterLevelRatio, so the baseline never leaves the view.
     */
    private float waterLevelRatio;
    private float amplitudeRatio = 0.05f;
    /**
     * Phase in periods, 0..1, written by the animator and read by onDraw.
     */
    private float shift;
    private boolean showWave = true;
    /**
     * Null until startAnimation and again after detach; a non-null value means a wave animation is
     * running.
     */
    private ValueAnimator animator;

    public ProgressWaveView(Context context) {
        this(context, null);
    }

    public ProgressWaveView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setWaveColors(0x80E17CFF, 0xFFFF6060);
    }

    public void setWaveColors(int behindColor, int frontColor) {
        backPaint.setColor(behindColor);
        frontPaint.setColor(frontColor);
        invalidate();
    }

    public void setShowWave(boolean showWave) {
        this.showWave = showWave;
        invalidate();
    }

    public float getWaterLevelRatio() {
        return waterLevelRatio;
    }

    public void setWaterLevelRatio(float ratio) {
        // Out-of-range input is clamped, e.g. 1.3 becomes 1 and -0.2 becomes 0.
        waterLevelRatio = Math.max(0f, Math.min(1f, ratio));
        invalidate();
    }

    /**
     * Wave height as a share of the view's height.
     */
    public void setAmplitudeRatio(float ratio) {
        amplitudeRatio = ratio;
        invalidate();
    }

    public void startAnimation() {
        // A second call while running would stack another infinite animator, so it returns at
        // once.
        if (animator != null) {
            return;
        }
        animator = ValueAnimator.ofFloat(0f, 1f);
        animator.setDuration(1000);
        animator.setRepeatCount(ValueAnimator.INFINITE);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                shift = (float) animation.getAnimatedValue();
                invalidate();
            }
        });
        animator.start();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Cancelling stops frame callbacks that would keep invalidating a detached view; clearing
        // the field lets startAnimation start again after reattach.
        if (animator != null) {
            animator.cancel();
            animator = null;
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int w = getWidth();
        int h = getHeight();
        // Canvas y grows downward, so the level is measured from the top: h=200 and ratio 0.3 give
        // a baseline at y=140.
        float level = h * (1f - waterLevelRatio);
        // With the wave hidden the amplitude is 0 and both paths become flat rectangles up to the
        // level.
        float amplitude = showWave ? h * amplitudeRatio : 0f;
        // The back wave is offset a quarter period so its crests show between those of the front
        // wave, which is drawn over it.
        drawWave(canvas, backPaint, w, h, level, amplitude, shift + 0.25f);
        drawWave(canvas, frontPaint, w, h, level, amplitude, shift);
    }

    private void drawWave(Canvas canvas, Paint paint, int w, int h, float level, float amplitude, float phase) {
        path.reset();
        // The path starts at the bottom-left, runs along the wave, then drops to the bottom-right,
        // so the closed shape fills everything below the wave.
        path.moveTo(0, h);
        // Samples every 4 px; the last sample can fall short of w, and the straight lineTo(w, h)
        // closes that gap.
        for (int x = 0; x <= w; x += 4) {
            // Math.max(w, 1) avoids dividing by zero before layout gives the view a width.
            double angle = 2 * Math.PI * ((double) x / Math.max(w, 1) + phase);
            path.lineTo(x, level + (float) (amplitude * Math.sin(angle)));
        }
        path.lineTo(w, h);
        path.close();
        canvas.drawPath(path, paint);
    }
}
