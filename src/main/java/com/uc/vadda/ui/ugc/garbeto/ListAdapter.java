/*
 * Backs HeaderFooterAdapter with a list of models copied in at construction and maps adapter
 * positions onto it: position 0 is the header when one is set, the list follows, and the footer
 * sits right after the last item.
 */
package com.uc.vadda.ui.ugc.garbeto;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public abstract class ListAdapter<M, VH extends ItemViewHolder> extends
		HeaderFooterAdapter<M, VH> {

	protected List<M> items = new ArrayList<M>();

	public ListAdapter(Context context, List<M> list) {
		super(context);
		this.items.addAll(list);
	}

	@Override
	public long getItemId(int position) {
		// Ids are just positions, so they change whenever items shift.
		return position;
	}

	@Override
	public int getItemViewType(int position) {
		if (headerView != null && position == 0) {
			return 1001;
		} else if((footerView != null && position == items.size() + getHeaderCount())) {
			return 1002;
		}  else{
			return getItemType(position);
		}
	}

	@Override
	public int getItemCount() {
		return items.size() + getExtraItemCount();
	}

	/**
	 * position返回基于全部item
	 */
	public M getItem(int position) {
		// Header and footer positions, and any position past the data, yield null.
		if((headerView != null && position == 0) || position >= items.size() + getHeaderCount()){
			return null;
		}

		if(headerView == null){
			return items.get(position);
		}else{
			return items.get(position - 1);
		}
	}

	public abstract int getItemType(int position);


}
