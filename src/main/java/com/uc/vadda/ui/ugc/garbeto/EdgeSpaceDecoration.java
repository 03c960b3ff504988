/*
 * Gives a horizontal RecyclerView row an outer margin: the first item gets edgeSpace on its left,
 * the item at position columnCount - 1 gets it on its right when columnCount exceeds 10, and every
 * other item gets no horizontal offset.
 */
package com.uc.vadda.ui.ugc.garbeto;

import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

public class EdgeSpaceDecoration extends RecyclerView.ItemDecoration {
    private int edgeSpace;
    private int columnCount;

    public EdgeSpaceDecoration(int space, int columnCount) {
        this.edgeSpace = space;
        this.columnCount = columnCount;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        int pos = parent.getChildAdapterPosition(view);
        if(pos == 0){
            outRect.left = edgeSpace;
            outRect.right = 0;
        }else if(columnCount > 10 && pos == columnCount - 1){
            outRect.left = 0;
            outRect.right = edgeSpace;
        }else{
            outRect.left = 0;
            outRect.right = 0;
        }
    }
}
