/*
 * A TextView that counts down. start shows currentNumber and runs a one-second animation that
 * scales the text up to scaleEndSize and back while it fades in and out. Each time the animation
 * ends, the number drops by one and the animation runs again, until 1 has been shown; then the
 * callback gets onCountdownFinish. cancel stops the running animation, and the callback gets
 * onCountdownCancel. The counting flag is shared by start, cancel and the animation listener: it
 * blocks a second start, and it stops the chain.
 */
package com.uc.vadda.ui.ugc.record.countdown;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import com.uc.vadda.util.log.Logger;

public class CountdownView extends TextView {

    private CountdownCallback callback;

    /**
     * Number shown first; with 3 the view shows 3, 2, 1 for one second each and then reports
     * finish.
     */
    private int currentNumber = 3;

    private volatile boolean counting = false;

    private ObjectAnimator scaleXAnimator;
    private ObjectAnimator scaleYAnimator;
    private ObjectAnimator alphaAnimator;
    private AnimatorSet animatorSet = null;

    /**
     * Scale factor reached halfway through each number's animation.
     */
    private float scaleEndSize = 8f;

    public CountdownView(Context context) {
        this(context, null);
    }

    public CountdownView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CountdownView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    public void init(){
        setGravity(Gravity.CENTER);
        setTextColor(getResources().getColor(android.R.color.white));
        setTextSize(20);
    }

    /**
     * Set this before start, since each cycle decrements the same field.
     */
    public void setMaxCountNumber(int number){
        currentNumber = number;
    }

    public void setScaleEndSize(float scaleEndSize) {
        this.scaleEndSize = scaleEndSize;
    }

    public void start() {
        // A start while already counting is ignored.
        if (!counting) {
            counting = true;
            runScaleAnimation(this);
        }
    }

    public void cancel() {
        // Nothing happens unless a count is active and its animation is running.
        if (counting && animatorSet != null) {
            if (animatorSet.isRunning()) {
                try {
                    // counting is cleared before cancel because AnimatorSet.cancel also fires
                    // onAnimationEnd, which must then neither restart nor report finish.
                    counting = false;
                    setText("");
                    animatorSet.cancel();
                } finally {
                    // The animators are dropped even if a listener throws during cancel.
                    animatorSet = null;
                    alphaAnimator = null;
                    scaleXAnimator = null;
                    scaleYAnimator = null;
                }
            }
        }
    }

    public boolean isCounting() {
        return counting;
    }

    private void runScaleAnimation(final View view) {
        Logger.logError("CountdownView", "scale()>>>time = " + System.currentTimeMillis());

        ((TextView)view).setText(String.valueOf(currentNumber));

        scaleXAnimator = ObjectAnimator.ofFloat(view, "scaleX", 1.0f, scaleEndSize, 1.0f);
        scaleYAnimator = ObjectAnimator.ofFloat(view, "scaleY", 1.0f, scaleEndSize, 1.0f);
        // Alpha goes 0, 1, 0, so each number fades in and out while it grows and shrinks.
        alphaAnimator = ObjectAnimator.ofFloat(view, "alpha", 0f, 1f, 0f);

        animatorSet = new AnimatorSet();
        animatorSet.play(scaleXAnimator).with(scaleYAnimator).with(alphaAnimator);
        animatorSet.setDuration(1000);
        animatorSet.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                Logger.logError("CountdownView", "scale()>>>onAnimationStart[]>>>time = " + System.currentTimeMillis());
                Logger.logError("CountdownView", "scale()>>>onAnimationStart[]>>>mCurrentNumber = " + currentNumber);
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                Logger.logError("CountdownView", "scale()>>>onAnimationEnd[]>>>time = " + System.currentTimeMillis());
                Logger.logError("CountdownView", "scale()>>>onAnimationEnd[]>>>mCurrentNumber = " + currentNumber);
                // At 1 the count is over; finish is reported only if counting was still true, so
                // an ended-by-cancel run never also reports finish.
                if(currentNumber <= 1){
                    boolean finished = counting;
                    counting = false;
                    if (finished && callback != null) {
                        callback.onCountdownFinish();
                    }
                }else{
                    // For example 3 becomes 2, and the next cycle shows "2".
                    currentNumber--;
                    if(counting){
                        runScaleAnimation(view);
                    }
                }
                Logger.logError("CountdownView", "scale()>>>onAnimationEnd[]>>>isCountDown = " + counting);
            }

            @Override
            public void onAnimationCancel(Animator animation) {
                Logger.logError("CountdownView", "scale()>>>onAnimationCancel[]>>>time = " + System.currentTimeMillis());
                // Fired from cancel(); the text has already been cleared by then.
                if (callback != null) {
                    callback.onCountdownCancel();
                }
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }
        });
        animatorSet.start();
    }

    /**
     * Set this before start, or neither finish nor cancel is reported.
     */
    public void setCountdownCallback(CountdownCallback callback) {
        this.callback = callback;
    }

    /**
     * 倒计时回调
     */
    public interface CountdownCallback {

        /**
         * 倒计时结束时回调
         */
        void onCountdownFinish();

        /**
         * 倒计时取消时回调
         */
        void onCountdownCancel();
    }
}
