/*
 * Draws a pill-shaped indicator under one of a fixed number of tab slots and slides it to a newly
 * selected slot. setCurrentItem starts a 200 ms animator whose update listener moves offsetX and
 * indicatorEnd. onDraw paints a rounded GradientDrawable between them. Outside an animation onDraw
 * recomputes the position from currentIndex alone, so the resting place never depends on leftover
 * animation values.
 */
package com.uc.vadda.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.View;

import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.ValueAnimator;
import com.uc.vadda.R;
import com.uc.vadda.util.DensityUtil;
import com.uc.vadda.widgets.easing.EasingFactory;

public class ScrollLineView extends View {

    private int itemWidth;
    private int itemSpacing;
    private int currentIndex;
    private int targetIndex;

    private int offsetX;
    /**
     * itemCount is fixed at 2 and nothing changes it, so setCurrentItem accepts only index 0 or 1.
     */
    private int itemCount = 2;
    private int startColor;
    private int endColor;
    /**
     * indicatorEnd is the indicator's right edge, always offsetX plus itemWidth when it is set.
     */
    private int indicatorEnd;
    private ValueAnimator animator;
    /**
     * animating tells onDraw to use the animated offsetX instead of recomputing it from
     * currentIndex.
     */
    private boolean animating;
    private Rect indicatorRect;
    private GradientDrawable indicatorDrawable;

    public ScrollLineView(Context context) {
        super(context);
        init(context, null);
    }

    public ScrollLineView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public ScrollLineView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs);
    }

    private void init(Context context, AttributeSet attrs) {
        startColor = getResources().getColor(R.color.app_red);
        endColor = getResources().getColor(R.color.app_red);
        indicatorRect = new Rect();
        // startColor and endColor come from the same color resource, so the left-to-right gradient
        // draws one solid color.
        indicatorDrawable = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, new int[]{startColor, endColor});
        itemWidth = DensityUtil.dpToPx(context, 120.0f);
        itemSpacing = DensityUtil.dpToPx(context, 32.0f);
    }

    public void setCurrentItem(int index) {
        if (index >= 0 && index < itemCount) {
            // end() jumps a running slide to its end, which runs the end listener and moves
            // currentIndex to the old target before the new slide starts.
            if (animator != null) {
                animator.end();
            }
            this.targetIndex = index;
            animateToCurrentItem();
        }
    }

    private void animateToCurrentItem() {
        final int startOffset = offsetX;
        // Each slot step is itemWidth plus itemSpacing; with a width of 240 px and spacing of 64,
        // index 1 ends at 304 px.
        final int endOffset = targetIndex * (itemWidth + itemSpacing);

        ValueAnimator animator = ValueAnimator.ofFloat(new float[]{0, 1});
        animator.setDuration(200L);
        animator.setInterpolator(EasingFactory.create(1));
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator j) {
                float value = (float)j.getAnimatedValue();

                // The offset is interpolated linearly in the eased value; halfway, at 0.5, a slide
                // from 0 to 304 is at 152.
                offsetX = (int)(startOffset + value * (endOffset - startOffset));
                indicatorEnd = offsetX + itemWidth;
                invalidate();
            }
        });
        animator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator a) {
                animating = true;
            }

            @Override
            public void onAnimationEnd(Animator a) {
                animating = false;
                // currentIndex is committed only when the slide finishes, and after animating is
                // cleared onDraw recomputes offsetX from it, replacing the value set here.
                currentIndex = targetIndex;
                offsetX = currentIndex * itemWidth;
                invalidate();
            }

            @Override
            public void onAnimationCancel(Animator a) {

            }

            @Override
            public void onAnimationRepeat(Animator a) {

            }
        });
        animator.start();
        this.animator = animator;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (getWidth() > 0) {
            if (!animating) {
                offsetX = currentIndex * (itemWidth + itemSpacing);
                indicatorEnd = offsetX + itemWidth;
            }

            indicatorRect.set(offsetX, 0, indicatorEnd, getHeight());
            // getHeight() / 2 is integer division, so a 9 px high view gets a radius of 4; with
            // the radius at half the height the indicator's ends are semicircles.
            float r = getHeight() / 2;
            indicatorDrawable.setCornerRadii(new float[]{r, r, r, r, r, r, r, r});
            indicatorDrawable.setBounds(indicatorRect);
            indicatorDrawable.draw(canvas);
        }
    }
}
