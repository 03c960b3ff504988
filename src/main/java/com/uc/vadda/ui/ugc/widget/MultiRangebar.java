/*
 * Draws a fixed-height bar with one copy of a background drawable for each stored range and
 * reports which range was tapped. Ranges are kept in a map from an integer key to a start/end pair
 * in pixels. Width comes from setBarWidth or from the first width spec, height is 54 dp, and both
 * are fitted to the parent's measure spec by measureDimension. A finger lift is mapped to the key
 * of the range under it, or -1, and passed to the listener.
 */
package com.uc.vadda.ui.ugc.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.uc.vadda.R;
import com.uc.vadda.mediaplayer.network.DisplayUtil;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

/**
 * 多段可点击的区间条
 */
public class MultiRangebar extends View {
    private Context context;
    private int fixedWidth;
    private int barHeight;
    private Map<Integer, Range> ranges;
    private Drawable background;

    private RangeClickListener clickListener;

    public MultiRangebar(Context context) {
        super(context);
        init(context, null, 0);
    }

    public MultiRangebar(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs, 0);
    }

    public MultiRangebar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs, defStyle);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The first width spec is stored only while fixedWidth is 0; later measures reuse the
        // stored width.
        if (0 == fixedWidth)
            fixedWidth = MeasureSpec.getSize(widthMeasureSpec);
        setMeasuredDimension(measureDimension(fixedWidth, widthMeasureSpec),
                measureDimension(barHeight, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        Collection<Range> values = ranges.values();
        for (Range r : values) {
            // One drawable is reused, its bounds moved to each range, and it always spans the full
            // bar height.
            background.setBounds(r.start, 0, r.end, barHeight);
            background.draw(canvas);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_UP :
                int index = findRangeAt(event.getX());
                if(null != clickListener){
                    clickListener.onRangeClick(index);
                }
                break;
        }

        // Returning true for every event keeps the whole gesture here, so ACTION_UP is delivered.
        return true;
    }

    private int findRangeAt(float x){
        for (Map.Entry<Integer, Range>  entry : ranges.entrySet()) {
            Range r = entry.getValue();
            // Bounds are exclusive, so a tap exactly on a range edge matches nothing; with
            // overlapping ranges the HashMap's iteration order decides which key is returned.
            if(x > r.start && x < r.end)
                return entry.getKey();
        }

        return -1;
    }

    public void setOnRangeClickListener(RangeClickListener li){
        this.clickListener = li;
    }

    /**
     * EXACTLY uses the spec size, AT_MOST caps the default (default 108 px, limit 80 px gives 80),
     * and UNSPECIFIED keeps the default.
     */
    protected int measureDimension(int defaultSize, int measureSpec) {
        int result = defaultSize;

        int specMode = MeasureSpec.getMode(measureSpec);
        int specSize = MeasureSpec.getSize(measureSpec);
        if (specMode == MeasureSpec.EXACTLY) {
            result = specSize;
        } else if (specMode == MeasureSpec.AT_MOST) {
            result = Math.min(defaultSize, specSize);
        }

        return result;
    }

    private void init(Context context, AttributeSet attrSet, int defStyle) {
        this.context = context;
        ranges = new HashMap<>();
        barHeight = DisplayUtil.dipToPx(context, 54);
        background = getResources().getDrawable(R.drawable.multi_range_bg);
    }

    public void setBarWidth(int width){
        this.fixedWidth = width;
    }

    public interface RangeClickListener {
        void onRangeClick(int markIndex);
    }

    public class Range {
        int start;
        int end;
    }
}
