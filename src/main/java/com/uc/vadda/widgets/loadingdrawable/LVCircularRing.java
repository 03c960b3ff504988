/*
 * View that spins a 100-degree arc around a stroked background ring, both drawn in a square the
 * size of the smaller side at the view's top-left corner. start builds a linear 0..1 animator that
 * repeats without end; each update sets angle and invalidates. onDraw uses angle as the arc's
 * start. stop ends any current animator, and detaching from the window calls stop, so the ring
 * stops updating once the view is gone.
 */
package com.uc.vadda.widgets.loadingdrawable;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.LinearInterpolator;

import com.uc.vadda.R;
import com.uc.vadda.util.DensityUtil;

public class LVCircularRing extends View {

    private Paint ringPaint;
    private Paint backgroundPaint;
    private RectF bounds;

    private float size = 0;
    private float inset = 0;
    private float angle = 0;
    private int color = Color.argb(100,255,255,255);;

    public LVCircularRing(Context context) {
        this(context, null);
    }

    public LVCircularRing(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public LVCircularRing(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        initPaints();
    }


    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // The smaller side wins: a 200 x 100 view gives size 100, and the ring is drawn in its
        // left 100 px.
        if (getMeasuredWidth() > getMeasuredHeight()) {
            size = getMeasuredHeight();
        } else {
            size = getMeasuredWidth();
        }
        inset = 5f;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The radius size/2 - inset matches the arc bounds below, so the arc lies exactly on the
        // ring; size 100 gives centre 50, radius 45 and bounds 5..95.
        canvas.drawCircle(size / 2f, size / 2f, size / 2f - inset, backgroundPaint);
        bounds.set(inset, inset, size - inset, size - inset);
        canvas.drawArc(bounds, angle, 100, false, ringPaint);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        stop();
    }

    private void initPaints() {
        ringPaint = new Paint();
        ringPaint.setAntiAlias(true);
        ringPaint.setStyle(Paint.Style.STROKE);
        ringPaint.setStrokeWidth(DensityUtil.dpToPx(getContext(), 3f));
        ringPaint.setColor(getResources().getColor(R.color.app_black));

        backgroundPaint = new Paint();
        backgroundPaint.setAntiAlias(true);
        backgroundPaint.setStyle(Paint.Style.STROKE);
        backgroundPaint.setStrokeWidth(DensityUtil.dpToPx(getContext(), 3f));
        backgroundPaint.setColor(getResources().getColor(R.color.app_black_50_p));

        bounds = new RectF();
    }

    ValueAnimator animator;

    /**
     * Stopping first means only one animator updates angle, even when start is called repeatedly.
     */
    public void start() {
        stop();

        animator = createAnimator(0f, 1f, 600);

    }

    public void stop() {
        if (animator != null) {
            clearAnimation();
            animator.setRepeatCount(1);
            animator.cancel();
            animator.end();
        }
    }

    private ValueAnimator createAnimator(float from, float to, long duration) {

        animator = ValueAnimator.ofFloat(from, to);
        animator.setDuration(duration);
        animator.setInterpolator(new LinearInterpolator());
        animator.setRepeatCount(ValueAnimator.INFINITE);
        animator.setRepeatMode(ValueAnimator.RESTART);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float angle = (float) animation.getAnimatedValue();
                // Turns the fraction into degrees: 0.25 gives 90, so the arc spans 90 to 190, and
                // one full turn takes the 600 ms duration.
                LVCircularRing.this.angle = angle * 360f;
                invalidate();
            }
        });
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
            }
        });
        if (!animator.isRunning()) {
            animator.start();
        }
        return animator;
    }

    /**
     * Sets both paints, so afterwards the background ring and the arc share one color.
     */
    public void setColor(int color) {
        this.color = color;
        ringPaint.setColor(color);
        backgroundPaint.setColor(color);
    }

}
