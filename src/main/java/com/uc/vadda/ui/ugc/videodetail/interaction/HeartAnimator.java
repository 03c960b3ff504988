/*
 * Builds and starts Android property and view animations for the video detail interaction views:
 * alpha fades, a scale pulse, a like icon that is added to a parent and later removed, three small
 * hearts that float in a loop, and a burst of four hearts. Each method builds its animators and
 * starts them at once, and none keeps a reference to them, so this class cannot stop them later.
 * The only shared state is the animating flag. playHeartBurst sets it, and the end listener on the
 * first heart's set clears it, so a second burst cannot start while one is running. Delayed hiding
 * and removal are posted on the Handler the caller passes in.
 */
package com.uc.vadda.ui.ugc.videodetail.interaction;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.TimeInterpolator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.LinearInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.uc.vadda.R;
import com.uc.vadda.common.BaseApplication;
import com.uc.vadda.ui.animation.Easing;
import com.uc.vadda.util.DensityUtil;
import com.uc.vadda.util.DeviceUtils;
import com.uc.vadda.util.log.Logger;
import com.uc.vadda.widgets.easing.EasingFactory;

class HeartAnimator {
    /**
     * Set when a burst starts and cleared only when the first heart's set ends; while it is true,
     * playHeartBurst returns without doing anything.
     */
    private boolean animating = false;

    void reset() {
    }


    /**
     * 将view淡出
     */
    void fadeOutView(View view, AnimatorListenerAdapter listener) {
        // Animates alpha from 1 to 0 over 300 ms and leaves visibility unchanged, so the caller's
        // listener is where the faded view can be hidden or removed.
        ObjectAnimator alphaAnim = ObjectAnimator.ofFloat(view, "alpha", 1.0f, 0.0f);
        alphaAnim.setInterpolator(EasingFactory.create(9));
        alphaAnim.setDuration(300);
        alphaAnim.addListener(listener);
        alphaAnim.start();
    }


    /**
     * 渐显效果
     */
    void fadeInView(View playBtn) {
        // The view is made visible first so the fade is drawn; the animator always starts from
        // alpha 0, whatever alpha the view had before.
        playBtn.setVisibility(View.VISIBLE);

        ObjectAnimator alphaAnim = ObjectAnimator.ofFloat(playBtn, "alpha", 0.0f, 1.0f);
        alphaAnim.setInterpolator(EasingFactory.create(9));
        alphaAnim.setDuration(300);
        alphaAnim.start();
    }

