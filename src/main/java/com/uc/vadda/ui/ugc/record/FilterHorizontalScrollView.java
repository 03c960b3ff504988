/*
 * Horizontal scroll view that ignores user touches and fling speed.
 */
package com.uc.vadda.ui.ugc.record;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.HorizontalScrollView;

public class FilterHorizontalScrollView extends HorizontalScrollView
{
    public FilterHorizontalScrollView(Context context)
    {
        super(context);
    }

    public FilterHorizontalScrollView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
    }

    public FilterHorizontalScrollView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev)
    {
        // Returning false leaves every touch unconsumed, so dragging does not scroll this view.
        return false;
    }


    @Override
    public void fling(int velocityX)
    {
        // The velocity is replaced by 0, so there is no momentum scroll.
        super.fling(0);
    }

}
