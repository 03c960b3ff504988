/*
 * Shows a CountdownView over a host ViewGroup. show wraps the view in a full-size FrameLayout,
 * adds it to params.container, sets the starting number and starts the count. When the view
 * finishes or is cancelled, the wrapper is removed from the host before params.callback is told.
 * The wrapper is kept in the container field, which show, dismiss and isShowing share, so dismiss
 * and isShowing only act on the most recent show.
 */
package com.uc.vadda.ui.ugc.record.countdown;

import android.view.Gravity;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.uc.vadda.common.AppConfig;

public class CountdownHelper {

    private FrameLayout container;

    public void show(final CountdownParams params) {

        // createContainer runs first and assigns the container field, which the next line reads;
        // the caller's layoutParams are used if set, otherwise a centered match-parent one.
        params.container.addView(createContainer(params), params.layoutParams != null ? params.layoutParams : createLayoutParams());
        // Child 0 is the CountdownView that createContainer added.
        CountdownView countdownView = (CountdownView) container.getChildAt(0);
        countdownView.setMaxCountNumber(params.maxCount);
        countdownView.start();
    }

    public void dismiss() {
        if (container != null && container.getChildAt(0) != null) {
            CountdownView countdownView = (CountdownView) container.getChildAt(0);
            countdownView.cancel();
            // The field is cleared only after cancel, because cancel synchronously reaches the
            // cancel callback, which removes the view held in this field from the host.
            container = null;
        } else {
            // Dismissing with nothing shown throws in debug builds and is ignored otherwise.
            if (AppConfig.debugEnabled) {
                throw new RuntimeException("count down view not exist");
            }
        }
    }

    public boolean isShowing() {
        // After the count finishes the wrapper is still referenced, but isCounting is false, so
        // this returns false.
        return container != null && container.getChildAt(0) instanceof CountdownView && ((CountdownView) container.getChildAt(0)).isCounting();
    }

    @SuppressWarnings({"ConstantConditions", "deprecation"})
    private FrameLayout createContainer(final CountdownParams params) {

        // swallows all touches while the countdown is shown
        container = new FrameLayout(params.activity) {
            @Override
            public boolean onTouchEvent(MotionEvent event) {
                return true;
            }
        };
        // Blocking descendant focus keeps the countdown view from taking focus from the screen
        // underneath.
        container.setDescendantFocusability(FrameLayout.FOCUS_BLOCK_DESCENDANTS);

        final CountdownView countdownView = new CountdownView(params.activity);
        // CountdownParams defaults scaleEndSize to -1, so only a positive value overrides the
        // view's own peak scale.
        if(params.scaleEndSize > 0){
            countdownView.setScaleEndSize(params.scaleEndSize);
        }
        // Both paths detach the wrapper before notifying params.callback; that callback must be
        // non-null.
        countdownView.setCountdownCallback(new CountdownView.CountdownCallback() {
            @Override
            public void onCountdownCancel() {
                params.container.removeView(container);
                params.callback.onCountdownCancel();
            }

            @Override
            public void onCountdownFinish() {
                params.container.removeView(container);
                params.callback.onCountdownFinish();
            }
        });

        container.addView(countdownView, createLayoutParams());

        return container;
    }

    @SuppressWarnings("ConstantConditions")
    private ViewGroup.LayoutParams createLayoutParams() {
        // A match-parent, centered layout lets the countdown text sit in the middle of the host.
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        layoutParams.gravity = Gravity.CENTER;
        return layoutParams;
    }

}
