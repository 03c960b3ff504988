/*
 * Inflates the propaganda empty-state layout into a LinearLayout and keeps a handle to its text
 * view. It implements DataCallback so it can be fed items like the other item views, but binding
 * leaves its content as inflated.
 */
package com.uc.vadda.ui.ugc.propaganda.itemview;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.uc.vadda.R;
import com.uc.vadda.ui.ugc.propaganda.base.DataCallback;
import com.uc.vadda.ui.ugc.propaganda.base.PropagandaItem;

public class LoadEmptyView extends LinearLayout implements DataCallback{
    private TextView emptyText;

    public LoadEmptyView(Context context) {
        super(context);
        LayoutInflater.from(context).inflate(R.layout.propaganda_item_load_empty, this);
        emptyText = (TextView) findViewById(R.id.tv_load_empty);
    }

    @Override
    public void onItemsLoaded(PropagandaItem items) {
    }
}
