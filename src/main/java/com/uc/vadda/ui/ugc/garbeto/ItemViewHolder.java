/*
 * A RecyclerView view holder that either inflates its item layout into the parent without
 * attaching it or wraps an existing view, and caches child lookups by id.
 */
package com.uc.vadda.ui.ugc.garbeto;

import android.support.v7.widget.RecyclerView;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class ItemViewHolder extends RecyclerView.ViewHolder {
	private SparseArray<View> views = new SparseArray<View>();

	public ItemViewHolder(ViewGroup parent, int itemLayout) {
		super(LayoutInflater.from(parent.getContext()).inflate(itemLayout,
				parent, false));
	}

	public ItemViewHolder(View view) {
		super(view);
	}

	@SuppressWarnings("unchecked")
	protected <T extends View> T findView(int id) {
		View view = views.get(id);
		if (view == null) {
			view = itemView.findViewById(id);
			views.put(id, view);
		}
		return (T) view;
	}
}
