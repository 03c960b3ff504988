/*
 * Looping hint that moves two arrow images apart and back while a hand image sways sideways and
 * tilts with them. show() makes the view visible and starts one 1080 ms cycle built from three
 * animator sets played together; each cycle schedules the next 120 ms after it ends, so the
 * animation repeats until hide() cancels the current set, clears animatorSet and sets the view
 * GONE. The animatorSet field is the state shared between startLoop, hide and the delayed restart,
 * telling a pending restart whether its cycle is still current.
 */
package com.uc.vadda.widgets.guide;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.uc.vadda.R;
import com.uc.vadda.ui.animation.Easing;

public class UGCVideoRecordFilterGuide extends RelativeLayout {

    /**
     * 左右箭头
     */
    private ImageView leftArrow;
    private ImageView rightArrow;
    /**
     * 手
     */
    private ImageView handImage;
    /**
     * Holds the set for the cycle now running, or null after hide(); a pending restart compares
     * against it.
     */
    private AnimatorSet animatorSet;


    /**
     * 位移距离
     */
    private int arrowTravel = 140;
    /**
     * Used directly as a pixel offset, unlike arrowTravel, which is read from a dimension
     * resource.
     */
    private int handTravel = 80;

    public UGCVideoRecordFilterGuide(Context context) {
        super(context);
        initView(context);
    }

