/*
 * A floating hint bubble: a GuideBackgroud draws the shape and a centred bold label sits on top,
 * both stacked in a FrameLayout and moved together by translation rather than by layout. Callers
 * set the arrow with setArrow, which also fits the label inside the body. They then place the
 * bubble with positionViews so the arrow points at a given spot, and call show. show fades the
 * bubble in and starts an endless bounce toward the arrow, and hide or hideNow stop the bounce and
 * remove the bubble. An optional icon can get an overlay drawable that pulses in step with the
 * bounce. The shown and disabled flags gate repeated calls; the pulse is cancelled while the view
 * is detached and restarted when it is reattached.
 */
package com.uc.vadda.manager.guide;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.uc.vadda.R;
import com.uc.vadda.language.widget.TextView;
import com.uc.vadda.manager.guide.GuideBackgroud.ArrowAlign;
import com.uc.vadda.manager.guide.GuideBackgroud.ArrowSide;
import com.uc.vadda.util.DensityUtil;
import com.uc.vadda.ui.animation.AdvanceAnimator;
import com.uc.vadda.ui.animation.Easing;
import com.uc.vadda.ui.animation.AnimatorEndListener;

public class UgcGuide extends FrameLayout
{
    GuideBackgroud background;
    private TextView label;

    /**
     * The outer size of the bubble in px, arrow included. The background is added at exactly this
     * size, and the label's size is derived from it.
     */
    private int width, height;
    /**
     * The space between the arrow tip and the point passed to positionViews.
     */
    private int arrowGap;
    private int bounceDistance;

    /**
     * The translationY last set by positionViews. show uses it as the resting position the bounce
     * moves away from.
     */
    private int lastY;
    private ImageView iconView;
    private ImageView overlayView;

    ObjectAnimator pulseAnimator;
    AdvanceAnimator bounceAnimator;

    private boolean shown;
    /**
     * Once true, show does nothing. Only hide and hideNow set it, and nothing in this class sets
     * it back to false.
     */
    private boolean disabled = false;

    /**
     * Only the two children fade; the container's own alpha is left unchanged. The fade animators
     * in show and hide both go through this method.
     */
    @Override
    public void setAlpha(float alpha)
    {
        background.setAlpha(alpha);
        label.setAlpha(alpha);
    }

    public UgcGuide(Context context)
    {
        super(context);
        // The default bubble is 120x56 dp.
        setup(DensityUtil.dpToPx(getContext(), 120), DensityUtil.dpToPx(getContext(), 56));
    }

    public UgcGuide(Context context, int W, int H)
    {
        super(context);
        setup(W, H);
    }

    private void setup(int w, int h)
    {
        arrowGap = DensityUtil.dpToPx(getContext(), 2);
        bounceDistance = DensityUtil.dpToPx(getContext(), 4);

        width = w;
        height = h;
        background = new GuideBackgroud(getContext());
        addView(background, new ViewGroup.LayoutParams(width, height));

        label = new TextView(getContext());
        label.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
        label.setTextColor(getResources().getColor(R.color.white));
        label.setGravity(Gravity.CENTER);
        label.getPaint().setFakeBoldText(true);

        // The label is added without params, so FrameLayout gives it defaults until setArrow
        // narrows them. setArrow casts the label's params to FrameLayout params, which relies on
        // this addView.
        addView(label);
    }

    public void setBackgroudColor(int resId)
    {
        // The value is forwarded to setSolidColor, which uses it directly as a colour int.
        background.setSolidColor(resId);
    }

    @Override
    public void setBackgroundResource(int backgroundResource) {
        // Sets the drawable on the background child instead of on this container.
        background.setBackgroundResource(backgroundResource);
    }

    public GuideBackgroud getGuideBackground()
    {
        return background;
    }

    public void setText(int resId)
    {
        label.setTextById(resId);
    }

    @Override
    public void setOnClickListener(OnClickListener onClickListener)
    {
        // The listener is set only on the background child, not on this container.
        background.setOnClickListener(onClickListener);
    }

    /**
     * Creates a fresh overlay from resId. During the bounce, its drawable is layered over the
     * icon's current drawable and faded.
     */
    public void setIcon(ImageView imageView, int resId)
    {
        iconView = imageView;

        overlayView = new ImageView(getContext());
        overlayView.setImageResource(resId);
    }

    public void setOverlay(ImageView imageView)
    {
        overlayView = imageView;
    }

