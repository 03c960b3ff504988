/*
 * Horizontal scroll view that reports each scroll offset change, and each touch release or cancel,
 * to a single listener. It also drops fling velocity, so the content stops where the finger is
 * lifted and the listener sees the final offset.
 */
package com.uc.vadda.ui.ugc.record;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.HorizontalScrollView;

public class MusicHorizontalScrollView extends HorizontalScrollView
{
    public interface ScrollViewListener
    {
        void onScrollChanged(HorizontalScrollView scrollView, int l, int t, int oldl, int oldt);

        void onTouchReleased();
    }

    /**
     * Only one listener is held; while it is null, scroll and release callbacks are skipped.
     */
    private ScrollViewListener scrollViewListener = null;

    public MusicHorizontalScrollView(Context context)
    {
        super(context);
    }

    public MusicHorizontalScrollView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
    }

    public MusicHorizontalScrollView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public void setScrollViewListener(ScrollViewListener scrollViewListener)
    {
        this.scrollViewListener = scrollViewListener;
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt)
    {
        // super runs first, then the listener receives the new and old offsets.
        super.onScrollChanged(l, t, oldl, oldt);
        if (scrollViewListener != null)
        {
            scrollViewListener.onScrollChanged(this, l, t, oldl, oldt);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev)
    {
        // The release callback fires before super handles the up or cancel event.
        if(ev.getAction()==MotionEvent.ACTION_UP || ev.getAction()==MotionEvent.ACTION_CANCEL){
            if(scrollViewListener!=null)
                scrollViewListener.onTouchReleased();
        }
        return super.onTouchEvent(ev);
    }

    @Override
    public void fling(int velocityX)
    {
        // Passing 0 instead of velocityX removes momentum after a drag.
        super.fling(0);
    }

}