    public UGCVideoRecordFilterGuide(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public UGCVideoRecordFilterGuide(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initView(context);
    }

    private void initView(Context context) {
        LayoutInflater.from(context).inflate(R.layout.video_record_filter_guide, this, true);
        leftArrow = (ImageView) findViewById(R.id.arrow_left);
        rightArrow = (ImageView) findViewById(R.id.arrow_right);
        handImage = (ImageView) findViewById(R.id.hand);
        // Overwrites the initial 140 with a resource pixel value, so the arrow distance follows
        // screen density.
        arrowTravel = context.getResources().getDimensionPixelOffset(R.dimen.general_size_70dp);
    }

    /**
     * show() does not cancel an existing set before startLoop replaces the animatorSet field.
     */
    public void show() {
        setVisibility(View.VISIBLE);
        startLoop();
    }

    public void hide() {
        if (animatorSet != null) {
            // Cancelling also ends the set, and the end callback sees the view still visible, but
            // the restart it posts finds animatorSet null and does nothing.
            animatorSet.cancel();
        }
        animatorSet = null;
        setVisibility(View.GONE);
    }

    /**
     * The three sets each last 1080 ms (720 + 360 for the arrows, 3 × 360 for the sway and the
     * rotation), so the hand and arrows finish together and the whole set ends after one cycle.
     */
    private void startLoop() {
        AnimatorSet moveAnim = createArrowAnimator();
        AnimatorSet swayAnim = createHandSwayAnimator();
        AnimatorSet rotateAnim = createHandRotateAnimator();

        animatorSet = new AnimatorSet();
        animatorSet.playTogether(moveAnim, swayAnim, rotateAnim);

        animatorSet.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {

            }

            @Override
            public void onAnimationEnd(final Animator animator) {
                // The next cycle is posted 120 ms later, and only if the view is visible when this
                // end callback runs. It starts only if no hide() (whose cancel also ends this set)
                // or show() has replaced this set meanwhile.
                if (getVisibility() == View.VISIBLE) {
                    postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (animatorSet == animator) {
                                startLoop();
                            }
                        }
                    }, 120);
                }
            }

            @Override
            public void onAnimationCancel(Animator animator) {

            }

            @Override
            public void onAnimationRepeat(Animator animator) {

            }
        });

        animatorSet.start();
    }

    //    箭头动画
    private AnimatorSet createArrowAnimator() {
        // Over 720 ms the arrows move apart symmetrically, left arrow to −arrowTravel and right
        // arrow to +arrowTravel.
        ValueAnimator animator_l = ValueAnimator.ofFloat(0, 1);
        animator_l.setDuration(720);
        animator_l.setInterpolator(Easing.getInterpolator(Easing.InterpolatorType.EaseInOutQuad));
        animator_l.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float sideDis = (float) animation.getAnimatedValue();
                sideDis = arrowTravel * sideDis;
                leftArrow.setTranslationX(-sideDis);
                rightArrow.setTranslationX(sideDis);
            }
        });

        // The return runs in half the time, 360 ms, bringing both arrows back to their resting
        // spot.
        ValueAnimator animator_r = ValueAnimator.ofFloat(1, 0);
        animator_r.setDuration(360);
        animator_r.setInterpolator(Easing.getInterpolator(Easing.InterpolatorType.EaseInOutQuad));
        animator_r.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float sideDis = (float) animation.getAnimatedValue();
                sideDis = arrowTravel * sideDis;
                Log.e("playArrowAnim", "sideDis=" + sideDis);
                leftArrow.setTranslationX(-sideDis);
                rightArrow.setTranslationX(sideDis);
            }
        });
        AnimatorSet outTime = new AnimatorSet();
        outTime.playSequentially(animator_l, animator_r);

        return outTime;
    }

    //    手的摇动动画
    private AnimatorSet createHandSwayAnimator() {
        // First 360 ms: the hand slides left from 0 to −handTravel.
        ValueAnimator handAnim_l = ValueAnimator.ofFloat(0, 1);
        handAnim_l.setDuration(360);
        handAnim_l.setInterpolator(Easing.getInterpolator(Easing.InterpolatorType.EaseInOutQuad));
        handAnim_l.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float discX = (float) animation.getAnimatedValue();
                discX = handTravel * discX;
                handImage.setTranslationX(-discX);
            }
        });

        // The value falls from 1 to 0, carrying the hand from −handTravel through 0 at the
        // midpoint to +handTravel; for example 0.75 gives −(0.25 × 80 × 2) = −40 px and 0.25 gives
        // +40 px.
        ValueAnimator handAnim_r = ValueAnimator.ofFloat(1, 0);
        handAnim_r.setDuration(360);
        handAnim_r.setInterpolator(Easing.getInterpolator(Easing.InterpolatorType.EaseInOutQuad));
        handAnim_r.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float discX;
                float rate = (float) animation.getAnimatedValue();
                if (rate >= 0.5) {
                    discX = (rate - 0.5f) * handTravel * 2;
                    handImage.setTranslationX(-discX);
                } else {
                    discX = (0.5f - rate) * handTravel * 2;
                    handImage.setTranslationX(discX);
                }
            }
        });

        // Last 360 ms: the hand returns from +handTravel to 0, ending each cycle at rest.
        ValueAnimator handAnim_back = ValueAnimator.ofFloat(1, 0);
        handAnim_back.setDuration(360);
        handAnim_back.setInterpolator(Easing.getInterpolator(Easing.InterpolatorType.EaseInOutQuad));
        handAnim_back.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float discX = (float) animation.getAnimatedValue();
                discX = handTravel * discX;
                handImage.setTranslationX(discX);
            }
        });

        AnimatorSet swayAnim = new AnimatorSet();
        swayAnim.playSequentially(handAnim_l, handAnim_r, handAnim_back);
        return swayAnim;
    }

    //    手的旋转动画

    private AnimatorSet createHandRotateAnimator() {
        // Integer degrees run 0 to −20, then −20 to 20, then 20 to 0 in three 360 ms linear steps,
        // tilting the hand in step with each sway leg.
        ValueAnimator rotate_l = ValueAnimator.ofInt(0, -20);
        rotate_l.setDuration(360);
        rotate_l.setInterpolator(Easing.getInterpolator(Easing.InterpolatorType.Linear));
        rotate_l.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                int rotation = (int) animation.getAnimatedValue();
                handImage.setRotation(rotation);
            }
        });
        ValueAnimator rotate_r = ValueAnimator.ofInt(-20, 20);
        rotate_r.setDuration(360);
        rotate_r.setInterpolator(Easing.getInterpolator(Easing.InterpolatorType.Linear));
        rotate_r.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                int rotation = (int) animation.getAnimatedValue();
                handImage.setRotation(rotation);
            }
        });
        ValueAnimator rotate_back = ValueAnimator.ofInt(20, 0);
        rotate_back.setDuration(360);
        rotate_back.setInterpolator(Easing.getInterpolator(Easing.InterpolatorType.Linear));
        rotate_back.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                int rotation = (int) animation.getAnimatedValue();
                handImage.setRotation(rotation);
            }
        });

        AnimatorSet rotateAnim = new AnimatorSet();
        rotateAnim.playSequentially(rotate_l, rotate_r, rotate_back);
        return rotateAnim;
    }
}
