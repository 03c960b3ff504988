package com.uc.vadda.widgets.recyclerview.decoration;

import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * Every item gets a top gap of spacing. When parent.getChildAdapterPosition(view) returns 0, firstItemOffset is added,
 * e.g. 8 + 16 = 24 px.
 */
public class TopSpacingDecoration extends RecyclerView.ItemDecoration {
    private int firstItemOffset;
    private int spacing;

    public TopSpacingDecoration(int firstItemOffset, int spacing) {
        this.firstItemOffset = firstItemOffset;
        this.spacing = spacing;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        // the first item also gets the extra top offset
        if (parent.getChildAdapterPosition(view) == 0) {
            outRect.top = spacing + firstItemOffset;
        } else {
            outRect.top = spacing;
        }
        // Sides and bottom are forced to 0, so only the top edge separates items.
        outRect.left = 0;
        outRect.right = 0;
        outRect.bottom = 0;
    }
}
