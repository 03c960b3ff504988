/*
 * Enlarges a view's touch area by the given pixel amounts on each side, through a TouchDelegate
 * set on its parent.
 */
package com.uc.vadda.util;

import android.graphics.Rect;
import android.view.TouchDelegate;
import android.view.View;

public class TouchAreaExpander
{
    /**
     * The view must already have a View parent, because the parent is cast before anything is
     * posted.
     */
    public static void expandTouchArea(final View view, final int top, final int bottom, final int left, final int right)
    {
        ((View) view.getParent()).post(new Runnable()
        {
            @Override
            public void run()
            {
                // Posted so the hit rect is read after layout, in parent coordinates. A parent
                // holds one delegate, so expanding a second child replaces the first.
                Rect bounds = new Rect();
                view.setEnabled(true);
                view.getHitRect(bounds);
                bounds.top = bounds.top - top;
                bounds.bottom = bounds.bottom + bottom;
                bounds.left = bounds.left - left;
                bounds.right = bounds.right + right;
                TouchDelegate touchDelegate = new TouchDelegate(bounds, view);
                if (View.class.isInstance(view.getParent()))
                    ((View) view.getParent()).setTouchDelegate(touchDelegate);
            }
        });
    }
}
