/*
 * Measures and places children in lines along a main axis, which is the width for a row and the
 * height for a column, with the other axis as the cross axis. onMeasure and onLayout walk the
 * visible children in the same order with the same break rule, so the lines they form agree. Each
 * line is as long as its children's main sizes added up and as thick as its thickest child, and
 * setting the direction or wrap requests a new layout.
 */
package com.uc.vadda.widgets.flexbox;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

/**
 * Lays its children out along a row (flexDirection 0) or a column (any other value); with
 * flexWrap 1 a child that does not fit starts the next row or column, otherwise all stay on one.
 */
public class FlexboxLayout extends ViewGroup {
    private int flexDirection;
    private int flexWrap;

    public FlexboxLayout(Context context) {
        super(context);
    }

    public FlexboxLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FlexboxLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setFlexDirection(int flexDirection) {
        this.flexDirection = flexDirection;
        requestLayout();
    }

    public void setFlexWrap(int flexWrap) {
        this.flexWrap = flexWrap;
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        boolean row = flexDirection == 0;
        // Room for lines along the main axis, inside the padding.
        int limit = MeasureSpec.getSize(row ? widthMeasureSpec : heightMeasureSpec)
                - (row ? getPaddingLeft() + getPaddingRight() : getPaddingTop() + getPaddingBottom());
        // An UNSPECIFIED spec has no size to break against, so lines never wrap then.
        boolean bounded = MeasureSpec.getMode(row ? widthMeasureSpec : heightMeasureSpec) != MeasureSpec.UNSPECIFIED;
        int main = 0, cross = 0, lineMain = 0, lineCross = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE) {
                continue;
            }
            measureChild(child, widthMeasureSpec, heightMeasureSpec);
            int childMain = row ? child.getMeasuredWidth() : child.getMeasuredHeight();
            int childCross = row ? child.getMeasuredHeight() : child.getMeasuredWidth();
            // A line breaks only when it already holds a child, so a child longer than limit still
            // gets a line of its own. Example: limit 300 and widths 120, 120, 120 give lines of
            // 240 and 120.
            if (flexWrap == 1 && bounded && lineMain > 0 && lineMain + childMain > limit) {
                main = Math.max(main, lineMain);
                cross += lineCross;
                lineMain = 0;
                lineCross = 0;
            }
            lineMain += childMain;
            lineCross = Math.max(lineCross, childCross);
        }
        // main is the longest line and cross the sum of line thicknesses; in the example, heights
        // 40, 50, 30 give a cross size of 50 + 30 = 80 before padding, and resolveSize then fits
        // both to the specs.
        main = Math.max(main, lineMain) + (row ? getPaddingLeft() + getPaddingRight() : getPaddingTop() + getPaddingBottom());
        cross += lineCross + (row ? getPaddingTop() + getPaddingBottom() : getPaddingLeft() + getPaddingRight());
        setMeasuredDimension(resolveSize(row ? main : cross, widthMeasureSpec), resolveSize(row ? cross : main, heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        boolean row = flexDirection == 0;
        // The far edge of the content area in local coordinates; since x or y starts at the
        // leading padding, x + w > limit matches the measure test lineMain + childMain > room.
        int limit = row ? r - l - getPaddingRight() : b - t - getPaddingBottom();
        int x = getPaddingLeft(), y = getPaddingTop(), lineCross = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE) {
                continue;
            }
            int w = child.getMeasuredWidth(), h = child.getMeasuredHeight();
            if (row) {
                if (flexWrap == 1 && x > getPaddingLeft() && x + w > limit) {
                    x = getPaddingLeft();
                    // The next line starts past the old one by its thickest child; children sit at
                    // the line's start edge with no cross alignment.
                    y += lineCross;
                    lineCross = 0;
                }
                child.layout(x, y, x + w, y + h);
                x += w;
                lineCross = Math.max(lineCross, h);
            } else {
                if (flexWrap == 1 && y > getPaddingTop() && y + h > limit) {
                    y = getPaddingTop();
                    x += lineCross;
                    lineCross = 0;
                }
                child.layout(x, y, x + w, y + h);
                y += h;
                lineCross = Math.max(lineCross, w);
            }
        }
    }
}
