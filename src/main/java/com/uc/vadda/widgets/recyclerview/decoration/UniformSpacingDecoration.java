/*
 * Gives every RecyclerView item the same gap, taken from spacing, on all four sides; the margin
 * passed in is only stored.
 */
package com.uc.vadda.widgets.recyclerview.decoration;

import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

public class UniformSpacingDecoration extends RecyclerView.ItemDecoration {
    private int margin;
    private int spacing;

    public UniformSpacingDecoration(int margin, int spacing) {
        this.margin = margin;
        this.spacing = spacing;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        // Offsets of neighbours add up, so with spacing 8 px two adjacent items sit 16 px apart
        // while the list edges get 8 px.
        outRect.top = spacing;
        outRect.left = spacing;
        outRect.right = spacing;
        outRect.bottom = spacing;
    }
}
