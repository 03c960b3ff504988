/*
 * Row view that inflates a title layout and, on each bind, writes the item's title into one text
 * view and its section type into the other.
 */
package com.uc.vadda.ui.ugc.propaganda.itemview;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.uc.vadda.R;
import com.uc.vadda.ui.ugc.propaganda.base.DataCallback;
import com.uc.vadda.ui.ugc.propaganda.base.PropagandaItem;

/**
 * 标题View
 */

public class TitleView extends LinearLayout implements DataCallback{
    private TextView titleView;
    private TextView moreView;

    public TitleView(Context context) {
        super(context);
        LayoutInflater.from(context).inflate(R.layout.propaganda_item_title, this);
        titleView = (TextView) findViewById(R.id.tv_title);
        moreView = (TextView) findViewById(R.id.tv_more);
    }

    @Override
    public void onItemsLoaded(PropagandaItem items) {
        // The title text is set as given; no formatting or fallback is applied here.
        titleView.setText(items.title);
        // sectionType is shown as a bare number with no count formatting.
        moreView.setText(String.valueOf(items.sectionType));
    }
}
