/*
 * Home screen view that hosts three feed pages (follow, recommend, discover) in a ViewPager driven
 * by a tab strip, plus a record entry button that can carry a guide bubble. onFinishInflate
 * creates the MainPagePresenter, wires the record buttons, may schedule the guide, and then builds
 * the pages and registers the upload listener. On a page change, the old page is told it is hidden
 * and the new one that it is shown, the tab is logged, and the record button slides back into
 * view. The guide field is shared by the click handlers, upload events and the slide animation;
 * whichever of them dismisses the guide first sets it to null, so the others skip it.
 */
package com.ucweb.vmate.feed;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.uc.vadda.R;
import com.uc.vadda.common.Analytics;
import com.uc.vadda.common.AppConfig;
import com.uc.vadda.common.BaseApplication;
import com.uc.vadda.core.ServiceLocator;
import com.uc.vadda.core.ugc.UgcDraftService;
import com.uc.vadda.manager.GuideManager;
import com.uc.vadda.manager.NavigationUtils;
import com.uc.vadda.manager.guide.GuideBackgroud;
import com.uc.vadda.manager.guide.UgcGuide;
import com.uc.vadda.manager.login.LoginManager;
import com.uc.vadda.ui.ugc.UgcUtils;
import com.uc.vadda.ui.ugc.UgcVideoEvent;
import com.uc.vadda.ui.ugc.record.entry.EntryStyles;
import com.uc.vadda.ui.ugc.uploadhead.UploadHeaderView;
import com.uc.vadda.util.DensityUtil;
import com.uc.vadda.widgets.PagerSlidingTab;
import com.uc.vadda.widgets.easing.EasingFactory;

import java.util.ArrayList;
import java.util.List;

/**
 * 主页UI视图
 */
public class MainPageLayout extends FrameLayout implements View.OnClickListener {
    /**
     * Created in onFinishInflate before anything else, because the drawer button and the page
     * scroll listeners both receive it.
     */
    private MainPagePresenter presenter = null;
    private ImageButton navDrawerButton;
    private ImageButton navRecordButton;
    private ImageView recordButton;
    private UgcGuide guide;

    /**
     * Chooses the bottom record button (true) or the navigation-bar record button (false) as the
     * record entry; animateRecordButton also checks it before showing or hiding the guide.
     */
    private boolean guideEnabled = true;

    private ViewPager viewPager;
    private PagerSlidingTab tabStrip;
    /**
     * Index into tabItems of the selected page; it starts at 1, the recommend page, and
     * onPageSelected updates it only after switchPage has read the old value.
     */
    private int currentPage = 1;
    /**
     * Order set in setupPages: 0 follow, 1 recommend, 2 discover; getCurrentScene, switchPage and
     * followListener rely on these indices.
     */
    private List<TabItem2> tabItems = new ArrayList<>();

    private MainFollowPresenter followPresenter; // 关注
    private FeedListPresenter feedPresenter;     // 推荐
    private MainDiscoverPresenter discoverPresenter; // 发现
    private MainDiscoverView discoverView;
    private MainFollowView followView;

    /**
     * Last accepted visibility of the record button; it starts true, so a first
     * animateRecordButton(true) returns at once.
     */
    private boolean lastShown = true;
    /**
     * True while a slide animation runs; requests arriving meanwhile are dropped, not queued.
     */
    private boolean animating;
    /**
     * Distance in pixels the record button moves down when hidden; set from 108dp in
     * onFinishInflate.
     */
    private int recordOffset;

    private MainFollowView.FollowCallback followListener = new MainFollowView.FollowCallback() {
        @Override
        public boolean shouldDeferRefresh() {
            return false;
        }

        // Retrying from the follow page smoothly switches the pager to index 1, the recommend
        // page.
        @Override
        public void onRetry() {
            // 跳到推荐tab
            viewPager.setCurrentItem(1, true);
        }
    };

    public MainPageLayout(Context context) {
        super(context);
    }

