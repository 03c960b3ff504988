/*
 * Recycler adapter that shows UGCFollow entries with one UGCFanAuthorItem per row. Each row gets
 * its entry, its position, and the user id, refer value and image options fixed when the adapter
 * is built.
 */
package com.uc.vadda.ui.ugc.author;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.uc.vadda.entity.UGCFollow;
import com.uc.vadda.util.ImageLoaderManager;
import com.uc.vadda.widgets.item.UGCFanAuthorItem;
import com.uc.vadda.widgets.recyclerview.BaseRecyclerAdapter;

public class FanListAdapter extends BaseRecyclerAdapter<UGCFollow> {

	private String userId;

	private String refer;

	private DisplayImageOptions imageOptions;

	public FanListAdapter(String userId, String refer) {
		this.userId = userId;
		this.refer = refer;
		// Built once here so every row's bind call reuses the same options object.
		imageOptions = ImageLoaderManager.buildPlaceholderOptions(0);
	}

	@Override
	public RecyclerView.ViewHolder onCreateItemView(ViewGroup parent, int type) {
		return new FanViewHolder(new UGCFanAuthorItem(parent.getContext()));
	}

	@Override
	public void onBindItemView(RecyclerView.ViewHolder holder, int position) {
		// Binds nothing when the list is unset or the holder is not a FanViewHolder, so the row
		// keeps its earlier content.
		if(dataList != null && holder instanceof FanViewHolder) {
			UGCFollow follow = dataList.get(position);
			((FanViewHolder) holder).itemView.bind(follow, position, userId, refer, imageOptions);
		}

	}

	private static class FanViewHolder extends RecyclerView.ViewHolder {

		public UGCFanAuthorItem itemView;

		public FanViewHolder(View itemView) {
			super(itemView);

			this.itemView = (UGCFanAuthorItem) itemView;
		}
	}
}