    public void setArrow(ArrowSide arrowSide, ArrowAlign align, int shift)
    {
        background.setArrow(arrowSide, align, shift);

        // Example: a TOP arrow 6 high on a 300x140 bubble gives the label topMargin 6 and a size
        // of 300x134, so the text centres within the body and not over the arrow.
        LayoutParams params = (LayoutParams)label.getLayoutParams();
        if (arrowSide == ArrowSide.LEFT) {
            params.leftMargin = background.getArrowWidth();
            params.width = width - background.getArrowWidth();
            params.height = height;
        } else if (arrowSide == ArrowSide.RIGHT) {
            params.rightMargin = background.getArrowWidth();
            params.width = width - background.getArrowWidth();
            params.height = height;
        } else if (arrowSide == ArrowSide.TOP) {
            params.topMargin = background.getArrowHeight();
            params.width = width;
            params.height = height - background.getArrowHeight();
        } else if (arrowSide == ArrowSide.BOTTOM) {
            params.bottomMargin = background.getArrowHeight();
            params.width = width;
            params.height = height - background.getArrowHeight();
        }

        label.setLayoutParams(params);
    }

    public void setArrowSize(int arrowWidth, int arrowHeight)
    {
        background.setArrowSize(arrowWidth, arrowHeight);
    }

    /**
     * Example for TOP, START, x=200, arrowWidth 12 and shift 10: the left edge goes to 200-6-10 =
     * 184. GuideBackgroud puts the tip 10+6 = 16 px in, which lands it at 200. END measures the
     * same way from the right edge, and CENTER puts the middle of the bubble at x.
     */
    public void positionViews(int x, int y)
    {
        ArrowSide arrowSide = background.getArrowPos();
        ArrowAlign align = background.getArrowAlign();
        int shift = background.getShift();
        int arrowWidth = background.getArrowWidth();

        if (arrowSide == ArrowSide.TOP) {
            if (align == ArrowAlign.START)
                x = x - arrowWidth/2 - shift;
            else if (align == ArrowAlign.END)
                x = x + arrowWidth/2 + shift - width;
            else if (align == ArrowAlign.CENTER)
                x = x - width/2;
            // For TOP the top edge, where the tip is, ends arrowGap above y; for BOTTOM the bottom
            // edge ends arrowGap below y.
            y = y - arrowGap;
        } else if (arrowSide == ArrowSide.BOTTOM) {
            if (align == ArrowAlign.START)
                x = x - arrowWidth/2 - shift;
            else if (align == ArrowAlign.END)
                x = x + arrowWidth/2 + shift - width;
            else if (align == ArrowAlign.CENTER)
                x = x - width/2;
            y = y + arrowGap - height;
        } else if (arrowSide == ArrowSide.LEFT) {
            // For side arrows the same alignment offsets are applied along y, and x is moved by
            // arrowGap.
            if (align == ArrowAlign.START)
                y = y - arrowWidth/2 - shift;
            else if (align == ArrowAlign.END)
                y = y + arrowWidth/2 + shift - height;
            else if (align == ArrowAlign.CENTER)
                y = y - height/2;
            x = x - arrowGap;
        } else if (arrowSide == ArrowSide.RIGHT) {
            if (align == ArrowAlign.START)
                y = y - arrowWidth/2 - shift;
            else if (align == ArrowAlign.END)
                y = y + arrowWidth/2 + shift - height;
            else if (align == ArrowAlign.CENTER)
                y = y - height/2;
            x = x + arrowGap - width;
        }
        // Translation is used instead of layout, so repositioning needs no layout pass.
        background.setTranslationX(x);
        background.setTranslationY(y);

        label.setTranslationX(x);
        label.setTranslationY(y);

        lastY = y;
    }

    public boolean isGuideShown()
    {
        return shown;
    }

