/*
 * Builds a section index header in code. It is a 24dp-tall strip in the divider colour, holding
 * bold 16sp text indented 24dp. bind shows the country's index string.
 */
package com.uc.vadda.ui.me.profile;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.uc.vadda.R;
import com.uc.vadda.entity.Country;

public class IndexItem extends LinearLayout {

    private TextView indexView;

    public IndexItem(Context context) {
        this(context, null);
    }

    public IndexItem(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public IndexItem(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context);
    }

    private void initView(Context context) {
        setOrientation(VERTICAL);
        // RecyclerView.LayoutParams on the view itself sizes it as a direct RecyclerView child:
        // full width and 24dp high.
        RecyclerView.LayoutParams layoutParams = new RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT,
                context.getResources().getDimensionPixelSize(R.dimen.general_size_24dp));
        setLayoutParams(layoutParams);

        indexView = new TextView(context);
        indexView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f);
        indexView.setTextColor(context.getResources().getColor(R.color.app_black));
        indexView.setTypeface(Typeface.DEFAULT_BOLD);

        setBackgroundColor(context.getResources().getColor(R.color.divider_color));
        indexView.setPadding(context.getResources().getDimensionPixelSize(R.dimen.general_size_24dp), 0, 0, 0);
        indexView.setGravity(Gravity.CENTER_VERTICAL);
        LayoutParams indexViewLayoutParams = new LayoutParams(LayoutParams.MATCH_PARENT,
                context.getResources().getDimensionPixelSize(R.dimen.general_size_24dp));
        addView(indexView, indexViewLayoutParams);
    }

    public void bind(Country country) {
        // A null index becomes an empty string, so setText always runs and a recycled header never
        // keeps the previous letter.
        indexView.setText(country.index == null ? "" : country.index);
    }
}