    /**
     * 显示动画
     */
    void pulseView(final View view, Handler handler) {
        try {
            view.setVisibility(View.VISIBLE);

            AnimatorSet set = new AnimatorSet();
            // Both axes step through the keyframes 1, 1.5, 1.0 and 1.2 over 500 ms under one
            // decelerating curve, so the view ends enlarged at 1.2; the next call starts again
            // from 1 because the start value is given explicitly.
            ObjectAnimator xAnimator = ObjectAnimator.ofFloat(view, "scaleX", 1f, 1.5f, 1.0f, 1.2f);

            ObjectAnimator yAnimator = ObjectAnimator.ofFloat(view, "scaleY", 1f, 1.5f, 1.0f, 1.2f);
            set.setInterpolator(new DecelerateInterpolator());

            set.play(xAnimator).with(yAnimator);
            set.setDuration(500);
            // The view is hidden 1000 ms after the call, which is 500 ms after the pulse ends; the
            // scale is not reset, so it stays at 1.2 while the view is gone.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    view.setVisibility(View.GONE);
                }
            }, 1000);
            set.start();
        } catch (Exception e) {
            // Any exception during setup is printed and then swallowed, so the caller gets no
            // signal that the pulse failed.
            e.printStackTrace();
        }

    }

    /**
     * 点赞动画
     */
    void showLikeIcon(final Context context, float anchorX, float anchorY, final int offsetX, final int offsetY,
            final ViewGroup parent, Handler handler) {
        // A new ImageView is created on every call, so rapid taps stack several icons, and each
        // icon is removed on its own timer.
        final ImageView likeIcon = new ImageView(context);
        // The icon is 96dp wide and 80dp tall, converted to whole pixels; the margins are also in
        // pixels, so offsetX and offsetY must be given in pixels.
        int iconWidth = context.getResources().getDimensionPixelOffset(R.dimen.general_size_96dp);
        int iconHeight = context.getResources().getDimensionPixelOffset(R.dimen.general_size_80dp);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(iconWidth, iconHeight);
        // The icon's left edge sits offsetX left of the anchor, and its top edge offsetY above it.
        params.leftMargin = (int) anchorX - offsetX;
        params.topMargin = (int) anchorY - offsetY;
        likeIcon.setLayoutParams(params);
        likeIcon.setImageResource(R.drawable.icon_video_like);
        likeIcon.clearAnimation();
        // The icon is added with FrameLayout params, so its margins position it only under a
        // parent that lays children out by those margins.
        parent.addView(likeIcon);
        final Animation anim = AnimationUtils.loadAnimation(context, R.anim.ugc_like_anim);
        // Removal is scheduled at twice the loaded animation's duration, so a 400 ms animation is
        // removed at 800 ms; the animation is cleared before the view leaves the parent.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                likeIcon.clearAnimation();
                parent.removeView(likeIcon);
            }
        }, anim.getDuration() * 2);
        likeIcon.startAnimation(anim);
    }

    /**
     * Starts the same looping set on three hearts, delayed by 0, 1000 and 2000 ms, so within the
     * 3000 ms cycle the hearts run one third of a cycle apart; the first and third tilt
     * counterclockwise and the second tilts clockwise. Every child animator repeats forever and no
     * set is stored, so nothing here stops them.
     */
    void playFloatingHearts(ImageView img1, ImageView img2, ImageView img3) {
        //第一个小心实时动画
        AnimatorSet firstSet = new AnimatorSet();
        //        动画
        //        1.向右移动45dp
        //        2.向上移动25dp
        //        3.闪烁动画，透明度从0.5开始到1再到0
        //        4.缩放从0.5到1
        //        5.旋转45度
        //        6.循环播放
        firstSet.playTogether(translateRightAnim(img1), translateUpAnim(img1), fadeBlinkAnim(img1), scalePulseAnim(img1), rotateCounterClockwiseAnim(img1));
        firstSet.start();

        //第二个小心实时动画
        AnimatorSet secondSet = new AnimatorSet();
        secondSet.playTogether(translateRightAnim(img2), translateUpAnim(img2), fadeBlinkAnim(img2), scalePulseAnim(img2), rotateClockwiseAnim(img2));
        secondSet.setStartDelay(1000);
        secondSet.start();

        //第三个小心实时动画
        AnimatorSet thirdSet = new AnimatorSet();
        thirdSet.playTogether(translateRightAnim(img3), translateUpAnim(img3), fadeBlinkAnim(img3), scalePulseAnim(img3), rotateCounterClockwiseAnim(img3));
        thirdSet.setStartDelay(2000);
        thirdSet.start();
    }

    /**
     * 横向移动45dp
     */
    private Animator translateRightAnim(View v) {
        // The 45dp distance is converted with the application context, not the view's own context.
        ObjectAnimator animator = ObjectAnimator.ofFloat(v, "translationX", 0, DensityUtil.dpToPx(BaseApplication.getAppContext(), 45.0f));
        animator.setDuration(3000);
        // With the default restart mode, each cycle snaps back to 0 translation.
        animator.setRepeatCount(ValueAnimator.INFINITE);
        animator.setInterpolator(new LinearInterpolator());
        return animator;
    }

    /**
     * 纵向向上移动25dp
     */
    private Animator translateUpAnim(View v) {
        // The target is negative because translationY grows downward; each 3000 ms cycle rises
        // 25dp and then jumps back to 0.
        ObjectAnimator animator = ObjectAnimator.ofFloat(v, "translationY", 0, -DensityUtil.dpToPx(BaseApplication.getAppContext(), 25.0f));
        animator.setDuration(3000);
        animator.setRepeatCount(ValueAnimator.INFINITE);
        animator.setInterpolator(EasingFactory.create(7));
        return animator;
    }

    /**
     * 透明度由0.5到1到0
     */
    private Animator fadeBlinkAnim(View v) {
        // The three keyframes take alpha from 0.5 to 1 over the first half of the eased fraction
        // and from 1 to 0 over the second half, so each heart vanishes just before its cycle
        // restarts at 0.5.
        ObjectAnimator animator = ObjectAnimator.ofFloat(v, "alpha", 0.5f, 1, 0);
        animator.setDuration(3000);
        animator.setRepeatCount(ValueAnimator.INFINITE);
        animator.setInterpolator(EasingFactory.create(9));
        return animator;
    }

    /**
     * 缩放动画
     * 0.5到1的缩放
     */
    private Animator scalePulseAnim(View v) {
        // The repeat counts are set on the two child animators, because an AnimatorSet has no
        // repeat setting of its own.
        ObjectAnimator xAnimator = ObjectAnimator.ofFloat(v, "scaleX", 0.5f, 1);
        xAnimator.setRepeatCount(ValueAnimator.INFINITE);
        ObjectAnimator yAnimator = ObjectAnimator.ofFloat(v, "scaleY", 0.5f, 1);
        yAnimator.setRepeatCount(ValueAnimator.INFINITE);

        AnimatorSet set = new AnimatorSet();
        // The set's duration and interpolator replace those of both children, so each child scales
        // from 0.5 to 1 over 3000 ms, in step with the other animations.
        set.setDuration(3000);
        set.setInterpolator(EasingFactory.create(9));
        set.playTogether(xAnimator, yAnimator);
        return set;
    }

    /**
     * 顺时针旋转45度
     */
    private Animator rotateClockwiseAnim(View v) {
        return rotateAnim(v, 45);
    }

    /**
     * 逆时针旋转45度
     */
    private Animator rotateCounterClockwiseAnim(View v) {
        return rotateAnim(v, -45);
    }

    /**
     * Rotates from 0 to the given angle in degrees over a repeating 3000 ms cycle, restarting from
     * 0 each time; positive angles turn clockwise and negative angles turn counterclockwise.
     */
    private Animator rotateAnim(View v, float to) {
        ObjectAnimator animator = ObjectAnimator.ofFloat(v, "rotation", 0, to);
        animator.setDuration(3000);
        animator.setRepeatCount(ValueAnimator.INFINITE);
        animator.setInterpolator(EasingFactory.create(4));
        return animator;
    }


    /**
     * Plays one burst on four heart views. iv1, iv2 and iv3 run 1440 ms pops, and iv4 runs a 1320
     * ms pop delayed by 120 ms, so all four end about 1440 ms after the call. Only iv1's set
     * carries the listener, whose end callback hides all four views and clears animating; any call
     * made before then is ignored.
     */
    void playHeartBurst(final Context context, final ImageView iv1, final ImageView iv2, final ImageView iv3, final ImageView iv4) {
        if (!animating) {
            animating = true;
            iv1.setVisibility(View.VISIBLE);
            iv2.setVisibility(View.VISIBLE);
            iv3.setVisibility(View.VISIBLE);
            iv4.setVisibility(View.VISIBLE);
            Animator.AnimatorListener listener = new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {

                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    // Hiding all four views here depends on the other three sets finishing at
                    // about the same moment as iv1's set.
                    iv1.setVisibility(View.GONE);
                    iv2.setVisibility(View.GONE);
                    iv3.setVisibility(View.GONE);
                    iv4.setVisibility(View.GONE);
                    // Clearing the flag lets the next call start a new burst.
                    animating = false;
                    Logger.logInfo("startIpl666LikeAnim", "anim end");
                }

                @Override
                public void onAnimationCancel(Animator animation) {

                }

                @Override
                public void onAnimationRepeat(Animator animation) {

                }
            };
            playHeartPop(context, iv1, listener);
            // These three start without a listener; the end of the burst is tracked only through
            // iv1's set.
            playHeartPopShort(context, iv2);

            playHeartPopMid(context, iv3);
            playHeartPopLong(context, iv4);
        }
    }

    /**
     * Pops one heart with three animations: a keyframed scale, a 320 ms swing from -30 to 0
     * degrees, and a 200 ms fade. All three use one pivot, 96dp right of and 120dp below the
     * view's top-left corner.
     */
    private void playHeartPop(final Context context, final ImageView iv, Animator.AnimatorListener listener) {
        iv.setAlpha(1.0f);
        // Scale starts at 0 so the heart is hidden until the first frame grows it; alpha is set
        // back to 1 because a previous burst ended at 0.
        iv.setScaleX(0.0f);
        iv.setScaleY(0.0f);
        // With the value range 0 to 1.44, the scale set on the view is 1.44 times the
        // interpolator's output.
        ValueAnimator scaleAnimator = ValueAnimator.ofFloat(0.0f, 1.44f);
        scaleAnimator.setDuration(1440);

        // x is turned into elapsed seconds (fraction × 1.44 over 1440 ms). Each branch is a
        // straight line between keyframes of y: 0 at 0 s, 1.12 at 0.32, 1.0 at 0.52, 1.1 at 0.6,
        // 1.0 at 0.68, 0.92 at 0.76, 1.0 at 0.84, 1.04 at 0.92, 1.0 from 1.0 to 1.12, 1.05 at 1.24
        // and 0 at 1.44.
        scaleAnimator.setInterpolator(new TimeInterpolator() {
            @Override
            public float getInterpolation(float x) {
                float y = 0.0f;
                x = x * 1.44f;
                if (x < 0.32f) {
                    // For example, at x = 0.16 s, y = 1.12 × 0.16 / 0.32 = 0.56, and the view's
                    // scale becomes 0.56 × 1.44 ≈ 0.81.
                    y = 1.12f * x / 0.32f;
                } else if (x < 0.52f) {
                    // At the ends of this segment, x = 0.32 gives (0.0384 − 0.2624) / −0.2 = 1.12
                    // and x = 0.52 gives 1.0, so this line joins the previous segment without a
                    // jump.
                    y = (0.120000005f * x - 0.58239996f + 0.32f) / -0.19999999f;
                } else if (x < 0.6f) {
                    y = (-0.100000024f * x - 0.6f + 0.57199997f) / -0.08000004f;
                } else if (x < 0.68f) {
                    y = (0.100000024f * x - 0.748f + 0.6f) / -0.07999998f;
                } else if (x < 0.76f) {
                    y = (0.07999998f * x - 0.76f + 0.62560004f) / -0.07999998f;
                } else if (x < 0.84f) {
                    y = (x * -0.07999998f - 0.77279997f + 0.76f) / -0.07999998f;
                } else if (x < 0.92f) {
                    y = (-0.03999996f * x - 0.92f + 0.87359995f) / -0.08000004f;
                } else if (x < 1.0f) {
                    y = (0.03999996f * x - 1.04f + 0.92f) / -0.07999998f;
                } else if (x < 1.12f) {
                    y = 1.0f;
                } else if (x < 1.24f) {
                    y = (-0.049999952f * x - 1.24f + 1.176f) / -0.120000005f;
                } else if (x < 1.44f) {
                    // Drops from 1.05 at 1.24 s to 0 at 1.44 s, during the same 200 ms in which
                    // the alpha fade runs.
                    y = (1.05f * x - 1.512f + 0.0f) / -0.20000005f;
                } else {
                    // This branch is reached only at fraction 1, where x equals 1.44 exactly.
                    y = 0.0f;
                }
                // Logs once per frame for the whole 1440 ms run.
                Logger.logInfo("ipl666HeartAnim", "x=" + x + ",y=" + y);
                return y;
            }
        });
        // Both update listeners apply this pivot on every frame, so scale and rotation always turn
        // about the same point.
        final float pivotX = DeviceUtils.dipToPx(96.0f, context);
        final float pivotY = DeviceUtils.dipToPx(120.0f, context);
        scaleAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                iv.setPivotX(pivotX);
                iv.setPivotY(pivotY);
                iv.setScaleX((float) animation.getAnimatedValue());
                iv.setScaleY((float) animation.getAnimatedValue());
            }
        });

        // The swing reaches 0 degrees at 320 ms, the same moment the scale reaches its first peak.
        ValueAnimator rotationAnimator = ValueAnimator.ofInt(-30, 0);
        rotationAnimator.setDuration(320);
        rotationAnimator.setInterpolator(Easing.getInterpolator(Easing.InterpolatorType.Linear));
        rotationAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                iv.setPivotX(pivotX);
                iv.setPivotY(pivotY);
                // ofInt makes the animated value an Integer, so the rotation moves in whole
                // degrees.
                iv.setRotation((int) animation.getAnimatedValue());
            }
        });

        ObjectAnimator alphaAnimator = ObjectAnimator.ofFloat(iv, "alpha", 1.0f, 0);
        alphaAnimator.setInterpolator(Easing.getInterpolator(Easing.InterpolatorType.Linear));
        // The delay plus duration, 1240 + 200 ms, ends the fade exactly when the scale reaches 0
        // at 1440 ms.
        alphaAnimator.setStartDelay(1240);
        alphaAnimator.setDuration(200);
        AnimatorSet set = new AnimatorSet();
        set.playTogether(scaleAnimator, rotationAnimator, alphaAnimator);
        // The listener is on the set, so its end fires only after the longest child, the scale and
        // the fade, both ending at 1440 ms.
        set.addListener(listener);
        set.start();
    }

    /**
     * Has the same structure and timing as playHeartPop, but with smaller wobbles and no listener
     * or logging.
     */
    private void playHeartPopShort(final Context context, final ImageView iv) {
        iv.setAlpha(1.0f);
        iv.setScaleX(0.0f);
        iv.setScaleY(0.0f);
        ValueAnimator scaleAnimator = ValueAnimator.ofFloat(0.0f, 1.44f);
        scaleAnimator.setDuration(1440);

        // The keyframes of y in seconds are 0 at 0, 1.05 at 0.32, 1.0 at 0.52, 1.02 at 0.6, 1.0 at
        // 0.68, 0.98 at 0.76, 1.0 from 0.84 to 1.12, 1.05 at 1.24 and 0 at 1.44; the scale is 1.44
        // × y.
        scaleAnimator.setInterpolator(new TimeInterpolator() {
            @Override
            public float getInterpolation(float x) {
                float y = 0.0f;
                x = x * 1.44f;
                if (x < 0.32f) {
                    y = 1.05f * x / 0.32f;
                } else if (x < 0.52f) {
                    y = (0.049999952f * x - 0.54599994f + 0.32f) / -0.19999999f;
                } else if (x < 0.6f) {
                    // For example, at x = 0.56, y = (−0.0112 − 0.0696) / −0.08 = 1.01, halfway
                    // along the rise from 1.0 to 1.02.
                    y = (-0.01999998f * x - 0.6f + 0.5304f) / -0.08000004f;
                } else if (x < 0.68f) {
                    y = (0.01999998f * x - 0.6936f + 0.6f) / -0.07999998f;
                } else if (x < 0.76f) {
                    y = (0.01999998f * x - 0.76f + 0.6664f) / -0.07999998f;
                } else if (x < 0.84f) {
                    y = (-0.01999998f * x - 0.8232f + 0.76f) / -0.07999998f;
                } else if (x < 1.12f) {
                    y = 1.0f;
                } else if (x < 1.24f) {
                    y = (-0.049999952f * x - 1.24f + 1.176f) / -0.120000005f;
                } else if (x < 1.44f) {
                    y = (1.05f * x - 1.512f + 0.0f) / -0.20000005f;
                } else {
                    y = 0.0f;
                }
                return y;
            }
        });
        final float pivotX = DeviceUtils.dipToPx(96.0f, context);
        final float pivotY = DeviceUtils.dipToPx(120.0f, context);
        scaleAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                iv.setPivotX(pivotX);
                iv.setPivotY(pivotY);
                iv.setScaleX((float) animation.getAnimatedValue());
                iv.setScaleY((float) animation.getAnimatedValue());
            }
        });

        ValueAnimator rotationAnimator = ValueAnimator.ofInt(-30, 0);
        rotationAnimator.setDuration(320);
        rotationAnimator.setInterpolator(Easing.getInterpolator(Easing.InterpolatorType.Linear));
        rotationAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                iv.setPivotX(pivotX);
                iv.setPivotY(pivotY);
                iv.setRotation((int) animation.getAnimatedValue());
            }
        });

        ObjectAnimator alphaAnimator = ObjectAnimator.ofFloat(iv, "alpha", 1.0f, 0);
        alphaAnimator.setInterpolator(Easing.getInterpolator(Easing.InterpolatorType.Linear));
        alphaAnimator.setStartDelay(1240);
        alphaAnimator.setDuration(200);
        AnimatorSet set = new AnimatorSet();
        set.playTogether(scaleAnimator, rotationAnimator, alphaAnimator);
        set.start();
    }

    /**
     * Matches playHeartPopShort in every value and is applied to the third heart.
     */
    private void playHeartPopMid(final Context context, final ImageView iv) {
        iv.setAlpha(1.0f);
        iv.setScaleX(0.0f);
        iv.setScaleY(0.0f);
        ValueAnimator scaleAnimator = ValueAnimator.ofFloat(0.0f, 1.44f);
        scaleAnimator.setDuration(1440);

        scaleAnimator.setInterpolator(new TimeInterpolator() {
            @Override
            public float getInterpolation(float x) {
                float y = 0.0f;
                x = x * 1.44f;
                if (x < 0.32f) {
                    y = 1.05f * x / 0.32f;
                } else if (x < 0.52f) {
                    y = (0.049999952f * x - 0.54599994f + 0.32f) / -0.19999999f;
                } else if (x < 0.6f) {
                    y = (-0.01999998f * x - 0.6f + 0.5304f) / -0.08000004f;
                } else if (x < 0.68f) {
                    y = (0.01999998f * x - 0.6936f + 0.6f) / -0.07999998f;
                } else if (x < 0.76f) {
                    y = (0.01999998f * x - 0.76f + 0.6664f) / -0.07999998f;
                } else if (x < 0.84f) {
                    y = (-0.01999998f * x - 0.8232f + 0.76f) / -0.07999998f;
                } else if (x < 1.12f) {
                    y = 1.0f;
                } else if (x < 1.24f) {
                    y = (-0.049999952f * x - 1.24f + 1.176f) / -0.120000005f;
                } else if (x < 1.44f) {
                    y = (1.05f * x - 1.512f + 0.0f) / -0.20000005f;
                } else {
                    y = 0.0f;
                }
                return y;
            }
        });
        final float pivotX = DeviceUtils.dipToPx(96.0f, context);
        final float pivotY = DeviceUtils.dipToPx(120.0f, context);
        scaleAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                iv.setPivotX(pivotX);
                iv.setPivotY(pivotY);
                iv.setScaleX((float) animation.getAnimatedValue());
                iv.setScaleY((float) animation.getAnimatedValue());
            }
        });

        ValueAnimator rotationAnimator = ValueAnimator.ofInt(-30, 0);
        rotationAnimator.setDuration(320);
        rotationAnimator.setInterpolator(Easing.getInterpolator(Easing.InterpolatorType.Linear));
        rotationAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                iv.setPivotX(pivotX);
                iv.setPivotY(pivotY);
                iv.setRotation((int) animation.getAnimatedValue());
            }
        });

        ObjectAnimator alphaAnimator = ObjectAnimator.ofFloat(iv, "alpha", 1.0f, 0);
        alphaAnimator.setInterpolator(Easing.getInterpolator(Easing.InterpolatorType.Linear));
        alphaAnimator.setStartDelay(1240);
        alphaAnimator.setDuration(200);
        AnimatorSet set = new AnimatorSet();
        set.playTogether(scaleAnimator, rotationAnimator, alphaAnimator);
        set.start();
    }

    /**
     * Animates the fourth heart with a 1320 ms scale over the range 0 to 1.32, a faster 280 ms
     * swing from -90 to 0 degrees, and a pivot that moves during the run. The whole set is delayed
     * by 120 ms.
     */
    private void playHeartPopLong(final Context context, final ImageView iv) {
        iv.setAlpha(1.0f);
        iv.setScaleX(0.0f);
        iv.setScaleY(0.0f);
        final float swPX = DeviceUtils.dipToPx(71.0f, context); //前1120ms及旋转时的支点
        final float swPY = DeviceUtils.dipToPx(95.0f, context);

        final float swBX = DeviceUtils.dipToPx(96.0f, context); //1120ms以后的支点
        final float swBY = DeviceUtils.dipToPx(120.0f, context);

        // As with the other hearts, the scale set on the view is the range end, 1.32, times the
        // interpolator's output.
        ValueAnimator scaleAnimator = ValueAnimator.ofFloat(0.0f, 1.32f);
        scaleAnimator.setDuration(1320);
        // x is in elapsed seconds (fraction × 1.32). The keyframes of y are 0 at 0, 1.05 at 0.28,
        // 1.0 at 0.48, 1.02 at 0.56, 1.0 at 0.64, 0.98 at 0.72, 1.0 from 0.8 to 1.0, 1.05 at 1.12
        // and 0 at 1.32.
        scaleAnimator.setInterpolator(new TimeInterpolator() {
            @Override
            public float getInterpolation(float x) {
                float y = 0.0f;
                x = x * 1.32f;
                if (x < 0.28f) {
                    y = 1.05f * x / 0.28f;
                } else if (x < 0.48f) {
                    y = (0.049999952f * x - 0.50399995f + 0.28f) / -0.19999999f;
                } else if (x < 0.56f) {
                    y = (-0.01999998f * x - 0.56f + 0.48959997f) / -0.08000001f;
                } else if (x < 0.64f) {
                    y = (0.01999998f * x - 0.65279996f + 0.56f) / -0.07999998f;
                } else if (x < 0.72f) {
                    y = (0.01999998f * x - 0.72f + 0.6272f) / -0.08000004f;
                } else if (x < 0.8f) {
                    y = (-0.01999998f * x - 0.78400004f + 0.72f) / -0.07999998f;
                } else if (x < 1.0f) {
                    y = 1.0f;
                } else if (x < 1.12f) {
                    y = (-0.049999952f * x - 1.12f + 1.05f) / -0.120000005f;
                } else if (x < 1.32f) {
                    // For example, at x = 1.22, y = (1.281 − 1.386) / −0.2 = 0.525, halfway down
                    // from 1.05 to 0.
                    y = (1.05f * x - 1.386f + 0.0f) / -0.20000005f;
                } else {
                    y = 0.0f;
                }
                return y;
            }
        });
        scaleAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                // The pivot switches 1120 ms into the scale run, where y has just reached 1.05 and
                // both the shrink and the fade begin.
                long time = animation.getCurrentPlayTime();
                if (time < 1120) {
                    iv.setPivotX(swPX);
                    iv.setPivotY(swPY);
                } else {
                    iv.setPivotX(swBX);
                    iv.setPivotY(swBY);
                }
                iv.setScaleX((float) animation.getAnimatedValue());
                iv.setScaleY((float) animation.getAnimatedValue());
            }
        });

        // The swing reaches 0 degrees at 280 ms, together with the first scale peak.
        ValueAnimator rotationAnimator = ValueAnimator.ofInt(-90, 0);
        rotationAnimator.setDuration(280);
        rotationAnimator.setInterpolator(Easing.getInterpolator(Easing.InterpolatorType.Linear));
        rotationAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                // The rotation always uses the early pivot; after 280 ms the angle is 0, and only
                // the scale listener sets the pivot from then on.
                iv.setPivotX(swPX);
                iv.setPivotY(swPY);
                iv.setRotation((int) animation.getAnimatedValue());
            }
        });

        ObjectAnimator alphaAnimator = ObjectAnimator.ofFloat(iv, "alpha", 1.0f, 0);
        alphaAnimator.setInterpolator(Easing.getInterpolator(Easing.InterpolatorType.Linear));
        // The delay plus duration, 1120 + 200 ms, ends the fade together with the scale at 1320
        // ms.
        alphaAnimator.setStartDelay(1120);
        alphaAnimator.setDuration(200);
        AnimatorSet set = new AnimatorSet();
        set.playTogether(scaleAnimator, rotationAnimator, alphaAnimator);
        // The 120 ms delay shifts this heart so its 1320 ms run also finishes 1440 ms after the
        // call, together with the other three.
        set.setStartDelay(120);
        set.start();
    }
}
