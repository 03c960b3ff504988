/*
 * Shows an indeterminate loading bar: one child view whose left and right edges follow an
 * endlessly repeating 1920 ms ValueAnimator. The evaluator writes both edges, as fractions of this
 * view's width, into the shared point. The update listener turns them into the bar's translation
 * and width. start does nothing while running; stop only clears the flag, and the loop ends itself
 * at the next repeat.
 */
package com.uc.vadda.ui.ugc.videodetail.videoplay;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.TimeInterpolator;
import android.animation.TypeEvaluator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.PointF;
import android.graphics.drawable.Animatable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import com.uc.vadda.R;

public class VideoLoadingProgress extends ViewGroup implements Animatable{

    /**
     * Reused evaluator result: x is the bar's left edge and y its right edge, as fractions of this
     * view's width.
     */
    private PointF point = new PointF();
    private boolean running = false;
    private ValueAnimator animator = null;
    private View bar = null;

    public VideoLoadingProgress(Context context) {
        super(context);
        initBar(context);
    }

    public VideoLoadingProgress(Context context, AttributeSet attrs) {
        super(context, attrs);
        initBar(context);
    }

    public VideoLoadingProgress(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initBar(context);
    }

    private void initBar(Context context){
        bar = new View(context);
        bar.setBackgroundResource(R.drawable.bg_player_loading_bar);
        ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        addView(bar, lp);
    }
    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // Places the bar at the origin with the width the animator last set; its horizontal offset
        // comes from translationX, not from the layout position.
        bar.layout(0, 0, bar.getLayoutParams().width, bottom - top);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        measureChildren(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    public void start() {
        if(!running) {
            setVisibility(View.VISIBLE);
            final PointF startPoint = new PointF(0f, 0.02f);
            final PointF endPoint = new PointF(0.98f, 1f);
            if (null != animator) {
                animator.cancel();
                animator = null;
            }
            running = true;
            // With start (0, 0.02) and end (0.98, 1) both travels are 0.98. Below a third only the
            // right edge grows, to 0.51. Up to two thirds both edges move, reaching 0.49 and 1.
            // After that the left edge closes in to 0.98. At 0.5 the bar spans 0.245 to 0.755.
            animator = ValueAnimator.ofObject(new TypeEvaluator() {

                @Override
                public Object evaluate(float time, Object startValue, Object endValue) {
                    PointF start = (PointF) startValue;
                    PointF end = (PointF) endValue;
                    float leftTravel = end.x - start.x;
                    float rightTravel = end.y - start.y;
                    if (time < 0.33333334f) {
                        point.y = start.y + rightTravel * time * 3.0f / 2.0f;
                        point.x = start.x;
                    } else if (time < 0.6666667f) {
                        point.x = start.x + leftTravel * time * 3.0f / 2.0f - leftTravel / 2.0f;
                        point.y = start.y + rightTravel * time * 3.0f / 2.0f;
                    } else {
                        point.x = start.x + leftTravel * time * 3.0f / 2.0f - leftTravel / 2.0f;
                        point.y = end.y;
                    }
                    return point;
                }
            }, startPoint, endPoint);
            animator.setInterpolator(new TimeInterpolator() {
                @Override
                public float getInterpolation(float val) {
                    // Maps progress onto 1, down to 0 at the midpoint and back to 1, so in each
                    // cycle the bar first retreats to the left end and then sweeps out to the
                    // right.
                    return Math.abs(val - 0.5f) * 2.0f;
                }
            });
            animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    // For a 400 px wide view at 0.245 to 0.755 the bar is shifted 98 px and sized
                    // 204 px; setLayoutParams requests the layout that applies the new width.
                    bar.setTranslationX(point.x * getWidth());
                    LayoutParams lp = bar.getLayoutParams();
                    lp.width = (int) ((point.y - point.x) * getWidth());
                    bar.setLayoutParams(lp);
                }
            }
            );
            animator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationRepeat(Animator animation) {
                    super.onAnimationRepeat(animation);
                    // Once stop has cleared running, the loop is cancelled here at the end of the
                    // current cycle and the view is hidden.
                    if (!running && null != animator) {
                        animator.cancel();
                        animator = null;
                        setVisibility(View.GONE);
                    }
                }
            });
            animator.setDuration(1920);
            animator.setRepeatCount(ValueAnimator.INFINITE);
            animator.start();
        }
    }

    @Override
    public void stop() {
        running = false;
    }

    @Override
    public boolean isRunning() {
        return running;
    }
}
