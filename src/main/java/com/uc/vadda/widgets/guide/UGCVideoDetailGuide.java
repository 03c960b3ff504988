/*
 * Overlay that teaches a swipe-up gesture: three up arrows rise in a staggered wave while a
 * gesture icon slides up and back, on an endless 3100ms loop. The view starts invisible, shows
 * itself 200ms after its first pre-draw, and hides on any tap. show and hide each run a 200ms fade
 * with a 0.8-to-1 scale. show starts the loop; hide stops it, removes the view from its parent and
 * notifies the dismiss listener. The shown and animating flags allow one transition at a time, and
 * attach and detach restart or stop the loop.
 */
package com.uc.vadda.widgets.guide;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.LinearInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.nineoldandroids.animation.ValueAnimator;
import com.uc.vadda.R;
import com.uc.vadda.widgets.easing.EasingFactory;

public class UGCVideoDetailGuide extends FrameLayout {
    private View guideLayout;
    private ImageView upArrow0, upArrow1, upArrow2;
    private ImageView gestureIcon;

    /**
     * Distance in pixels each arrow rises per cycle, read from a 32dp dimension; gestureDistance
     * is the gesture icon's travel, read from 88dp.
     */
    private int upOffset;
    private int gestureDistance;
    private long loopDuration = 3100;  // 每次循环3.1s
    /**
     * Count of repeats since the loop started; it is only used to skip the arrow fade-in on the
     * first pass, while show fades in the whole view instead.
     */
    private int loopCount;
    private boolean loopRunning;
    private boolean shown;
    private ValueAnimator loopAnimator;
    private boolean animating;
    private OnGuideDismissListener dismissListener;

    private EasingFactory.CurveInterpolator gestureInterpolator;
    private EasingFactory.CurveInterpolator arrowInterpolator;

    private ValueAnimator.AnimatorUpdateListener loopUpdateListener = new ValueAnimator.AnimatorUpdateListener() {

        @Override
        public void onAnimationUpdate(ValueAnimator animation) {
            // Every phase below is keyed on elapsed play time, 0 to 3100ms, rather than on the
            // animated value.
            long playTime = animation.getCurrentPlayTime();

            // Each arrow rises over a 1200ms window, staggered by 100ms: arrow0 from 300ms, arrow1
            // from 400ms, arrow2 from 500ms. For example, at 900ms arrow0 is at fraction 0.5 of
            // its window. The modulo never wraps, because time stays under 1200 inside each
            // window.
            if (playTime >= 500 && playTime < 1700) {
                long time = (playTime - 500) % 1200;
                float percent = time * 1.0f / 1200;
                float value = arrowInterpolator.getInterpolation(percent) * upOffset;
                upArrow2.setTranslationY(-value);
            }

            if (playTime >= 400 && playTime < 1600) {
                long time = (playTime - 400) % 1200;
                float percent = time * 1.0f / 1200;
                float value = arrowInterpolator.getInterpolation(percent) * upOffset;
                upArrow1.setTranslationY(-value);
            }

            if (playTime >= 300 && playTime < 1500) {
                long time = (playTime - 300) % 1200;
                float percent = time * 1.0f / 1200;
                float value = arrowInterpolator.getInterpolation(percent) * upOffset;
                upArrow0.setTranslationY(-value);
            }

            // range 0~300 0 -> 1
            if (playTime <= 300) {
                // Fade-in is skipped on the first iteration; there the arrows keep their existing
                // alpha while the whole view fades in through show.
                if (loopCount > 0) {
                    float alpha = playTime * 1.f / 300;
                    upArrow0.setAlpha(alpha);
                    upArrow1.setAlpha(alpha);
                    upArrow2.setAlpha(alpha);
                }
            }

            if (playTime >= 1700 && playTime <= 2100) {
                // Alpha reaches 0 at 2000ms and is clamped there until 2100ms; for example, at
                // 1850ms it is 150 / 300 = 0.5, and at 1700ms it is exactly 1.
                float alpha = (2000 - playTime) * 1.f / 300;
                if (alpha < 0) {
                    alpha = 0;
                }
                upArrow0.setAlpha(alpha);
                upArrow1.setAlpha(alpha);
                upArrow2.setAlpha(alpha);
            }

            // After the fade, the arrows drop back to their start positions while invisible, ready
            // for the next pass.
            if (playTime > 2000) {
                upArrow0.setTranslationY(0);
                upArrow1.setTranslationY(0);
                upArrow2.setTranslationY(0);
            }

            // gesture动画
            if (playTime >= 300 && playTime < 1500) {
                long time = (playTime - 300)%1200;
                float value = arrowInterpolator.getInterpolation(time * 1.f/1200) * gestureDistance;
                gestureIcon.setTranslationY(-value);
            }
            if (playTime > 2000 && playTime <= 3100) {
                float value;
                // From 2000 to 3000ms the icon returns down by feeding the reversed fraction to
                // the gesture curve; it is then held at rest for the last 100ms.
                if (playTime < 3000) {
                    long time = (playTime - 2000)%1000;
                    value = gestureInterpolator.getInterpolation(1.f - time * 1.f/1000);
                } else {
                    value = 0;
                }

                value = value * gestureDistance;
                gestureIcon.setTranslationY(-value);
            }
        }
    };

