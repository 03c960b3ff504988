package com.garbeto.media.camera.focus;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.util.Log;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;

import com.garbeto.media.R;
import com.garbeto.media.camera.CameraManager;

/**
 * 描述：Focus and expose positions.
 *
 */
@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
public class FocusPieView extends ImageView implements Animator.AnimatorListener {

    /**
     * Cleared in onAnimationEnd, which also hides the view.
     */
    boolean animating = false;

    /**
     * Instantiates a new Focus pie view.
     *
     * @param context the context
     *
     */
    public FocusPieView(Context context) {
        super(context);
    }

    /**
     * Instantiates a new Focus pie view.
     *
     * @param context the context
     * @param attrs   the attrs
     *
     */
    public FocusPieView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Instantiates a new Focus pie view.
     *
     * @param context  the context
     * @param attrs    the attrs
     * @param defStyle the def style
     *
     */
    public FocusPieView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // Starts with the success ring so the view has an image before any focus result arrives.
        setFocusImage(true);
    }

    /**
     * Set focus image.
     *
     * @param success focus success or not.
     */
    public void setFocusImage(boolean success) {
        if (success) {
            setImageResource(R.drawable.lf_camera_focus_ring_success);
        } else {
            setImageResource(R.drawable.lf_camera_focus_ring_fail);
        }
    }

    /**
     * Focus at.
     * Move to center and focus.
     *
     * @param xc the xc
     * @param yc the yc
     */
    public void focusAt(float xc, float yc) {
        resetAppearance();
        // Centres the ring on the touch point. For example, a 100px-wide ring touched at x=300 is
        // placed at x=250.
        setX(xc - getWidth() / 2f);
        setY(yc - getHeight() / 2f);
        meterFocusRegion();
    }

    /**
     * Focus at with exposure.
     * Move to center and focus.
     *
     * @param xc the xc
     * @param yc the yc
     */
    public void focusAtWithExposure(float xc, float yc) {
        // Same placement as focusAt, but this meters exposure instead of focus.
        resetAppearance();
        setX(xc - getWidth() / 2f);
        setY(yc - getHeight() / 2f);
        meterExposureRegion();
    }

    /**
     * Recomputes the centre from where the ring was placed, so the metered point matches the drawn
     * ring. Note that the parent's height is passed before its width.
     */
    private void meterFocusRegion() {
        // The parent must be a ViewGroup. Otherwise the cast throws, and a detached view has no
        // parent at all.
        ViewGroup view = (ViewGroup) getParent();
        // The (int) cast truncates X before half the width is added. For example, x=250.7 with
        // width 100 gives 300.
        int xc = (int) getX() + getWidth() / 2;
        int yc = (int) getY() + getHeight() / 2;
        Log.d("Camera set mertering", "touch x , y " + xc + " " + yc + " view h w " + view.getHeight() + " " + view.getWidth());
        CameraManager.getInstance().meterFocus(xc, yc, view.getHeight(), view.getWidth());
    }

    private void meterExposureRegion() {
        ViewGroup view = (ViewGroup) getParent();
        int xc = (int) getX() + getWidth() / 2;
        int yc = (int) getY() + getHeight() / 2;
        Log.d("Camera set mertering", "touch x , y " + xc + " " + yc + " view h w " + view.getHeight() + " " + view.getWidth());
        CameraManager.getInstance().meterExposure(xc, yc, view.getHeight(), view.getWidth());
    }

    /**
     * Play focus animation.
     *
     * @param duration the duration
     */
    public void playFocusAnimation(long duration) {
        // Timeline: scale shrinks from 1.1 to 1.0 over 50ms, full alpha is held for 300ms, then
        // the ring fades out over 400ms. That is 750ms in total.
        ObjectAnimator animatorXScale = ObjectAnimator.ofFloat(this, "scaleX", 1.1f, 1.0f);
        ObjectAnimator animatorYScale = ObjectAnimator.ofFloat(this, "scaleY", 1.1f, 1.0f);
        // Going from alpha 1 to 1 changes nothing visible; this animator only holds the ring on
        // screen before the fade.
        ObjectAnimator animatorAlphaIn = ObjectAnimator.ofFloat(this, "alpha", 1.0f, 1.0f);
        ObjectAnimator animatorAlphaOut = ObjectAnimator.ofFloat(this, "alpha", 1.0f, 0.0f);

        animatorXScale.setDuration(50);
        animatorYScale.setDuration(50);
        animatorXScale.setInterpolator(new AccelerateInterpolator());
        animatorYScale.setInterpolator(new AccelerateInterpolator());

        animatorAlphaIn.setDuration(300);
        animatorAlphaOut.setDuration(400);
        animatorAlphaOut.setInterpolator(new DecelerateInterpolator());

        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.play(animatorXScale).with(animatorYScale);
        // Chaining after the Y scale is enough because both scale animators share the same 50ms
        // duration.
        animatorSet.play(animatorAlphaIn).after(animatorYScale);
        animatorSet.play(animatorAlphaOut).after(animatorAlphaIn);
        animatorSet.start();
    }

    /**
     * Reset appearance.
     * Set scale and alpha.
     */
    public void resetAppearance() {
        // Undoes any earlier fade or scale, so each new tap starts from a fully visible ring at
        // normal size.
        setScaleX(1.0f);
        setScaleY(1.0f);
        setAlpha(1.0f);
    }

    @Override
    public void onAnimationStart(Animator animation) {

    }

    /**
     * Only fires for animators that register this view as their listener.
     */
    @Override
    public void onAnimationEnd(Animator animation) {
        setVisibility(INVISIBLE);
        animating = false;
    }

    @Override
    public void onAnimationCancel(Animator animation) {

    }

    @Override
    public void onAnimationRepeat(Animator animation) {

    }
}
