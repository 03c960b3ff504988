package com.uc.vadda.ui.ugc.topic;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.s;
import android.support.v4.app.u;
import android.view.ViewGroup;

import com.uc.vadda.util.log.Logger;
import com.uc.vadda.widgets.PagerSlidingTab;

import java.lang.reflect.Field;
import java.util.List;

public class TopicPagerAdapter extends u implements PagerSlidingTab.PagerTabProvider {

    /**
     * Held by reference; the page count and the titles follow later changes to this list.
     */
    private List<AbstractTopicFragment> fragments;

    public TopicPagerAdapter(s fm, List<AbstractTopicFragment> fragments) {
        super(fm);
        this.fragments = fragments;
    }

    @Override
    public int b() {
        return fragments.size();
    }

    @Override
    public Fragment a(int position) {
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
        // -1 is returned for every tab, matching the text-only tab style.
        return -1;
    }

    @Override
    public Object a(ViewGroup container, int position) {
        // The item from super.a is returned even when the class-loader step fails; the error is
        // only logged.
        Object object = super.a(container, position);
        try {
            // restore the class loader of the fragment's saved arguments
            Field field = Fragment.class.getDeclaredField("n");
            field.setAccessible(true);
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
