/*
 * The contract for the detail page's animations: a transition from one view to another, the
 * like-guide animation, resetting, and binding to a RecyclerView.
 */
package com.uc.vadda.ui.ugc.videodetail;

import android.animation.Animator;
import android.support.v7.widget.RecyclerView;
import android.view.View;

public interface VideoDetailAnimator {
    public void animateTransition(View source, View target, Animator.AnimatorListener listener);

    public void showLikeGuide(Animator.AnimatorListener listener);

    public void reset();

    public void bindRecyclerView(RecyclerView rcv);
}
