/*
 * Runs a full-screen music picker with three MusicChooseFragment pages (online, local, used) in a
 * ViewPager under a tab strip. It also has an overlay container where category and search lists
 * are stacked when the event bus delivers a TabInfo or a MusicSearchShowEvent. A choice comes back
 * through onActivityResult with request code 1 and is forwarded as this screen's result before it
 * finishes. currentMusicTag marks the overlay fragment being shown, and back navigation removes
 * that overlay first. Analytics events log page views and cancellation with the current uid and
 * the caller's source string.
 */
package com.uc.vadda.ui.ugc.record;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.uc.vadda.R;
import com.uc.vadda.common.Analytics;
import com.uc.vadda.common.eventbus.BaseEventBusFragmentActivity;
import com.uc.vadda.core.ServiceLocator;
import com.uc.vadda.core.ugc.MusicRepository;
import com.uc.vadda.core.ugc.TabInfo;
import com.uc.vadda.core.ugc.UgcDraftService;
import com.uc.vadda.entity.event.MusicSearchShowEvent;
import com.uc.vadda.util.log.Logger;
import com.uc.vadda.widgets.PagerSlidingTab;
import com.uc.vadda.widgets.header.TabHeaderView;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * 音乐选择页面
 */
public class VideoMusicActivity extends BaseEventBusFragmentActivity
{

    private PagerSlidingTab pagerSlidingTab;

    private ViewPager viewPager;

    private TabHeaderView titleBar;

    private FragmentManager fragmentManager;

    private FrameLayout fragmentContainer;

    /**
     * Page last selected; onPageSelected reads it to reset the page being left, before overwriting
     * it.
     */
    private int currentPageIndex;

    private VideoMusicActivity.MusicPagerAdapter pagerAdapter;

    private String musicFrom;
    /**
     * Tag of the overlay fragment in fragment_container, or null when none is shown.
     */
    private String currentMusicTag;

    // 音乐最大录制时长-毫秒
    private int maxRecordTime;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // The title feature has to be requested before setContentView, which is why these calls
        // come first.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        super.onCreate(savedInstanceState);

        setContentView(R.layout.ugc_music_activity);

        // The extra is read as a long and narrowed to int; 10000 ms is used when the caller passes
        // none.
        maxRecordTime = (int)getIntent().getLongExtra("music_max_record_time", 10000L);

        musicFrom = getIntent().getStringExtra("key_music_from");

        List<TabInfo> cacheList = ServiceLocator.get(MusicRepository.class).getTabs();
        // Only a missing or empty cache triggers a fetch; the pages are built right away and do
        // not wait for it.
        if (cacheList == null || cacheList.isEmpty())
        {
            ServiceLocator.get(MusicRepository.class).fetchTabs();
        }

        // Order matters: this sets titleBar, and initViewPager creates viewPager and pagerAdapter.
        // initTabs needs all three.
        initTitleBar();

        initViewPager();

        initTabs();


        findViewById(R.id.ugc_music_bg).setBackgroundColor(getResources().getColor(R.color.white));
        findViewById(R.id.ugc_music_divider).setBackgroundColor(Color.parseColor("#FFF3F2F2"));
        titleBar.setBackgroundColor(getResources().getColor(R.color.white));

        fragmentManager = getSupportFragmentManager();
        fragmentContainer = (FrameLayout)findViewById(R.id.fragment_container);
        // The overlay container starts hidden and is made visible only by the two event handlers
        // below.
        fragmentContainer.setVisibility(View.GONE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Only a successful result for request code 1 is handled; any other result leaves this
        // screen open.
        if (requestCode == 1 && resultCode == RESULT_OK)
        {
            // 事件回传
            String path = data.getStringExtra("music_path");
            int startTime = data.getIntExtra("music_start_time", 0);
            int endTime = data.getIntExtra("music_end_time", 0);
            String musicAuthor = data.getStringExtra("music_author");
            String thumbnail = data.getStringExtra("music_thumbnail");
            // Missing extras fall back to id -1, type 2, tab id -2 and times of 0.
            int musicId = data.getIntExtra("music_id", -1);
            int musicType = data.getIntExtra("music_type", 2);
            String musicName = data.getStringExtra("music_title");
            int tabId = data.getIntExtra("key_tab_id", -2);

            Intent i = new Intent();
            i.putExtra("music_path", path);
            i.putExtra("music_start_time", startTime);
            i.putExtra("music_end_time", endTime);
            i.putExtra("music_title", musicName);
            i.putExtra("music_author", musicAuthor);
            i.putExtra("music_id", musicId);
            i.putExtra("music_thumbnail", thumbnail);
            i.putExtra("music_type", musicType);
            i.putExtra("key_tab_id", tabId);

            this.setResult(RESULT_OK, i);
            finish();
        }
    }

