/*
 * Callback that receives a selected tab's position and the tag set on that tab's view.
 */
package com.uc.vadda.widgets.navigation;

public interface OnTabSelectedListener {

	/***
	 * tab选中回调接口
	 */
	void onTabSelected(int index, Object selectedTag);
}
