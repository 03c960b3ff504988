/*
 * Combines AnimatorFactory animators into panel effects: a vertical slide in or out, a crossfade
 * between two views, and a width collapse with fades. Each public method builds its animators and
 * starts them immediately. An optional listener on the combined set receives start and end
 * callbacks.
 */
package com.uc.vadda.ui.ugc.topic.animation;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.content.res.Resources;
import android.view.View;
import android.widget.RelativeLayout;

import com.uc.vadda.R;

public class PanelAnimator {
    private AnimatorFactory factory = new AnimatorFactory();

    public void show(View view) {
        slide(view, true);
    }

    public void hide(View view) {
        slide(view, false);
    }

    // Scales both views up, then fades and rotates the previous view out while the next view fades and rotates in
    public void crossFade(View previous, View next, Animator.AnimatorListener listener) {
        // Both views are made visible first because the fades only change alpha. The outgoing view
        // is set GONE by its own fade-out once its alpha reaches zero.
        next.setVisibility(View.VISIBLE);
        previous.setVisibility(View.VISIBLE);
        Animator scalePair = createScalePair(previous, next);
        Animator collapse = createCollapse(previous);
        Animator expand = createExpand(next);

        AnimatorSet set = new AnimatorSet();
        // The 100 ms scale-up of both views runs first. Collapse and expand then start together,
        // each lasting 200 ms, so the whole set takes about 300 ms.
        set.play(collapse).with(expand).after(scalePair);
        if (listener != null) {
            set.addListener(listener);
        }
        set.start();
    }

    /**
     * All three animations run together for 300 ms. fromWidth and toWidth are pixel widths written
     * into requestLayoutTarget's layout params.
     */
    public void collapseWidthAndFade(RelativeLayout requestLayoutTarget, View endRotateTarget, int fromWidth, int toWidth, View fadeOutTarget, Animator.AnimatorListener listener) {
        AnimatorSet set = new AnimatorSet();
        Animator fadeOutText = factory.fadeOutAndHide(fadeOutTarget, 300);
        Animator fadeOutEnd = factory.fadeOutAndHide(endRotateTarget, 300);
        Animator collapseWidth = factory.animateWidth(requestLayoutTarget, fromWidth, toWidth, 300);

        set.playTogether(collapseWidth, fadeOutEnd, fadeOutText);
        if (listener != null) {
            set.addListener(listener);
        }
        set.start();
    }

    private void slide(View view, boolean isSlideIn) {
        Resources resources = view.getResources();
        int viewHeight = view.getHeight();
        // The hidden position is the view's height plus a 16dp margin below its resting spot. For
        // example, a 120 px view with a 48 px margin slides between 0 and 168.
        int margin = (int) resources.getDimension(R.dimen.general_size_16dp);
        int yOffset = viewHeight + margin;
        if (isTranslatedTo(view, yOffset)) {
            // view is between its two positions, so skip
            return;
        }
        // Slide-in runs from the offset to 0 and slide-out from 0 to the offset. Calling show on a
        // view already at 0 jumps it to the offset and replays the slide.
        int from = isSlideIn ? yOffset : 0;
        int to = !isSlideIn ? yOffset : 0;
        factory.translateY(view, from, to).start();
    }

    /**
     * True only when translationY equals neither 0 nor yOffset. Because the height is read on
     * every call, a view whose height has changed since its last slide also counts as in between.
     */
    private boolean isTranslatedTo(View view, int yOffset) {
        return view.getTranslationY() != 0 && view.getTranslationY() != yOffset;
    }

    private Animator createScalePair(View previous, View next) {
        Animator first = factory.scaleUp(previous);
        Animator second = factory.scaleUp(next);
        AnimatorSet set = new AnimatorSet();
        set.playTogether(first, second);
        return set;
    }

    private Animator createCollapse(View view) {
        AnimatorSet set = new AnimatorSet();
        set.playTogether(
                factory.rotateIn(view),
                factory.createFadeOut(view),
                factory.scaleDown(view));
        return set;
    }

    private Animator createExpand(View view) {
        AnimatorSet set = new AnimatorSet();
        set.playTogether(
                factory.createFadeIn(view),
                factory.rotateOut(view),
                factory.scaleDown(view));
        return set;
    }
}
