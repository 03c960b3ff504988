/*
 * Translucent overlay that teaches the like gesture: a hand image taps in a loop while a heart
 * image grows and fades. It fades itself in 200 ms after its first pre-draw pass, and a click
 * anywhere on it fades it out, removes it from its parent and notifies the dismiss listener. The
 * shown and animating flags gate show() and hide() so neither runs during a fade or repeats the
 * current state. The looping hand animator starts when the show fade begins, stops when the hide
 * fade begins or the view leaves the window, and restarts on reattach while still shown.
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

import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.ValueAnimator;
import com.nineoldandroids.view.ViewHelper;
import com.uc.vadda.R;
import com.uc.vadda.widgets.easing.EasingFactory;

public class UGCVideoDetailLikeGuide extends FrameLayout {

    private ImageView heartImage;
    private ImageView handImage;
    /**
     * True from the start of the show fade until the start of the hide fade; onAttachedToWindow
     * reads it to decide whether to restart the hand loop.
     */
    private boolean shown;
    private View guideLayout;
    /**
     * Set while either 200 ms fade runs, so a click during the show fade is ignored by hide() and
     * a second show() is ignored.
     */
    private boolean animating;
    /**
     * Guards startHandAnimation against building a second looping animator while one is already
     * running, for example when attach and show both try to start it.
     */
    private boolean handAnimating;
    private int swayDistance;
    private ValueAnimator handAnimator;
    private int repeatCount;

    private long duration = 720 + 40;

    /**
     * Multiplier applied to every phase boundary in handUpdateListener and to duration; field
     * initializers run before the constructor body, so it is already 1.2 when initView scales
     * duration.
     */
    private float timeScale = 1.2f;

    private EasingFactory.CurveInterpolator returnInterpolator;
    private EasingFactory.CurveInterpolator pressInterpolator;

    private UGCVideoDetailGuide.OnGuideDismissListener dismissListener;

    public UGCVideoDetailLikeGuide(Context context) {
        this(context, null);
    }

    public UGCVideoDetailLikeGuide(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public UGCVideoDetailLikeGuide(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context);
    }

    private void initView(Context context) {
        inflate(context, R.layout.ugc_video_detail_like_guide_view, this);
        setBackgroundResource(R.color.black_50_p);
        // One hand cycle lasts (1.2 × 760) + (300 × 1.2) = 912 + 360 = 1272 ms, so each cycle ends
        // with 360 ms of stillness after the heart disappears at 912 ms.
        duration = (long) ((long) (timeScale * duration) + 300 * timeScale);
        guideLayout = findViewById(R.id.guide_layout);
        heartImage = (ImageView) findViewById(R.id.img_heart);
        handImage = (ImageView) findViewById(R.id.img_hand);
        swayDistance = getResources().getDimensionPixelOffset(R.dimen.general_size_6dp);

        returnInterpolator = EasingFactory.create(1);
        pressInterpolator = EasingFactory.create(0);
        // The whole overlay and the heart start invisible so nothing shows before show() fades the
        // view in and the hand loop brings the heart up.
        setAlpha(0f);
        ViewHelper.setAlpha(heartImage, 0);
        getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                // Removing the listener first makes the delayed show fire only once, on the first
                // pre-draw.
                getViewTreeObserver().removeOnPreDrawListener(this);
                // A Handler built with no arguments posts to the looper of the thread running the
                // constructor.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        show();
                    }
                }, 200);
                // Returning false cancels this draw pass; the view is at alpha 0 anyway until
                // show() runs.
                return false;
            }
        });
        setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hide();
            }
        });
    }

    public void setOnGuideDismissListener(UGCVideoDetailGuide.OnGuideDismissListener listener) {
        dismissListener = listener;
    }

    public void show() {
        // Does nothing while already shown or mid-fade, so the delayed call and any external call
        // cannot stack animations.
        if (shown || animating) {
            return;
        }
        animating = true;
        shown = true;
        setAlpha(0);
        guideLayout.setScaleX(0.8f);
        guideLayout.setScaleY(0.8f);
        // Over 200 ms the value v goes 0 to 1; alpha becomes v and the content scale 0.8 + 0.2v,
        // so v = 0.5 gives alpha 0.5 and scale 0.9.
        ValueAnimator animator = ValueAnimator.ofFloat(0f, 1f);
        animator.setDuration(200L);
        animator.setInterpolator(new LinearInterpolator());
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float value = (float) animation.getAnimatedValue();
                setAlpha(value);
                guideLayout.setScaleX(0.8f + 0.2f * value);
                guideLayout.setScaleY(0.8f + 0.2f * value);
            }
        });

        animator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                // The hand loop begins together with the fade rather than after it.
                startHandAnimation();
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // Snapping to the final values covers a last animation frame that stopped short of
                // 1.
                animating = false;
                setAlpha(1);
                guideLayout.setScaleX(1);
                guideLayout.setScaleY(1);
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
        animator.start();
    }

    public boolean hide() {
        // Returns false and does nothing when not shown or while a fade runs, so callers can tell
        // whether a dismissal actually started.
        if (!shown || animating) {
            return false;
        }
        animating = true;
        shown = false;
        ValueAnimator animator = ValueAnimator.ofFloat(1f, 0f);
        animator.setDuration(200L);
        animator.setInterpolator(new LinearInterpolator());
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float value = (float) animation.getAnimatedValue();
                setAlpha(value);
                guideLayout.setScaleX(0.8f + 0.2f * value);
                guideLayout.setScaleY(0.8f + 0.2f * value);
            }
        });

        animator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                // Stopping the hand loop at the start of the fade freezes the hand and heart where
                // they are while the overlay fades out.
                stopHandAnimation();
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                animating = false;
                // The view removes itself from its parent at the end of the fade, and the listener
                // is called after that removal; any exception from the removal is swallowed so the
                // listener still runs.
                try {
                    ViewGroup parent = (ViewGroup) getParent();
                    if (parent != null) {
                        parent.removeView(UGCVideoDetailLikeGuide.this);
                    }
                } catch (Exception e) {
                }
                if (dismissListener != null) {
                    dismissListener.onDismiss();
                }
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
        animator.start();

        return true;
    }

    private void startHandAnimation() {
        if (handAnimating) {
            return;
        }
        handAnimating = true;
        repeatCount = 0;
        handAnimator = ValueAnimator.ofFloat(0f, 1f);
        // -1 repeats without end and mode 1 restarts each cycle from 0, so only stopHandAnimation
        // ends the loop.
        handAnimator.setRepeatCount(-1);
        handAnimator.setRepeatMode(1);
        handAnimator.setDuration(duration);
        handAnimator.setInterpolator(new LinearInterpolator());
        handAnimator.addUpdateListener(handUpdateListener);
        handAnimator.addListener(handAnimatorListener);
        handAnimator.start();
    }

    private void stopHandAnimation() {
        handAnimating = false;
        if (handAnimator != null) {
            // The update listener is removed first so that no further frame moves the hand or
            // heart while the animator is being ended.
            handAnimator.removeUpdateListener(handUpdateListener);
            handAnimator.setRepeatCount(0);
            handAnimator.setDuration(0L);
            handAnimator.cancel();
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (shown) {
            startHandAnimation();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        // Stopping here keeps the endless animator from running while detached; onAttachedToWindow
        // restarts it if the guide is still shown.
        stopHandAnimation();
        super.onDetachedFromWindow();
    }

    // Drives the hand tap (sway by elapsed play time) and the heart fade/scale pop
    private ValueAnimator.AnimatorUpdateListener handUpdateListener = new ValueAnimator.AnimatorUpdateListener() {
        @Override
        public void onAnimationUpdate(ValueAnimator animation) {
            // All phase boundaries below are compared against this elapsed play time in
            // milliseconds, scaled by timeScale.
            long time = animation.getCurrentPlayTime();

            float distance;
            // With timeScale 1.2 the hand phases are: 0–240 ms eased press out to swayDistance,
            // 240–360 ms linear back to 0, 360–480 ms linear out again, 480–720 ms eased return to
            // 0, then still from 720 ms.
            if (time >= 600 * timeScale) {
                distance = 0;
            } else if (time >= 400 * timeScale) {
                // The argument runs 1 to 0 across 480–720 ms; at 600 ms it is 1 − 120/240 = 0.5
                // before easing.
                distance = returnInterpolator.getInterpolation(1 - (time - 400 * timeScale) / (200 * timeScale));
                distance *= swayDistance;
            } else if (time >= 300 * timeScale) {
                distance = (time - 300 * timeScale) / (100 * timeScale);
                distance *= swayDistance;
            } else if (time >= 200 * timeScale) {
                distance = 1 - (time - 200 * timeScale) / (100 * timeScale);
                distance *= swayDistance;
            } else {
                distance = pressInterpolator.getInterpolation(time / (200 * timeScale));
                distance *= swayDistance;
            }

            // Equal negative X and positive Y offsets move the hand diagonally left and down by
            // distance pixels.
            ViewHelper.setTranslationX(handImage, -distance);
            ViewHelper.setTranslationY(handImage, distance);

            // The heart is hidden from 912 ms to the end of the 1272 ms cycle, ready to pop again
            // next cycle.
            if (time >= 760 * timeScale) {
                ViewHelper.setScaleX(heartImage, 0);
                ViewHelper.setScaleY(heartImage, 0);
                ViewHelper.setAlpha(heartImage, 0);
            } else if (time >= 360 * timeScale) {
                if (time >= 560 * timeScale) {
                    float alpha = 1 - (time - 560 * timeScale) / (200 * timeScale);
                    ViewHelper.setAlpha(heartImage, alpha);
                } else {
                    float alpha = (time - 360 * timeScale) / (200 * timeScale);
                    ViewHelper.setAlpha(heartImage, alpha);
                }

                float scale = 1.2f * (time - 360 * timeScale) / (400 * timeScale);
                ViewHelper.setScaleX(heartImage, scale);
                ViewHelper.setScaleY(heartImage, scale);
            } else {
                // Before 432 ms the heart stays transparent.
                ViewHelper.setAlpha(heartImage, 0);
            }
        }
    };
    private Animator.AnimatorListener handAnimatorListener = new Animator.AnimatorListener() {
        @Override
        public void onAnimationStart(Animator animation) {
            repeatCount = 0;
        }

        @Override
        public void onAnimationEnd(Animator animation) {

        }

        @Override
        public void onAnimationCancel(Animator animation) {

        }

        @Override
        public void onAnimationRepeat(Animator animation) {
            repeatCount++;
        }
    };
}
