/*
 * A LinearLayout whose background comes from a RoundDrawableHelper set up in the constructor.
 * After every measure pass, the corner radius is recomputed from the measured height when the
 * circle flag is on.
 */
package com.uc.vadda.widgets.round;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class RoundLinearLayout extends LinearLayout {
    /**
     * Protected so subclasses that override initRound can supply their own helper.
     */
    protected RoundHelper roundHelper;

    public RoundLinearLayout(Context context) {
        this(context, null);
    }

    public RoundLinearLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RoundLinearLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initRound(context, attrs, defStyleAttr);
    }

    protected void initRound(Context context, AttributeSet attrs, int defStyleAttr) {
        roundHelper = new RoundDrawableHelper();
        roundHelper.init(context, attrs, defStyleAttr);
        roundHelper.attachTo(this);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Reapplies the stored flag with the new height. With circle on, a 40 px tall layout gets
        // a 20 px radius; with it off, nothing changes.
        if(roundHelper!=null) {
            roundHelper.setCircle(roundHelper.isCircle(), getMeasuredHeight());
        }
    }
}