    public void show()
    {
        // Repeat calls while shown, or any call after disabling, do nothing. shown is set before
        // the animation starts, so hide can interrupt it.
        if (shown || disabled) return;
        shown = true;

        final ArrowSide arrowPos = background.getArrowPos();

        ValueAnimator animator = ValueAnimator.ofFloat(0f, 1f);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                setAlpha((float)valueAnimator.getAnimatedValue());
            }
        });
        animator.addListener(new AnimatorEndListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                // The view is made visible only at the start of the fade, because hide and hideNow
                // leave it GONE.
                setVisibility(View.VISIBLE);
            }
        });
        animator.setDuration(300);
        animator.start();

        // Start bounce animation
        final float startY = lastY;
        // startY is taken from lastY, so positionViews must run before show; otherwise the bounce
        // starts from translation 0.
        bounceAnimator = new AdvanceAnimator(
                new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator animator) {
                        float phaseY = bounceAnimator.getPhaseY();
                        // A TOP bubble moves up and a BOTTOM bubble moves down, each toward its
                        // arrow tip, by up to bounceDistance. LEFT and RIGHT bubbles stay still,
                        // and only the overlay pulses.
                        if (arrowPos == ArrowSide.TOP) {
                            background.setTranslationY(startY - bounceDistance * phaseY);
                            label.setTranslationY(startY - bounceDistance * phaseY);
                        } else if (arrowPos == ArrowSide.BOTTOM) {
                            background.setTranslationY(startY + bounceDistance * phaseY);
                            label.setTranslationY(startY + bounceDistance * phaseY);
                        }
                        // The overlay's alpha follows the same phase: 0 at rest and 255 at full
                        // bounce.
                        if (overlayView != null)
                            overlayView.getDrawable().setAlpha((int)(phaseY * 255f));
                    }
                },
                new AnimatorEndListener() {
                    @Override
                    public void onAnimationStart(Animator animation) {
                        // At the start, the icon's current drawable is wrapped with the overlay in
                        // a LayerDrawable, with the original as layer 0 and the overlay as layer
                        // 1.
                        if (iconView != null) {
                            Drawable[] layers = new Drawable[2];
                            layers[0] = iconView.getDrawable();
                            layers[1] = overlayView.getDrawable();
                            android.graphics.drawable.LayerDrawable layerDrawable =
                                    new android.graphics.drawable.LayerDrawable(layers);
                            iconView.setImageDrawable(layerDrawable);
                        }
                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        // On end, layer 0 is put back so the icon shows its original drawable
                        // again. A drawable that is not a LayerDrawable is left alone, and the
                        // cancel path below does the same.
                        if (iconView != null) {
                            Drawable drawable = iconView.getDrawable();
                            if (drawable instanceof android.graphics.drawable.LayerDrawable) {
                                drawable = ((android.graphics.drawable.LayerDrawable)drawable).getDrawable(0);
                                if (drawable != null)
                                    iconView.setImageDrawable(drawable);
                            }
                        }
                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {
                        if (iconView != null) {
                            Drawable drawable = iconView.getDrawable();
                            if (drawable instanceof android.graphics.drawable.LayerDrawable) {
                                drawable = ((android.graphics.drawable.LayerDrawable)drawable).getDrawable(0);
                                if (drawable != null)
                                    iconView.setImageDrawable(drawable);
                            }
                        }
                    }
                }
        );

        // Start pulse animation
        if (pulseAnimator != null && pulseAnimator.isRunning())
            pulseAnimator.cancel();
        // An earlier pulse that is still running is cancelled first, so two animators never drive
        // the same views. Each leg lasts 1000 ms with ease-in-out. REVERSE with INFINITE repeats
        // makes the phase run 0→1→0 until hide, hideNow or detach cancels it.
        pulseAnimator = bounceAnimator.getAnimateY(1000, Easing.InterpolatorType.EaseInOutQuad);
        pulseAnimator.setRepeatMode(ValueAnimator.REVERSE);
        pulseAnimator.setRepeatCount(ValueAnimator.INFINITE);
        pulseAnimator.start();
    }

    public void hide(boolean disabled)
    {
        // disabled is latched before the shown check, so it is set even when the guide is not
        // shown.
        if (disabled) this.disabled = disabled;
        if (!shown) return;
        shown = false;

        // Stop pulse animation
        if (pulseAnimator != null) {
            pulseAnimator.cancel();
        }

        ValueAnimator animator = ValueAnimator.ofFloat(1f, 0f);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                // The !shown checks let a show call made during this 300 ms fade-out take over:
                // the fade stops changing alpha and the view is not set GONE.
                if (!shown) setAlpha((float)valueAnimator.getAnimatedValue());
            }
        });
        animator.addListener(new AnimatorEndListener() {
            @Override
            public void onAnimationEnd(Animator animation) {
                if (!shown) setVisibility(View.GONE);
            }
        });
        animator.setDuration(300);
        animator.start();
    }

    public void hideNow(boolean disabled)
    {
        if (disabled) this.disabled = disabled;
        if (!shown) return;
        shown = false;

        // Stop pulse animation
        if (pulseAnimator != null) {
            pulseAnimator.cancel();
        }

        // Hides at once, with no fade.
        setVisibility(View.GONE);
    }

    @Override
    protected void onAttachedToWindow()
    {
        super.onAttachedToWindow();
        // Restarts the pulse that was cancelled on detach, but only if the guide is still meant to
        // be shown.
        if (shown && pulseAnimator != null && !pulseAnimator.isStarted()) pulseAnimator.start();
    }

    @Override
    protected void onDetachedFromWindow()
    {
        // Cancels the endless pulse so it does not keep running while the view is out of the
        // window.
        if (pulseAnimator != null) pulseAnimator.cancel();
        super.onDetachedFromWindow();
    }
}
