/*
 * Sets only the left and right offsets for items of a horizontal list; the super call leaves top
 * and bottom at zero.
 */
package com.uc.vadda.ui.ugc.garbeto;

import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * 每个Item之间的间距都是固定的，其中第一个Item
 * 和最后一个Item，与父控件两端的距离也是固定的<p>
 * 设置水平布局<p>
 */
public class HorizontalSpaceDecoration extends RecyclerView.ItemDecoration {

	//两边间距
	private int edgeSpace = 0;
	//两个Item之间的间距
	private int gapSpace = 0;
	
	/**
	 * @param edgeSpace 两边间距
	 * @param gapSpace 两个Item之间的间距
	 */
	public HorizontalSpaceDecoration(int edgeSpace, int gapSpace) {
		this.edgeSpace = edgeSpace;
		this.gapSpace = gapSpace;
	}
	
	@Override
	public void getItemOffsets(Rect outRect, View view, RecyclerView parent,
			RecyclerView.State state) {
		super.getItemOffsets(outRect, view, parent, state);
		if(parent.getChildLayoutPosition(view) == 0){
			outRect.left = edgeSpace;
		}else{
			outRect.left = 0;
		}
		// With 3 items, edgeSpace 20 and gapSpace 10, left/right come out as 20/10, 0/10 and 0/20;
		// a single item gets 20 on both sides.
		if(parent.getChildLayoutPosition(view) == (parent.getLayoutManager().getItemCount() - 1)){
			outRect.right = edgeSpace;
		}else{
			outRect.right = gapSpace;
		}
	}

}
