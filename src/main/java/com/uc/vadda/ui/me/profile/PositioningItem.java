/*
 * Builds a two-line block in code. A grey 14sp label from R.string.me_profile_positioning sits
 * above a bold 14sp value. bind fills the value with the country as "name(code)". Only the value
 * changes on bind; the label text is fixed when the view is created.
 */
package com.uc.vadda.ui.me.profile;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.uc.vadda.R;
import com.uc.vadda.entity.Country;

public class PositioningItem extends LinearLayout {

    private TextView valueView;

    public PositioningItem(Context context) {
        this(context, null);
    }

    public PositioningItem(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PositioningItem(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context);
    }

    private void initView(Context context) {
        setOrientation(VERTICAL);

        TextView titleView = new TextView(context);
        titleView.setText(context.getString(R.string.me_profile_positioning));
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        titleView.setTextColor(context.getResources().getColor(R.color.app_black_50_p));
        LayoutParams titleLayoutParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        // The label gets 16dp above it, a 24dp left indent and 18dp between it and the value.
        titleLayoutParams.topMargin = context.getResources().getDimensionPixelSize(R.dimen.general_size_16dp);
        titleLayoutParams.leftMargin = context.getResources().getDimensionPixelSize(R.dimen.general_size_24dp);
        titleLayoutParams.bottomMargin = context.getResources().getDimensionPixelSize(R.dimen.general_size_18dp);
        addView(titleView, titleLayoutParams);

        valueView = new TextView(context);
        valueView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        valueView.setTextColor(context.getResources().getColor(R.color.app_black));
        valueView.setTypeface(Typeface.DEFAULT_BOLD);
        LayoutParams valueLayoutParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        // The value shares the label's 24dp indent so both lines start at the same x, and 18dp
        // below closes the block.
        valueLayoutParams.leftMargin = context.getResources().getDimensionPixelSize(R.dimen.general_size_24dp);
        valueLayoutParams.bottomMargin = context.getResources().getDimensionPixelSize(R.dimen.general_size_18dp);
        addView(valueView, valueLayoutParams);
    }

    public void bind(Country country) {
        // Uses the same "name(code)" format as CountryItem, so the chosen country reads the same
        // here as in the picker list.
        valueView.setText(country.name + "(" + country.code + ")");
    }
}
