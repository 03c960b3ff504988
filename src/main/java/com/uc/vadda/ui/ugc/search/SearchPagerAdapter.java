/*
 * Serves the search pages to a ViewPager and their titles to the tab strip. Each SearchTab in the
 * list is itself the page View: instantiateItem adds it to the container and returns it as its own
 * key, which isViewFromObject matches by identity, and destroyItem removes that same view.
 */
package com.uc.vadda.ui.ugc.search;

import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import com.uc.vadda.widgets.PagerSlidingTab;

import java.util.ArrayList;
import java.util.List;

public class SearchPagerAdapter extends PagerAdapter implements PagerSlidingTab.PagerTabProvider {
  private List<SearchTab> pageViews = new ArrayList<>();

  public SearchPagerAdapter(List<SearchTab> pages) {
    // Keeps the caller's list reference, replacing the empty list from the field initializer, so
    // changes to that list show up in getCount.
    this.pageViews = pages;
  }

  @Override
  public int getCount() {
    return pageViews.size();
  }

  @Override
  public boolean isViewFromObject(View view, Object o) {
    return view == o;
  }

  @Override
  public Object instantiateItem(ViewGroup container, int position) {
    View view = (View) pageViews.get(position);
    container.addView(view);

    return view;
  }

  @Override
  public void destroyItem(ViewGroup container, int position, Object object) {
    container.removeView((View) pageViews.get(position));
  }

  @Override
  public PagerSlidingTab.TabStyle getTabStyle() {
    return PagerSlidingTab.TabStyle.POINT_TEXT;
  }

  @Override
  public String getPageTitle(int position) {
    return pageViews.get(position).getTabTitle();
  }

  @Override
  public int getPageIconResId(int position) {
    return -1;
  }
}
