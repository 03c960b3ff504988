/*
 * Builds one country row in code: a 40dp-high text line indented 24dp showing the country as
 * "name(code)", above a divider inset 24dp on each side. bind stores the country and listener and
 * sets the text. A tap on the text passes the last bound country to the listener, and does nothing
 * until a non-null listener has been bound.
 */
package com.uc.vadda.ui.me.profile;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.uc.vadda.R;
import com.uc.vadda.entity.Country;

public class CountryItem extends LinearLayout {

    private TextView titleView;

    private Country country;
    private CountryAdapter.CountryClickListener listener;

    public CountryItem(Context context) {
        this(context, null);
    }

    public CountryItem(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CountryItem(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context);
    }

    private void initView(Context context) {
        setOrientation(VERTICAL);

        titleView = new TextView(context);
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        titleView.setTextColor(context.getResources().getColor(R.color.app_black));
        int padding24dp = context.getResources().getDimensionPixelSize(R.dimen.general_size_24dp);
        titleView.setPadding(padding24dp, 0, 0, 0);
        titleView.setGravity(Gravity.CENTER_VERTICAL);
        LayoutParams titleViewLayoutParams = new LayoutParams(LayoutParams.MATCH_PARENT,
                context.getResources().getDimensionPixelSize(R.dimen.general_size_40dp));
        addView(titleView, titleViewLayoutParams);

        View divideView = new View(context);
        divideView.setBackgroundColor(context.getResources().getColor(R.color.app_divider_color));
        LayoutParams divideViewLayoutParams = new LayoutParams(LayoutParams.MATCH_PARENT,
                context.getResources().getDimensionPixelSize(R.dimen.general_divider_line_height));
        // The divider margins match the text's 24dp left padding, so the line starts under the
        // text.
        divideViewLayoutParams.leftMargin = padding24dp;
        divideViewLayoutParams.rightMargin = padding24dp;
        addView(divideView, divideViewLayoutParams);

        // The listener is set once and reads the fields at click time, so rebinding a recycled row
        // changes what a tap reports without adding a new listener.
        titleView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onCountrySelected(country);
                }
            }
        });
    }

    public void bind(Country country, CountryAdapter.CountryClickListener listener) {
        this.country = country;
        this.listener = listener;
        // For example, a country named "India" with code "IN" shows as "India(IN)".
        titleView.setText(country.name + "(" + country.code + ")");
    }
}