    /**
     * super is not called, so a recreated screen restores no pager fragments and the list's
     * fragments are the ones shown.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
    }

    @Override
    public void onBackPressed()
    {
        // An open overlay is removed before the default back handling runs.
        if (currentMusicTag != null)
        {
            removeMusicFragment();
        }
        super.onBackPressed();
        // This is checked after super, so the cancel event is logged only when this back press
        // ends the screen.
        if (isFinishing())
        {
            Analytics.getInstance().logEvent("ugc_video_generate", "action", "choose_music_cancel", "uid", ServiceLocator.get(UgcDraftService.class).getCurrentUid(), "type", musicFrom);
        }
    }

    private void initTitleBar()
    {
        titleBar = (TabHeaderView)findViewById(R.id.title_bar);
        // The header's back button goes through the same path as the hardware back key, including
        // overlay removal and cancel logging.
        titleBar.setBackClickListener(new View.OnClickListener()
        {

            @Override
            public void onClick(View v)
            {
                onBackPressed();
            }
        });
    }

    private void initTabs()
    {
        pagerSlidingTab = titleBar.getPagerSlidingTab();
        // Binds the strip to the pager built in initViewPager, starting on page 0.
        pagerSlidingTab.setViewPager(viewPager, 0);
        pagerSlidingTab.setOnPageChangeListener(new ViewPager.OnPageChangeListener()
        {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
            {

            }

            @Override
            public void onPageSelected(int position)
            {
                // Clean before page information
                MusicChooseFragment fragment = (MusicChooseFragment)pagerAdapter.getItem(currentPageIndex);
                // getItem returns the instance kept in the adapter's list, so this resets the page
                // being left. It must run before currentPageIndex is overwritten.
                fragment.resetPage();

                currentPageIndex = position;

                // Page 0 logs as online; pages 1 and 2 both log as local.
                String event = position == 0 ? "online_music_view" : "local_music_view";
                Analytics.getInstance().logEvent(event, "uid", ServiceLocator.get(UgcDraftService.class).getCurrentUid(), "from", musicFrom);
            }

            @Override
            public void onPageScrollStateChanged(int state)
            {

            }
        });
    }

    private void initViewPager()
    {
        List<MusicChooseFragment> fragments = new ArrayList<MusicChooseFragment>();

        // The second argument is the tab id: -1, -2 and -3 for the three fixed pages, while the
        // overlay searches use -4 to -6.
        fragments.add(MusicChooseFragment.newInstance(maxRecordTime, -1, getString(R.string.music_tab_online), musicFrom));
        fragments.add(MusicChooseFragment.newInstance(maxRecordTime, -2, getString(R.string.music_tab_local), musicFrom));
        fragments.add(MusicChooseFragment.newInstance(maxRecordTime, -3, getString(R.string.music_tab_used), musicFrom));

        viewPager = (ViewPager)findViewById(R.id.ugc_music_list_viewpager);
        // A limit of 3 is at least the page count minus one, so all three pages stay alive while
        // swiping.
        viewPager.setOffscreenPageLimit(3);

        pagerAdapter = new VideoMusicActivity.MusicPagerAdapter(getSupportFragmentManager(), fragments);
        viewPager.setAdapter(pagerAdapter);
        viewPager.setCurrentItem(0);

        // The first page view is logged here because the page listener is attached only later, in
        // initTabs.
        Analytics.getInstance().logEvent("online_music_view", "uid", ServiceLocator.get(UgcDraftService.class).getCurrentUid(), "from", musicFrom);
    }

    /**
     * Serves the fixed fragment list to both the ViewPager and the tab strip, which shows each
     * fragment's tab name as plain text.
     */
    private class MusicPagerAdapter extends FragmentStatePagerAdapter implements PagerSlidingTab.PagerTabProvider
    {
        private List<MusicChooseFragment> fragments;

