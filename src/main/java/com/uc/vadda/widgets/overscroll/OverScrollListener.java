/*
 * Callback fired on each drag move that over-scrolls past the top edge or the bottom edge.
 */
package com.uc.vadda.widgets.overscroll;

public interface OverScrollListener {

	/***
	 * 上下拉回弹回调接口
	 */
	void onOverScrollTop();
	
	void onOverScrollBottom();
}
