/*
 * Adapts the over-scroll helper to an AbsListView: it turns off the list's own fading edge and
 * over-scroll effect, and tells the helper when the list's content rests at its top or bottom edge
 * in the direction of the drag.
 */
package com.uc.vadda.widgets.overscroll;

import android.content.Context;
import android.view.View;
import android.widget.AbsListView;

public class ListViewOverScroll extends OverScrollHelper {
	
	private AbsListView listView;

	public ListViewOverScroll(Context context, AbsListView listView) {
		super(context);
		this.listView = listView;
		listView.setFadingEdgeLength(0);
		listView.setOverScrollMode(View.OVER_SCROLL_NEVER);
	}

	@Override
	protected View getScrollableView() {
		return listView;
	}

	@Override
	protected boolean isAtTop(int delta) {
		// An empty list counts as being at both edges, so any drag over-scrolls.
		if (listView.getCount() == 0) {
			return true;
		}

		int firstVisiblePosition = listView.getFirstVisiblePosition();
		View firstVisibleChild = listView.getChildAt(0);

		// A negative delta means the accumulated drag is downward, pulling past the top; the first
		// row must be position 0 with its top not above the top padding.
		if (delta < 0 && firstVisiblePosition == 0 && firstVisibleChild.getTop() >= listView.getPaddingTop()) {
			return true;
		}

		return false;
	}

	@Override
	protected boolean isAtBottom(int delta) {
		if (listView.getCount() == 0) {
			return true;
		}

		int lastVisiblePosition = listView.getLastVisiblePosition();
		int firstVisiblePosition = listView.getFirstVisiblePosition();
		View lastVisibleChild = listView.getChildAt(lastVisiblePosition - firstVisiblePosition);

		// A positive delta means the accumulated drag is upward; the last adapter row must be
		// visible with its bottom inside the list's height.
		if (delta > 0 && lastVisiblePosition == listView.getCount() - 1
				&& lastVisibleChild.getBottom() <= listView.getHeight()) {
			return true;
		}

		return false;
	}

	@Override
	protected int getThreshold() {
		// Example: a measured height of 400 gives 400 / 4 * 5 = 500 pixels, with the integer
		// division done first.
		return getScrollableView().getMeasuredHeight() / 4 * 5;
	}

}
