/*
 * Spaces the first three list positions as inset cards and separates later rows with thin
 * dividers. getItemOffsets reserves the room: spacing-based margins for positions 0 to 2, and
 * dividerHeight below each later row. onDraw fills that room below rows at position 3 and after
 * with a divider that starts indented from the left.
 */
package com.uc.vadda.ui.ugc.rank;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.uc.vadda.R;

public class RankItemDecoration extends RecyclerView.ItemDecoration {

    private Paint paint;
    private int dividerHeight = 1;
    private int spacing;

    public RankItemDecoration(Context context, int height, int spacing) {
        this.dividerHeight = height;
        this.spacing = spacing;
        paint = new Paint();
        paint.setAntiAlias(true);
        paint.setColor(context.getResources().getColor(R.color.divider_color));
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        // Positions come from the adapter, so footer views are placed by their adapter position
        // too.
        int pos = parent.getChildAdapterPosition(view);
        if (pos == 0) {
            // With spacing of 8 px, row 0 gets 16 above, 8 below and 16 on each side, while rows 1
            // and 2 get 8 above and below. That leaves 16 px between the cards.
            outRect.top = spacing * 2;
            outRect.bottom = spacing;
            outRect.left = spacing * 2;
            outRect.right = spacing * 2;
        } else if (pos < 3) {
            outRect.top = spacing;
            outRect.bottom = spacing;
            outRect.left = spacing * 2;
            outRect.right = spacing * 2;
        } else {
            // Rows from position 3 onward keep full width and only reserve room below for the
            // divider.
            outRect.bottom = dividerHeight;
        }
    }

    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
        int childCount = parent.getChildCount();
        int left = parent.getPaddingLeft();
        int right = parent.getWidth() - parent.getPaddingRight();

        // The last child in the layout is skipped, so no divider is drawn under it.
        for (int i = 0; i < childCount - 1; i++) {
            View childView = parent.getChildAt(i);

            final int pos = parent.getChildAdapterPosition(childView);

            if (pos >= 3) {
                float y = childView.getBottom();
                float bottom = childView.getBottom() + dividerHeight;

                // The divider starts spacing * 3 in from the left padding edge and runs to the
                // right padding edge, filling the dividerHeight gap that getItemOffsets reserved.
                c.drawRect(left + spacing * 3, y, right, bottom, paint);
            }
        }
    }
}
