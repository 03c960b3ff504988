/*
 * Inflates one filter cell from the given layout and looks up its icon and label views once,
 * through the cached findView of ItemViewHolder.
 */
package com.uc.vadda.ui.ugc.garbeto;

import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.uc.vadda.R;

public class FilterViewHolder extends ItemViewHolder{

	public ImageView icon;
	public TextView name;
	
	public FilterViewHolder(ViewGroup parent, int itemLayout) {
		super(parent, itemLayout);
		icon = findView(R.id.ugc_filter_icon);
		name = findView(R.id.ugc_filter_name);
	}

}
