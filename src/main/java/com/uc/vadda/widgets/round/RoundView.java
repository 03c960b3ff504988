/*
 * A plain View whose constructor lets a RoundDrawableHelper read its attributes and install the
 * rounded state-list background. The radius stays at the attribute value, because nothing here
 * calls setCircle with the measured height.
 */
package com.uc.vadda.widgets.round;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class RoundView extends View {
    private RoundHelper roundHelper;
    public RoundView(Context context) {
        this(context, null);
    }

    public RoundView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RoundView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initRound(context, attrs, defStyleAttr);
    }

    public void initRound(Context context, AttributeSet attrs, int defStyleAttr) {
        roundHelper = new RoundDrawableHelper();
        roundHelper.init(context, attrs, defStyleAttr);
        roundHelper.attachTo(this);
    }
}
