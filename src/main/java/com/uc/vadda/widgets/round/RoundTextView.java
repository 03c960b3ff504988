/*
 * A TextView whose constructor lets a RoundDrawableHelper read its attributes and install the
 * rounded state-list background. Nothing here calls setCircle, so the radius stays at the value
 * read from the attributes.
 */
package com.uc.vadda.widgets.round;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

public class RoundTextView extends TextView {
    private RoundHelper roundHelper;
    public RoundTextView(Context context) {
        this(context, null);
    }

    public RoundTextView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RoundTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initRound(context, attrs, defStyleAttr);
    }

    /**
     * Public and called from the constructor, so it runs before any subclass fields are set.
     */
    public void initRound(Context context, AttributeSet attrs, int defStyleAttr) {
        roundHelper = new RoundDrawableHelper();
        roundHelper.init(context, attrs, defStyleAttr);
        roundHelper.attachTo(this);
    }
}
