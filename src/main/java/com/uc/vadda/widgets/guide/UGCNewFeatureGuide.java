/*
 * Floating hint bubble: a frame that stacks a drawn background with an arrow under a single bold
 * white text label. Text and an auto-dismiss duration are set from outside. dismiss fades the
 * whole frame out and then sets it to GONE. The showing flag starts true and lets dismiss take
 * effect only once; the named handler holds the pending dismiss runnable, which dismiss cancels.
 */
package com.uc.vadda.widgets.guide;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.uc.vadda.R;
import com.uc.vadda.common.NamedHandler;
import com.uc.vadda.util.DensityUtil;

public class UGCNewFeatureGuide extends FrameLayout {

    private long autoDismissDuration = 5000;
    private boolean showing = true;
    private int arrowMargin;
    private ValueAnimator alphaAnimator, autoDismissAnimator;
    private TextView textView;
    private NamedHandler handler;
    private Runnable dismissRunnable = new Runnable() {
        @Override
        public void run() {
            dismiss();
        }
    };

    private UGCNewFeatureGuideBgView bgView;

    public UGCNewFeatureGuide(Context context) {
        super(context);
        initViews();
    }

    public UGCNewFeatureGuide(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    public UGCNewFeatureGuide(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews();
    }

    private void initViews() {
        handler = new NamedHandler("UGCNewFeatureGuide");
        bgView = new UGCNewFeatureGuideBgView(getContext());
        addView(bgView);

        textView = new TextView(getContext());
        textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
        textView.setTextColor(getResources().getColor(R.color.white));
        textView.setGravity(Gravity.CENTER_VERTICAL);
        textView.getPaint().setFakeBoldText(true);
        textView.setPadding(DensityUtil.dpToPx(getContext(), 12), 0, DensityUtil.dpToPx(getContext(), 12), 0);
        // The label has a fixed 32dp height and wrap-content width; CENTER_VERTICAL gravity
        // centres the text within that height, and the 12dp side padding keeps it in from each
        // edge.
        LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, DensityUtil.dpToPx(getContext(), 32));
        addView(textView, params);
        arrowMargin = DensityUtil.dpToPx(getContext(), 4);
    }

    public void setText(String text) {
        textView.setText(text);
    }

    public void setAutoDismissDuration(long duration) {
        autoDismissDuration = duration;
    }

    public void dismiss() {
        if (showing) {
            showing = false;
            // Removes any queued dismiss runnable so it cannot fire after this one; a second
            // dismiss call skips everything because showing is already false.
            handler.removeCallbacks(dismissRunnable);
            // Animates the frame's own alpha from 1 to 0 over 300ms, so the background and label
            // fade together.
            alphaAnimator = ValueAnimator.ofFloat(1.f, 0);
            alphaAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    setAlpha((float) animation.getAnimatedValue());
                }
            });
            alphaAnimator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    if (autoDismissAnimator != null && autoDismissAnimator.isRunning()) {
                        autoDismissAnimator.cancel();
                    }
                    // GONE rather than INVISIBLE, so the faded guide also stops taking layout
                    // space.
                    setVisibility(View.GONE);
                }
            });
            alphaAnimator.setDuration(300);
            alphaAnimator.start();
        }
    }
}
