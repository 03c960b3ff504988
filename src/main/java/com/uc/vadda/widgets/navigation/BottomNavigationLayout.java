/*
 * Row of tabs put together through a builder: addTab collects TabItem views, selectIndex and
 * setOnTabSelectedListener record settings, and build adds each tab with equal weight, wires its
 * click handling and marks the initial tab. A click marks the clicked tab selected, clears the
 * others and reports the tab's index and view tag to the listener. The tab list, the current index
 * and the listener are fields of the layout that the inner builder reads and writes.
 */
package com.uc.vadda.widgets.navigation;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

public class BottomNavigationLayout extends LinearLayout {
	
	/**
	 * Tabs in the order they were added; a tab's list index is the index reported to the listener
	 * and used by setCurrentItem.
	 */
	private List<TabItem> tabs = new ArrayList<>();
	private int currentIndex = 0;
	private OnTabSelectedListener listener;
	
	public BottomNavigationLayout(Context context) {
		super(context);
	}

	public BottomNavigationLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public BottomNavigationLayout(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}


    /**
     * An out-of-range index deselects every tab, and the listener is not notified from here.
     */
    public void setCurrentItem(int index) {
        for (int i = 0; i < tabs.size(); i++) {
            TabItem tab = tabs.get(i);
            if (i == index) {
                tab.setTabItemSelected(true);
            } else {
                tab.setTabItemSelected(false);
            }
        }
    }

	public NavBuilder builder() {
		return new NavBuilderImpl();
	}
	
	/**
	 * Precondition: tabs holds more than currentIndex entries.
	 */
	private void updateSelection() {
		tabs.get(currentIndex).setSelected(true);
		if (listener != null) {
			listener.onTabSelected(currentIndex, tabs.get(currentIndex).getTag());
		}
	}
	
	class NavBuilderImpl implements NavBuilder {

		@Override
		public NavBuilder addTab(TabItem tabItem) {
			tabs.add(tabItem);
			return this;
		}

		@Override
		public NavBuilder build() {
			// Weight 1 with wrap-content width splits the bar's width evenly; one params instance
			// is shared by every tab.
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT, 1);
			params.gravity = Gravity.CENTER;
			for (final TabItem item : tabs) {
				item.setLayoutParams(params);
				addView(item, params);
				item.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						// Tabs are matched by identity with the clicked view, and the reported tag
						// is the view tag that TabItem.Builder set.
						for (int i = 0; i < tabs.size(); i++) {
							TabItem tab = tabs.get(i);
							if (tabs.get(i) == v) {
								tab.setTabItemSelected(true);
								if (listener != null) {
									listener.onTabSelected(i, v.getTag());
								}
							} else {
								tab.setTabItemSelected(false);
							}
						}
					}
				});
			}
			
			// The listener must be set before build for this initial selection to be reported.
			updateSelection();
			
			return this;
		}

		@Override
		public NavBuilder setOnTabSelectedListener(OnTabSelectedListener listener) {
			BottomNavigationLayout.this.listener = listener;
			return this;
		}
		
		@Override
		public NavBuilder selectIndex(int index) {
			// An index at or beyond the current tab count is ignored, so tabs must be added before
			// a selection is made.
			if (index < tabs.size()) {
				currentIndex = index;
			}
			return this;
		}
	}
}
