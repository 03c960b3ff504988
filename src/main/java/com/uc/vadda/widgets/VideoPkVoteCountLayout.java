/*
 * A LinearLayout that creates two single-line text views in code, a title and a count, and lines
 * both up against the left or right edge. The title and alignment come from the
 * VideoPkVoteCountLayout styled attributes at construction. After that, the setters change text,
 * margins and alignment on the existing children. Alignment 1 means right, and every other value
 * means left.
 */
package com.uc.vadda.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.uc.vadda.R;

public class VideoPkVoteCountLayout extends LinearLayout {

    private String title;

    // 0:靠左，1：靠右
    private int alignment;

    private TextView titleView;

    private TextView countView;

    public VideoPkVoteCountLayout(Context context) {
        this(context, null);
    }

    public VideoPkVoteCountLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public VideoPkVoteCountLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs, defStyleAttr);
    }

    private void init(Context context, AttributeSet attrs, int defStyleAttr) {
        // Attributes are read by index: 0 is the title string and 1 is the alignment int, which
        // defaults to 0 (left). The TypedArray is recycled in finally, so it is released even if a
        // read throws.
        final TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.VideoPkVoteCountLayout, defStyleAttr, 0);
        try {
            title = typedArray.getString(0);
            alignment = typedArray.getInt(1, 0);
        } finally {
            typedArray.recycle();
        }

        titleView = new TextView(context);
        // getDimension returns pixels, so the size is applied as COMPLEX_UNIT_PX to avoid scaling
        // the 12sp value a second time.
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.general_text_size_12sp));
        titleView.setTextColor(getResources().getColor(R.color.white));
        titleView.setSingleLine();
        titleView.setText(title);

        countView = new TextView(context);
        countView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.general_text_size_12sp));
        countView.setTextColor(getResources().getColor(R.color.white_50_p));
        countView.setSingleLine();

        final LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        // Right alignment sets both the text gravity inside each view and each view's gravity
        // within this layout. Any other alignment value falls back to left.
        if (alignment == 1) {
            titleView.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
            countView.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
            layoutParams.gravity = Gravity.RIGHT;
        } else {
            titleView.setGravity(Gravity.CENTER_VERTICAL);
            countView.setGravity(Gravity.CENTER_VERTICAL);
            layoutParams.gravity = Gravity.LEFT;
        }

        // Both children are added with the one params value built above. The title is added first,
        // so it comes before the count.
        addView(titleView, layoutParams);
        addView(countView, layoutParams);
    }

    public void setCountText(String count) {
        countView.setText(count);
    }

    public void setTitleText(String title) {
        this.title = title;
        titleView.setText(title);
    }

    public void setMarginLeft(int marginLeft) {
        // Reads each child's current params, changes only the left margin, and sets the params
        // back so a new layout pass is requested. A child without params is skipped.
        final LinearLayout.LayoutParams layoutParams = (LayoutParams) titleView.getLayoutParams();
        if (layoutParams != null) {
            layoutParams.leftMargin = marginLeft;
            titleView.setLayoutParams(layoutParams);
        }
        final LinearLayout.LayoutParams countLayoutParams = (LayoutParams) countView.getLayoutParams();
        if (countLayoutParams != null) {
            countLayoutParams.leftMargin = marginLeft;
            countView.setLayoutParams(countLayoutParams);
        }
    }

    public void setMarginRight(int marginRight) {
        // Works like setMarginLeft, but for the right margin.
        final LinearLayout.LayoutParams layoutParams = (LayoutParams) titleView.getLayoutParams();
        if (layoutParams != null) {
            layoutParams.rightMargin = marginRight;
            titleView.setLayoutParams(layoutParams);
        }
        final LinearLayout.LayoutParams countLayoutParams = (LayoutParams) countView.getLayoutParams();
        if (countLayoutParams != null) {
            countLayoutParams.rightMargin = marginRight;
            countView.setLayoutParams(countLayoutParams);
        }
    }

    /**
     * New WRAP_CONTENT params replace both children's params, so any margins set earlier through
     * setMarginLeft or setMarginRight go back to 0. Set the alignment before any margins.
     */
    public void setAlignment(int alignment) {
        this.alignment = alignment;
        final LayoutParams layoutParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams
                .WRAP_CONTENT);
        if (this.alignment == 1) {
            titleView.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
            countView.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
            layoutParams.gravity = Gravity.RIGHT;
        } else {
            titleView.setGravity(Gravity.CENTER_VERTICAL);
            countView.setGravity(Gravity.CENTER_VERTICAL);
            layoutParams.gravity = Gravity.LEFT;
        }
        titleView.setLayoutParams(layoutParams);
        countView.setLayoutParams(layoutParams);
    }
}
