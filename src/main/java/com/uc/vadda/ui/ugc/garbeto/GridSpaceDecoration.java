/*
 * Spaces the cells of a grid RecyclerView so every column ends up the same width: each item's left
 * and right insets are split from spacing by its column index, the first row gets spacing on top,
 * and every item gets spacing below. includeEdge chooses whether the outer borders also get
 * spacing.
 */
package com.uc.vadda.ui.ugc.garbeto;

import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

public class GridSpaceDecoration extends RecyclerView.ItemDecoration {
    private int columnCount;
    private int spacing;
    private boolean includeEdge;

    public GridSpaceDecoration(int columnCount, int spacing, boolean includeEdge) {
        this.columnCount = columnCount;
        this.spacing = spacing;
        this.includeEdge = includeEdge;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        int position = parent.getChildAdapterPosition(view);
        int column = position % columnCount;
        if (includeEdge) {
            // With 3 columns and spacing 30, columns 0, 1 and 2 get left/right 30/10, 20/20 and
            // 10/30, so each cell gives up 40 and each gap between cells adds up to 30.
            outRect.left = spacing - column * spacing / columnCount;
            outRect.right = (column + 1) * spacing / columnCount;

            if (position < columnCount) {
                outRect.top = spacing;
            }
            outRect.bottom = spacing;
        } else {
            // With the same 3 columns and spacing 30, left/right are 0/20, 10/10 and 20/0, so each
            // cell gives up 20, inner gaps are 30 and the outer borders are 0.
            outRect.left = column * spacing / columnCount;
            outRect.right = spacing - (column + 1) * spacing / columnCount;
            if (position < columnCount){
                outRect.top = spacing;
            }
            outRect.bottom = spacing;
        }
    }
}
