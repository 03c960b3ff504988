/*
 * ListView that attaches a ListViewOverScroll helper to itself, sends every touch event to it, and
 * drives its animation from computeScroll. The enable flags and the over-scroll callback are
 * passed straight through to the helper.
 */
package com.uc.vadda.widgets.overscroll;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ListView;

/***
 * 回调通过 {@link #setOnOverScrollListener(OverScrollListener)} 设置，传入 null 可移除回调
 */
public class OverScrollListView extends ListView {

	/**
	 * Created in every constructor, after the list itself has been built.
	 */
	protected ListViewOverScroll helper;

	public OverScrollListView(Context context) {
		super(context);
		initHelper();
	}

	public OverScrollListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initHelper();
	}

	public OverScrollListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initHelper();
	}

	private void initHelper() {
		helper = new ListViewOverScroll(getContext(), this);
	}

	@Override
	public void computeScroll() {
		// Moves the helper's Scroller forward on each frame before the list does its own scroll
		// work.
		helper.continueScroll();
		super.computeScroll();
	}

	public void setOverScrollEnable(boolean enable) {
		helper.setOverScrollEnabled(enable);
	}

	public void setTopOverScrollEnable(boolean enable) {
		helper.setTopOverScrollEnabled(enable);
	}

	public void setBottomOverScrollEnable(boolean enable) {
		helper.setBottomOverScrollEnabled(enable);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		// While over-scrolling, move events are kept from the list so it does not also scroll;
		// down, up and cancel still reach it.
		if (helper.onTouchEvent(ev)) {
			if (ev.getAction() == MotionEvent.ACTION_MOVE) {
				return false;
			}
		}
		return super.onTouchEvent(ev);
	}

	public void setOnOverScrollListener(OverScrollListener listener) {
		helper.setOverScrollListener(listener);
	}
}
