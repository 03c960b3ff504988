package com.uc.vadda.widgets.recyclerview;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * Height comes from a single view measured with the incoming specs; width is the size part of
 * widthSpec. When there is no such view, the default measurement is used.
 */
public class MeasuringLinearLayoutManager extends LinearLayoutManager {

    public MeasuringLinearLayoutManager(Context context) {
        super(context);
    }

    @Override
    public void onMeasure(RecyclerView.Recycler recycler, RecyclerView.State state, int widthSpec, int heightSpec) {
        View view = state.getItemCount() > 0 ? recycler.getViewForPosition(0) : null;
        if (view != null) {
            int viewHeight;
            view.measure(widthSpec, heightSpec);
            viewHeight = view.getMeasuredHeight();
            setMeasuredDimension(View.MeasureSpec.getSize(widthSpec), viewHeight);
        } else {
            super.onMeasure(recycler, state, widthSpec, heightSpec);
        }
    }
}
