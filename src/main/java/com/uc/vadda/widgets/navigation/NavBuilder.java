/*
 * Chained builder for BottomNavigationLayout: each call returns the builder, and build adds the
 * collected tabs to the layout.
 */
package com.uc.vadda.widgets.navigation;

public interface NavBuilder {

	NavBuilder addTab(TabItem tabItem);

	/***
	 * 绘制tab
	 */
	NavBuilder build();

	NavBuilder setOnTabSelectedListener(OnTabSelectedListener listener);

	/***
	 * 默认选中下标
	 */
	NavBuilder selectIndex(int index);
}
