/*
 * Binds the profile's tab fragments to a ViewPager inside a ScrollableLayout, whose views are
 * looked up by id from the given Activity. On each page change, it points the scroll layout at the
 * visible fragment and, after a short delay, logs which tab is shown. The pager adapter also sets
 * a class loader on each fragment's saved-state Bundle as the fragment is instantiated.
 */
package com.uc.vadda.ui.ugc.userinfo.uservideos;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.view.ViewGroup;

import com.uc.vadda.R;
import com.uc.vadda.common.Analytics;
import com.uc.vadda.common.BaseWidgetFragment;
import com.uc.vadda.util.log.Logger;
import com.uc.vadda.widgets.ScrollableLayout;
import com.uc.vadda.widgets.navigation.BottomNavigationLayout;

import java.lang.reflect.Field;
import java.util.List;

public class VideoTabsView {
    private Activity activity;

    private ScrollableLayout scrollLayout;

    private BottomNavigationLayout navigationLayout;

    private ViewPager viewPager;

    private List<UserVideoFragment> videos;

    /**
     * The initial value is 0. The field keeps its value across calls to bindVideos, so a rebind
     * reopens the last selected page.
     */
    private int currentPage = 0;

    public VideoTabsView(Activity activity) {
        this.activity = activity;

        scrollLayout = (ScrollableLayout) activity.findViewById(R.id.sl_root);
        navigationLayout = (BottomNavigationLayout) activity.findViewById(R.id.sl_tabs);
        viewPager = (ViewPager) activity.findViewById(R.id.sl_vp);
    }

    public void bindVideos(List<UserVideoFragment> video) {
        // A null or empty list is ignored, and any earlier binding stays in place.
        if (video != null && video.size() > 0) {
            videos = video;

            TabPagerAdapter adapter = new TabPagerAdapter(((FragmentActivity) activity).getSupportFragmentManager(), videos);
            // Setting the offscreen limit to the page count keeps every tab's fragment attached
            // instead of destroying pages that go off-screen.
            viewPager.setOffscreenPageLimit(videos.size());
            viewPager.setAdapter(adapter);
            viewPager.setCurrentItem(currentPage);
            viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                @Override
                public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                }

                @Override
                public void onPageSelected(int position) {

                    currentPage = position;
                    // The provider is switched immediately so the outer layout scrolls together
                    // with the list now visible.
                    scrollLayout.getHelper().setScrollableProvider(videos.get(currentPage));
                    // currentPage is read when the delayed runnable runs, so a second swipe within
                    // 350 ms logs the newer page.
                    viewPager.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                if (videos != null && !videos.isEmpty()) {
                                    BaseWidgetFragment baseWidgetFragment = videos.get(currentPage);
                                    if (baseWidgetFragment != null) {
                                        // Page 0 is logged as the author's videos, and any other
                                        // page as likes.
                                        String tabName = currentPage == 0 ? "author_video" : "author_like";
                                        Analytics.getInstance().logEvent("ugc_author_follow_tab",
                                                "tab_name", tabName);
                                    }
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }, 350);
                }

                @Override
                public void onPageScrollStateChanged(int state) {

                }
            });

            // This sets the initial provider, because onPageSelected does not fire for the page
            // chosen by setCurrentItem before the listener exists.
            scrollLayout.getHelper().setScrollableProvider(videos.get(currentPage));
        }
    }

    /**
     * FragmentPagerAdapter calls getItem only when the FragmentManager has no fragment yet for a
     * position, so the pages are the same instances the presenter built.
     */
    private static class TabPagerAdapter extends android.support.v4.app.FragmentPagerAdapter {
        private List<UserVideoFragment> videos;

        public TabPagerAdapter(FragmentManager fm, List<UserVideoFragment> videos) {
            super(fm);
            this.videos = videos;
        }

        @Override
        public int getCount() {
            return videos.size();
        }

        @Override
        public android.support.v4.app.Fragment getItem(int position) {
            return videos.get(position);
        }

        @Override
        public Object instantiateItem(ViewGroup container, final int position) {
            Object fragment = super.instantiateItem(container, position);

            try {
                // 反射读取Fragment的mSavedFragmentState Bundle，并设置其ClassLoader
                Field savedStateField = Fragment.class.getDeclaredField("mSavedFragmentState");
                savedStateField.setAccessible(true);
                Bundle bundle = (Bundle) savedStateField.get(fragment);
                if (bundle != null) {
                    bundle.setClassLoader(Fragment.class.getClassLoader());
                }
            } catch (Exception exception) {
                Logger.logTaggedWithThrowable(this, "instantiateItem error", exception);
            }

            return fragment;
        }
    }
}