        public MusicPagerAdapter(FragmentManager fm, List<MusicChooseFragment> fragments)
        {
            super(fm);
            this.fragments = fragments;
        }

        @Override
        public int getCount()
        {
            return fragments.size();
        }

        @Override
        public Fragment getItem(int position)
        {
            return fragments.get(position);
        }

        @Override
        public PagerSlidingTab.TabStyle getTabStyle()
        {
            return PagerSlidingTab.TabStyle.TEXT;
        }

        @Override
        public String getPageTitle(int position)
        {
            return fragments.get(position).getTabName();
        }

        @Override
        public int getPageIconResId(int position)
        {
            // -1 means no icon, matching the text-only tab style.
            return -1;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position)
        {
            // The state adapter may hand a saved bundle to the fragment; its class loader is set
            // to the one that loaded Fragment before the fragment unpacks it.
            Object obj = super.instantiateItem(container, position);
            try
            {
                // 通过反射给Fragment保存的状态设置ClassLoader
                Field mSavedState = Fragment.class.getDeclaredField("mSavedFragmentState");
                mSavedState.setAccessible(true);
                Bundle bundle = (Bundle)mSavedState.get(obj);
                if (bundle != null)
                {
                    bundle.setClassLoader(Fragment.class.getClassLoader());
                }
            }
            catch (Exception e)
            {
                // A reflection failure is only logged; the fragment is still returned.
                Logger.instance.error(this, "instantiateItem error", e);
            }
            return obj;
        }
    }

    private void removeMusicFragment()
    {
        // Looks up the overlay by the saved tag and clears the tag in the same step, so a second
        // back press does not try to remove it again.
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        Fragment localFragment = fragmentManager.findFragmentByTag(currentMusicTag);
        transaction.remove(localFragment);
        currentMusicTag = null;
        // A state-loss commit lets this run even after the activity state has been saved.
        transaction.commitAllowingStateLoss();

        // Emptying and hiding the container shows the tab pages again.
        fragmentContainer.removeAllViews();
        fragmentContainer.setVisibility(View.GONE);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMusicClassShowEvent(TabInfo info)
    {
        if (info != null)
        {
            // Views left from an earlier overlay are cleared before the new fragment is added.
            fragmentContainer.removeAllViews();
            fragmentContainer.setVisibility(View.VISIBLE);
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            MusicChooseFragment fragment = MusicChooseFragment.newInstance(maxRecordTime, info.tabId, info.name, musicFrom);
            // The category name is both the fragment tag and the back stack name;
            // removeMusicFragment uses it to find the fragment.
            currentMusicTag = info.name;

            transaction.add(R.id.fragment_container, fragment, currentMusicTag);
            // Putting the transaction on the back stack lets the default back handling pop it too.
            transaction.addToBackStack(currentMusicTag);
            transaction.show(fragment);
            transaction.commitAllowingStateLoss();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMusicSearchShowEvent(MusicSearchShowEvent event)
    {
        if (event != null)
        {
            fragmentContainer.removeAllViews();
            fragmentContainer.setVisibility(View.VISIBLE);
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            // The tag joins the event's music type with "Search"; only clickMusicType chooses the
            // search id.
            currentMusicTag = event.musicType + "Search";
            // -4 is also the fallback when clickMusicType is none of -1, -2 or -3.
            int searchType = -4;
            if (event.clickMusicType == -1)
            {
                searchType = -4;// 热门帖子title
            }
            else if (event.clickMusicType == -2)
            {
                searchType = -5;// 本地音乐title
            }
            else if (event.clickMusicType == -3)
            {
                searchType = -6;// 已用音乐title
            }
            MusicChooseFragment fragment = MusicChooseFragment.newInstance(maxRecordTime, searchType, currentMusicTag, musicFrom);
            transaction.add(R.id.fragment_container, fragment, currentMusicTag);
            transaction.addToBackStack(currentMusicTag);
            transaction.show(fragment);
            transaction.commitAllowingStateLoss();
        }
    }
}
