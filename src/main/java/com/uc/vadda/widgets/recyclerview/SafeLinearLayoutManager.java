/*
 * Linear layout manager that catches and drops an IndexOutOfBoundsException from its layout pass.
 * It can also turn off scrolling in both directions through a flag.
 */
package com.uc.vadda.widgets.recyclerview;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;

public class SafeLinearLayoutManager extends LinearLayoutManager {
    /**
     * When false, both canScroll methods report false whatever the orientation. When true, they
     * defer to the orientation as usual.
     */
    private boolean scrollEnabled = true;

    public SafeLinearLayoutManager(Context context) {
        super(context);
    }

    public SafeLinearLayoutManager(Context context, int orientation, boolean reverseLayout) {
        super(context, orientation, reverseLayout);
    }

    @Override
    public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
        // If that exception is thrown, the rest of the layout pass is skipped.
        try {
            super.onLayoutChildren(recycler, state);
        } catch (IndexOutOfBoundsException e) {
        }
    }

    public void setScrollEnabled(boolean flag) {
        this.scrollEnabled = flag;
    }

    @Override
    public boolean canScrollHorizontally() {
        return scrollEnabled && super.canScrollHorizontally();
    }

    @Override
    public boolean canScrollVertically() {
        return scrollEnabled && super.canScrollVertically();
    }
}
