/*
 * Feeds a given list of topic fragments to a view pager with text-only tabs; each tab's title
 * comes from its fragment's getFeedKey.
 */
package com.uc.vadda.ui.ugc.topic;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.view.ViewGroup;

import com.uc.vadda.util.log.Logger;
import com.uc.vadda.widgets.PagerSlidingTab;

import java.lang.reflect.Field;
import java.util.List;

public class TopicPagerAdapter extends FragmentPagerAdapter implements PagerSlidingTab.PagerTabProvider {

    /**
     * Held as passed in; the page count and order follow this list.
     */
    private List<AbstractTopicFragment> fragments;

    public TopicPagerAdapter(FragmentManager fm, List<AbstractTopicFragment> fragments) {
        super(fm);
        this.fragments = fragments;
    }

    @Override
    public int getCount() {
        return fragments.size();
    }

    @Override
    public Fragment getItem(int position) {
        return fragments.get(position);
    }

    @Override
    public PagerSlidingTab.TabStyle getTabStyle() {
        return PagerSlidingTab.TabStyle.TEXT;
    }

    @Override
    public String getPageTitle(int position) {
        return fragments.get(position).getFeedKey();
    }

    @Override
    public int getPageIconResId(int index) {
        // No icon: the tab style is TEXT.
        return -1;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // The item from super.instantiateItem is returned even when the class-loader step fails; the error is
        // only logged.
        Object object = super.instantiateItem(container, position);
        try {
            // restore the class loader of the fragment's saved arguments
            Field field = Fragment.class.getDeclaredField("mSavedFragmentState");
            field.setAccessible(true);
            // The object returned by super.instantiateItem is read as a Fragment here; any failure
            // of this lookup ends in the catch below.
            Bundle bundle = (Bundle) field.get(object);
            if (bundle != null) {
                bundle.setClassLoader(Fragment.class.getClassLoader());
            }
        } catch (Exception e) {
            Logger.logTaggedWithThrowable(this, "instantiateItem error", e);
        }
        return object;
    }
}