    public MainPageLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MainPageLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override protected void onFinishInflate() {
        super.onFinishInflate();

        // Must run before the listeners below and before setupPages, which both hand out this
        // presenter.
        presenter = new MainPagePresenter(this, getContext());

        navDrawerButton = (ImageButton) findViewById(R.id.ivNavDrawer);
        navDrawerButton.setOnClickListener(presenter);

        tabStrip = (PagerSlidingTab) findViewById(R.id.tabs_home);
        viewPager = (ViewPager) findViewById(R.id.vp_home);

        recordButton = (ImageView) findViewById(R.id.ivRecord);
        navRecordButton = (ImageButton) findViewById(R.id.ivNavRecord);

        // Without codec support both record entries are hidden and get no listeners or guide, and
        // setupPages registers no scroll listeners.
        if (!UgcUtils.isCodecSupported()) {
            recordButton.setVisibility(GONE);
            navRecordButton.setVisibility(GONE);
        } else {
            Analytics.getInstance().logEvent("ugc_video", "action", "show_main_btn", "entry_style",
                EntryStyles.getMainBgStyle(), "uid", ServiceLocator.getService(UgcDraftService.class).getUserId(), "refer", "home_bottom");
            recordButton.setOnClickListener(this);
            navRecordButton.setOnClickListener(this);

            // 导航栏隐藏录制入口, 录制入口一直可见
            if (guideEnabled) {
                // Guide mode: only the bottom record button stays visible.
                navRecordButton.setVisibility(GONE);
                if (GuideManager.isRecordBtnGuideNeeded()) {
                    // Runs after 500 ms; the runnable reads the button's window location and
                    // measured size, which hold real values only once the button has been laid
                    // out.
                    recordButton.postDelayed(new Runnable() {
                        @Override public void run() {
                            guide = new UgcGuide(getContext());
                            // The new-user text is chosen when the stored app version equals the
                            // version recorded at first install.
                            if (AppConfig.readValue("appver").equals(AppConfig.readValue("first_install"))) {
                                guide.setText(R.string.guide_record_new_user);
                            } else {
                                guide.setText(R.string.guide_record_old_user);
                            }
                            guide.setIcon(recordButton, R.drawable.ugc_icon_record_big_highlight);
                            guide.setArrow(GuideBackgroud.ArrowSide.BOTTOM, GuideBackgroud.ArrowAlign.CENTER, 0);
                            guide.setOnClickListener(new OnClickListener() {
                                @Override public void onClick(View v) {
                                    // Other paths (button clicks, upload message 1) may already
                                    // have hidden the guide and set it to null.
                                    if (guide != null) {
                                        guide.hide(true);
                                        guide = null;
                                    }
                                    NavigationUtils.openVideoRecordWithMusic(getContext(), "", "home_btm_toast", null);
                                    Analytics.getInstance().logEvent("ugc_video", "action", "click_main_tips", "entry_style",
                                        EntryStyles.getMainTipsStyle(), "uid",
                                        ServiceLocator.getService(UgcDraftService.class).getUserId(), "refer", "home_btm_toast");
                                }
                            });

                            int[] loc = new int[2];
                            recordButton.getLocationInWindow(loc);
                            // Anchor is the button's horizontal centre and a quarter of its height
                            // above its top: loc (500, 1800) with a 120x120 button gives (560,
                            // 1770).
                            guide.positionViews(loc[0] + recordButton.getMeasuredWidth() / 2, loc[1] - recordButton.getMeasuredHeight() / 4);
                            addView(guide);
                            guide.show();
                            GuideManager.setRecordBtnGuideShown(true);
                            Analytics.getInstance().logEvent("ugc_video", "action", "show_main_tips", "entry_style",
                                EntryStyles.getMainTipsStyle(), "uid",
                                ServiceLocator.getService(UgcDraftService.class).getUserId(), "refer", "home_btm_toast");
                            Analytics.getInstance().logEvent("ugc_video", "action", "show_record_toast",
                                "uid", ServiceLocator.getService(UgcDraftService.class).getUserId(), "entry_style", EntryStyles.getMainTipsStyle(), "refer", "home_btm");
                        }
                    }, 500);
                }
            } else {
                // Non-guide mode: the bottom button is hidden and the navigation-bar button is the
                // entry.
                recordButton.setVisibility(GONE);

                if (GuideManager.isRecordBtnGuideNeeded()) {
                    navRecordButton.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            guide = new UgcGuide(getContext());
                            if (AppConfig.readValue("appver").equals(AppConfig.readValue("first_install"))) {
                                guide.setText(R.string.guide_record_new_user);
                            } else {
                                guide.setText(R.string.guide_record_old_user);
                            }
                            guide.setIcon(navRecordButton, R.drawable.btn_nav_record_highlight);
                            guide.setArrow(GuideBackgroud.ArrowSide.TOP, GuideBackgroud.ArrowAlign.END, DensityUtil.dpToPx(getContext(), 16));
                            guide.setOnClickListener(new OnClickListener() {
                                @Override public void onClick(View v) {
                                    if (guide != null) {
                                        guide.hide(true);
                                        guide = null;
                                    }
                                    NavigationUtils.openVideoRecordWithMusic(getContext(), "", "home_top_tips", null);
                                }
                            });
                            addView(guide);

                            int[] loc = new int[2];
                            navRecordButton.getLocationInWindow(loc);
                            // Anchor y is the button's vertical centre but never less than its
                            // full height: at window top (y 0) with height 96 this gives max(48,
                            // 96) = 96.
                            guide.positionViews(loc[0] + navRecordButton.getMeasuredWidth() / 2, Math.max(loc[1] + navRecordButton.getMeasuredHeight() / 2, navRecordButton.getMeasuredHeight()));
                            guide.show();
                            GuideManager.setRecordBtnGuideShown(true);
                            Analytics.getInstance().logEvent("ugc_video", "action", "show_record_toast", "uid", ServiceLocator.getService(UgcDraftService.class).getUserId(), "refer", "home_top");
                        }
                    }, 500);
                }
            }
        }

        // recordOffset times the animated value (0 to 1) becomes the button's translationY.
        recordOffset = DensityUtil.dpToPx(getContext(), 108);

        // setupPages must run before initUploadListener, whose handler uses feedPresenter.
        setupPages();
        initUploadListener();
    }

    // 监听视频上传事件
    private void initUploadListener(){
        // Messages 3 and 6 pass the event's videos to the recommend presenter; message 1 shows the
        // guest bind popup on the top activity and dismisses the guide; other messages are
        // ignored.
        UploadHeaderView head = (UploadHeaderView) findViewById(R.id.ugc_uploading_layout);
        head.setVideoEventListener(new UploadHeaderView.VideoEventListener() {
            @Override public void onVideoEvent(UgcVideoEvent event) {
                switch (event.getMsg()) {
                    case 3:
                        feedPresenter.updateWithItems(event.getVideos());
                        break;
                    case 6:
                        feedPresenter.syncVideoDetail(event.getVideos());
                        break;
                    case 1:
                        LoginManager.showGuestBindPopupDelayed(
                            BaseApplication.getInstance().getTopActivity());
                        if (guide != null) {
                            guide.hide(true);
                            guide = null;
                        }
                        break;
                }
            }
        });
    }

    private void setupPages() {
        // Pages are inflated without a parent; TabAdapter adds each one to the pager's container
        // when it is instantiated.
        followView = (MainFollowView) inflate(getContext(), R.layout.main_feed_follow, null);
        followView.setCallback(followListener);
        followPresenter = followView.getPresenter();
        tabItems.add(followView);

        FeedListView recommend = (FeedListView) inflate(getContext(), R.layout.ugc_video_feed_fragment, null);
        feedPresenter = recommend.getPresenter();
        tabItems.add(recommend);

        discoverView = (MainDiscoverView) inflate(getContext(), R.layout.main_feed_discover, null);
        discoverPresenter = discoverView.getPresenter();
        tabItems.add(discoverView);

        // The presenter receives the pages' scroll events only when recording is available.
        if (UgcUtils.isCodecSupported()) {
            followPresenter.setScrollListener(presenter);
            feedPresenter.setScrollListener(presenter);
            discoverPresenter.setScrollListener(presenter);
        }

        // With three pages, a limit of 2 keeps every page in range of any selected page, so all
        // three stay instantiated.
        viewPager.setOffscreenPageLimit(2);
        TabAdapter adapter = new TabAdapter(tabItems);

        viewPager.setAdapter(adapter);
        viewPager.setCurrentItem(currentPage);

        // The strip must start on the same page as the pager, index 1.
        tabStrip.setViewPager(viewPager, currentPage);
        tabStrip.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrollStateChanged(int state) {
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(final int position) {
                // Called before currentPage changes so that it receives the previous page as
                // fromPage.
                switchPage(currentPage, position);
                currentPage = position;
                // Choosing the follow page also snaps the strip to tab 0 without smooth scrolling.
                if (position == 0) {
                    scrollToTab(0, false);
                }

                // The tab name is logged 350 ms later; position is captured as final, and the
                // empty-list check and catch keep the delayed log from throwing.
                postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            if (tabItems == null || tabItems.isEmpty()) {
                                return;
                            }

                            TabItem2 tabItem = tabItems.get(position);
                            if (tabItem != null) {
                                Analytics.getInstance().logEvent("ugc_video_tab",
                                    "tab_name", tabItem.getTabTitle());
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }, 350);

                // Uses the updated currentPage: the follow page reports exposure, and the discover
                // page gets onRefreshed.
                if (currentPage == 0 && followView.getPresenter() != null) {
                    followView.getPresenter().reportExposure();
                } else if (currentPage == 2 && discoverView != null) {
                    discoverView.onRefreshed();
                }

                // Any page change brings the record button back; this does nothing if it is
                // already shown or mid-animation.
                animateRecordButton(true);
            }
        });

        tabStrip.setOnTabClickListener(new PagerSlidingTab.OnTabClickListener() {
            @Override
            public void onTabClick(View v, int pos) {
                try {
                    if (tabItems == null || tabItems.isEmpty()) {
                        return;
                    }

                    TabItem2 tabItem = tabItems.get(pos);
                    if (tabItem != null) {
                        // The tapped page learns whether it is already the current page, with
                        // source 3.
                        tabItem.onTabVisibilityChanged(pos == currentPage, 3);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Only valid after onFinishInflate, since the three presenters are set in setupPages.
     */
    public void pauseAll() {
        followPresenter.stop();
        feedPresenter.stop();
        discoverPresenter.stop();
    }

    public void resumeAll() {
        followPresenter.start();
        feedPresenter.start();
        discoverPresenter.start();
    }

    /**
     * Each page is its own key object: instantiateItem returns the view itself, so
     * isViewFromObject compares by identity. The adapter shares the layout's tabItems list.
     */
    private static class TabAdapter extends PagerAdapter implements PagerSlidingTab.PagerTabProvider {
        private List<TabItem2> tabs;

        public TabAdapter(List<TabItem2> tabs) {
            this.tabs = tabs;
        }

        @Override
        public int getCount() {
            return tabs.size();
        }

        @Override
        public int getPageIconResId(int position) {
            return -1;
        }

        @Override
        public boolean isViewFromObject(View page, Object object) {
            return page == object;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            View page = (View) tabs.get(position);
            container.addView(page);
            // A FeedListView page has its presenter's create(null) called every time the pager
            // instantiates it.
            if (page instanceof FeedListView) {
                ((FeedListView) page).getPresenter().create(null);
            }

            return tabs.get(position);
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Removes the view found by position in the list, not the passed object; both are the
            // same view.
            container.removeView((View) tabs.get(position));
        }

        @Override
        public PagerSlidingTab.TabStyle getTabStyle() {
            return PagerSlidingTab.TabStyle.POINT_TEXT;
        }

        @Override
        public String getPageTitle(int position) {
            // The strip shows getTitle, while the analytics log uses getTabTitle.
            return tabs.get(position).getTitle();
        }
    }

    private void switchPage(int fromPage, int toPage) {
        // Only acts once setupPages has built the pages and when the page really changes; every
        // entry in tabItems must implement FeedActions or the cast throws.
        if (followView != null && discoverView != null && fromPage != toPage) {
            ((FeedActions) tabItems.get(fromPage)).onPageHidden();
            ((FeedActions) tabItems.get(toPage)).onPageShown();
        }
    }

    public String getCurrentScene() {
        String ref;
        switch (currentPage) {
            case 0:
                ref = followView.getScene(); break;
            case 1:
                ref = feedPresenter.getRefer(); break;
            case 2:
                ref = discoverView.getScene(); break;
            // Any currentPage outside 0 to 2 falls back to this default scene.
            default: ref = "UGCVideoFeed";
        }

        return ref;
    }

    public void selectPage(int pageIndex) {
        // Only indices 1 to size-1 that differ from the current page are honored, so index 0
        // (follow) is ignored here.
        if (pageIndex != currentPage && pageIndex > 0 && pageIndex < tabItems.size()) {
            viewPager.setCurrentItem(pageIndex);
        }
    }

    public void scrollToTab(int index, boolean smooth) {
        // A non-smooth scroll always goes through; a smooth scroll is skipped when the tab is
        // already current.
        if (tabStrip != null && (!smooth || index != currentPage)) {
            tabStrip.scrollToTab(index, smooth);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ivRecord:
                // The refer value is read before the guide is cleared below, so a click while the
                // guide is showing is tagged as coming from the toast.
                NavigationUtils.openVideoRecordWithMusic(getContext(), "", guide == null ? "home_btm" : "home_btm_toast", null);
                Analytics.getInstance().logEvent("ugc_video", "action", "click_main_btn", "entry_style",
                    EntryStyles.getMainBgStyle(), "uid", ServiceLocator.getService(UgcDraftService.class).getUserId(), "refer", guide == null ? "home_btm" : "home_btm_toast");

                if (guide != null) {
                    guide.hide(true);
                    guide = null;
                }
                break;
            case R.id.ivNavRecord:
                NavigationUtils.openVideoRecordWithMusic(getContext(), "", guide == null ? "home_top" : "home_top_toast", null);

                // 消除提示
                if (guide != null) {
                    guide.hide(true);
                    guide = null;
                }
                break;
            default:
                break;
        }
    }

    protected void animateRecordButton(final boolean show) {
        // Repeated requests for the same state, or any request during a running animation, are
        // dropped.
        if (animating || lastShown == show) {
            return;
        }

        animating = true;
        lastShown = show;

        // Showing animates 1 to 0 (from recordOffset down to no offset), hiding animates 0 to 1;
        // with recordOffset 324 px, a value of 0.5 puts the button 162 px down.
        ValueAnimator va = ValueAnimator.ofFloat(show ? 1f : 0f, show ? 0f : 1f);
        va.setDuration(500);
        va.setInterpolator(EasingFactory.create(9));
        va.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                float v = (float) valueAnimator.getAnimatedValue();
                recordButton.setTranslationY(v * recordOffset);
            }
        });
        va.addListener(new Animator.AnimatorListener() {
            @Override public void onAnimationStart(Animator animation) {
                // The guide follows the button: it is hidden without animation when the button
                // hides and shown again when the button returns.
                if (guide != null && guideEnabled) {
                    if (!show) {
                        guide.hide(false);
                    } else {
                        guide.show();
                    }
                }
            }

            @Override
            public void onAnimationEnd(Animator animator) {
                // Clearing the flag on both end and cancel is what lets later requests through;
                // otherwise the button would stay in one state.
                animating = false;
            }

            @Override
            public void onAnimationCancel(Animator animator) {
                animating = false;
            }

            @Override
            public void onAnimationRepeat(Animator animator) {

            }
        });
        va.start();
    }

    public void setMenuDotVisible(boolean visible) {
        // Swaps the drawer icon between the red-dot and plain versions.
        navDrawerButton.setImageResource(visible ? R.drawable.btn_nav_menu_red : R.drawable.btn_nav_menu);
    }

    public MainPagePresenter getPresenter() {
        return presenter;
    }

    /**
     * 主页的Tab页面
     */
    public interface TabItem2 {
        /**
         * Title shown on the tab strip.
         */
        String getTitle();
        /**
         * Name logged for the "ugc_video_tab" event.
         */
        String getTabTitle();
        /**
         * Called on a tab click with source 3, and through dispatchTabEvent with the caller's
         * source.
         */
        void onTabVisibilityChanged(boolean visible, int source);
    }

    /**
     * Forwards to the current page; any exception, such as a call before the pages exist, is
     * swallowed and printed only when AppConfig.debugEnabled is set.
     */
    public void dispatchTabEvent(boolean visible, int source) {
        try {
            tabItems.get(currentPage).onTabVisibilityChanged(visible, source);
        } catch (Exception e) {
            if (AppConfig.debugEnabled) {
                e.printStackTrace();
            }
        }
    }

}
