/*
 * Serves each RankTab's list view as a pager page, keyed by the view itself, and supplies the tab
 * titles that SlideTabView.populate reads.
 */
package com.uc.vadda.ui.ugc.propaganda.entrance.ranktab;

import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

public class TabPagerAdapter extends PagerAdapter {
    private List<RankTab> tabs;

    /**
     * Keeps the given list itself and tells the pager to re-read the count and pages.
     */
    public void setTabs(List<RankTab> tabs){
        this.tabs = tabs;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return tabs == null ? 0 : tabs.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // instantiateItem returns the page view as its key, so the match is by identity.
        return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        View view = tabs.get(position).getRecyclerView();
        // Each RankTab owns a single list view, so destroyItem must remove it before the pager can
        // add it again.
        if (view != null)
            container.addView(view);
        return view;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        if (object != null)
            container.removeView((View) object);
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return tabs.get(position).getTitle();
    }
}
