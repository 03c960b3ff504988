/*
 * Turns MenuItem objects into rows of icon, title and at most one badge, reusing row views through
 * a holder kept in the view tag. setItems swaps the whole list and redraws.
 */
package com.uc.vadda.ui.me.menu;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.uc.vadda.R;

import java.util.ArrayList;
import java.util.List;

public class MenuAdapter extends BaseAdapter {

	private LayoutInflater inflater;
	private List<MenuItem> items;

	@Override
	public Object getItem(int position) {
		return getItemAt(position);
	}

	public MenuAdapter(Context context) {
		inflater = LayoutInflater.from(context);
		items = new ArrayList<>();
	}

	public void setItems(List<MenuItem> items) {
		this.items = items;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		// A null list from setItems yields zero rows, so getView never reads it then.
		return items == null ? 0 : items.size();
	}

	public MenuItem getItemAt(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View view, ViewGroup parent) {
		MenuViewHolder holder;
		if (null == view) {
			view = inflater.inflate(R.layout.main_me_list_item, parent, false);
			holder = new MenuViewHolder(view);
		} else {
			holder = (MenuViewHolder) view.getTag();
		}

		final MenuItem item = getItemAt(position);
		holder.icon.setImageResource(item.iconRes);
		holder.title.setTextById(item.titleRes);

		// Badges have a fixed priority: a positive count beats the new tag, which beats the red
		// point. Counts above 99 read "99+", so 150 shows "99+" and 7 shows "7".
		if (item.redCount > 0) {
			holder.redPoint.setVisibility(View.GONE);
			holder.newTag.setVisibility(View.GONE);
			holder.redNum.setVisibility(View.VISIBLE);
			holder.redNum.setText(item.redCount > 99 ? "99+" : String.valueOf(item.redCount));
		} else if (item.showNewTag) {
			holder.redPoint.setVisibility(View.GONE);
			holder.newTag.setVisibility(View.VISIBLE);
			holder.redNum.setVisibility(View.GONE);
		} else if (item.showRedPoint) {
			holder.redPoint.setVisibility(View.VISIBLE);
			holder.newTag.setVisibility(View.GONE);
			holder.redNum.setVisibility(View.GONE);
		} else {
			// Every branch sets all three badge views because a reused row still shows the last
			// item's badge.
			holder.redPoint.setVisibility(View.GONE);
			holder.newTag.setVisibility(View.GONE);
			holder.redNum.setVisibility(View.GONE);
		}

		return view;
	}

	private class MenuViewHolder {
		ImageView icon;
		TextView redNum;
		View redPoint;
		com.uc.vadda.language.widget.TextView title;
		com.uc.vadda.language.widget.TextView newTag;

		MenuViewHolder(View v) {
			icon = (ImageView) v.findViewById(R.id.item_icon);
			redNum = (TextView) v.findViewById(R.id.item_red_num);
			redPoint = v.findViewById(R.id.item_red_point);
			title = (com.uc.vadda.language.widget.TextView) v.findViewById(R.id.item_title);
			newTag = (com.uc.vadda.language.widget.TextView) v.findViewById(R.id.item_new);
			// The tag is how getView finds this holder again when the view is reused.
			v.setTag(this);
		}

	}

}
