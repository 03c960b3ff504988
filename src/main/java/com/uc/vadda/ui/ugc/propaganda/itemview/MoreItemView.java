/*
 * Plain LinearLayout that inflates the propaganda "more" item layout into itself, with no data
 * binding or listeners.
 */
package com.uc.vadda.ui.ugc.propaganda.itemview;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.LinearLayout;

import com.uc.vadda.R;

public class MoreItemView extends LinearLayout{


    public MoreItemView(Context context) {
        super(context);
        LayoutInflater.from(context).inflate(R.layout.propaganda_item_more, this);
    }
}