    private com.nineoldandroids.animation.Animator.AnimatorListener loopListener = new com.nineoldandroids.animation.Animator.AnimatorListener() {
        @Override
        public void onAnimationStart(com.nineoldandroids.animation.Animator animation) {
            loopCount = 0;
        }

        @Override
        public void onAnimationEnd(com.nineoldandroids.animation.Animator animation) {

        }

        @Override
        public void onAnimationCancel(com.nineoldandroids.animation.Animator animation) {

        }

        @Override
        public void onAnimationRepeat(com.nineoldandroids.animation.Animator animation) {
            loopCount++;
        }
    };

    public UGCVideoDetailGuide(Context context) {
        this(context, null);
    }

    public UGCVideoDetailGuide(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public UGCVideoDetailGuide(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        initViews(context);
    }

    private void initViews(Context context) {
        inflate(context, R.layout.ugc_video_detail_guide_view, this);

        setBackgroundResource(R.color.black_50_p);
        guideLayout = findViewById(R.id.guide_layout);
        upArrow0 = (ImageView) findViewById(R.id.img_up_0);
        upArrow1 = (ImageView) findViewById(R.id.img_up_1);
        upArrow2 = (ImageView) findViewById(R.id.img_up_2);
        gestureIcon = (ImageView) findViewById(R.id.img_gesture);

        upOffset = getResources().getDimensionPixelOffset(R.dimen.general_size_32dp);
        gestureDistance = getResources().getDimensionPixelOffset(R.dimen.general_size_88dp);

        gestureInterpolator = EasingFactory.create(8);
        arrowInterpolator = EasingFactory.create(3);

        // Alpha 0 hides the view until show runs. The pre-draw listener removes itself, returns
        // false to skip that first frame, and posts show 200ms later on a handler bound to the
        // current thread's looper.
        setAlpha(0);
        getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                getViewTreeObserver().removeOnPreDrawListener(this);
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        show();
                    }
                }, 200);

                return false;
            }
        });

        // A tap anywhere on the overlay hides it; taps during a show or hide animation are ignored
        // by hide's guard.
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                hide();
            }
        });
    }

    public void setOnGuideDismissListener(OnGuideDismissListener listener) {
        this.dismissListener = listener;
    }

    public void show() {
        // Ignored if already shown or while any transition runs, so a second call cannot restart
        // the animation.
        if (shown || animating) {
            return;
        }
        animating = true;
        shown = true;
        setAlpha(0);
        guideLayout.setScaleX(0.8f);
        guideLayout.setScaleY(0.8f);
        ValueAnimator animator = ValueAnimator.ofFloat(new float[]{0f, 1f});
        animator.setDuration(200L);
        animator.setInterpolator(new LinearInterpolator());
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                Float value = (Float) animation.getAnimatedValue();
                setAlpha(value);
                // Scale tracks alpha: 0.8 at value 0 and 1.0 at value 1, for example 0.9 halfway.
                float scale = 0.8f + value * 0.2f;
                guideLayout.setScaleX(scale);
                guideLayout.setScaleY(scale);
            }
        });
        animator.addListener(new com.nineoldandroids.animation.Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(com.nineoldandroids.animation.Animator animation) {
                // The loop starts with the fade-in rather than after it, so the arrows are already
                // moving while the overlay appears.
                startLoop();
            }

            @Override
            public void onAnimationEnd(com.nineoldandroids.animation.Animator animation) {
                // Sets the end state explicitly and clears animating so that hide can run.
                animating = false;
                setAlpha(1.f);
                guideLayout.setScaleX(1.f);
                guideLayout.setScaleY(1.f);
            }

            @Override
            public void onAnimationCancel(com.nineoldandroids.animation.Animator animation) {

            }

            @Override
            public void onAnimationRepeat(com.nineoldandroids.animation.Animator animation) {

            }
        });
        animator.start();
    }

    public boolean hide() {
        // Returns false and does nothing if not shown or mid-transition, for example on a tap
        // during the 200ms show fade.
        if (!shown || animating) {
            return false;
        }
        animating = true;
        shown = false;
        ValueAnimator animator = ValueAnimator.ofFloat(new float[]{1f, 0f});
        animator.setDuration(200L);
        animator.setInterpolator(new LinearInterpolator());
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                Float value = (Float) animation.getAnimatedValue();
                setAlpha(value);
                float scale = 0.8f + value * 0.2f;
                guideLayout.setScaleX(scale);
                guideLayout.setScaleY(scale);
            }
        });
        animator.addListener(new com.nineoldandroids.animation.Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(com.nineoldandroids.animation.Animator animation) {
                stopLoop();
            }

            @Override
            public void onAnimationEnd(com.nineoldandroids.animation.Animator animation) {
                animating = false;
                try {
                    // Removal from the parent happens only after the fade ends; any exception it
                    // throws is swallowed, and the dismiss listener is still called.
                    ViewGroup container = (ViewGroup) getParent();
                    if (container != null) {
                        container.removeView(UGCVideoDetailGuide.this);
                    }
                } catch (Exception e) {
                }

                if (dismissListener != null) {
                    dismissListener.onDismiss();
                }
            }

            @Override
            public void onAnimationCancel(com.nineoldandroids.animation.Animator animation) {

            }

            @Override
            public void onAnimationRepeat(com.nineoldandroids.animation.Animator animation) {

            }
        });
        animator.start();
        return true;
    }

    private void startLoop() {
        if (loopRunning) {
            return;
        }
        loopRunning = true;
        loopCount = 0;
        loopAnimator = ValueAnimator.ofFloat(new float[]{0f, 1f});
        // repeat forever
        loopAnimator.setRepeatCount(-1);
        // Mode 2 is reverse; the update listener reads play time, not the animated value, so the
        // value's direction does not affect the timeline.
        loopAnimator.setRepeatMode(2);
        loopAnimator.setDuration(loopDuration);
        loopAnimator.setInterpolator(new LinearInterpolator());
        loopAnimator.addUpdateListener(loopUpdateListener);
        loopAnimator.addListener(loopListener);
        loopAnimator.start();
    }

    private void stopLoop() {
        loopRunning = false;
        if (loopAnimator != null) {
            // Detaching the update listener first freezes the views where they are, and zero
            // repeats with zero duration before cancel end the loop at once. loopRunning is
            // cleared so a later startLoop builds a fresh animator.
            loopAnimator.removeUpdateListener(loopUpdateListener);
            loopAnimator.setRepeatCount(0);
            loopAnimator.setDuration(0L);
            loopAnimator.cancel();
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Resumes the loop when the view is re-attached while still shown; detach stops it so the
        // animator does not keep running off-window.
        if (shown) {
            startLoop();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        stopLoop();
        super.onDetachedFromWindow();
    }

    public interface OnGuideDismissListener {
        void onDismiss();
    }
}
