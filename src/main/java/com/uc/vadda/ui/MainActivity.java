/*
 * Hosts the main screen: a DrawerLayout whose left drawer receives a MeFragment, and a
 * MainPageLayout driven by its MainPagePresenter. onCreate runs a long chain of startup work and
 * queues further jobs on a main-thread Handler. Lifecycle callbacks start and stop the presenter
 * and offer to restore an interrupted recording. On a return to the foreground after
 * feedRefreshInterval, they ask the presenter to refresh. EventBus events update tab red dots and
 * the rating prompt, and a back press closes the drawer or needs a second press within two seconds
 * to finish.
 */
package com.uc.vadda.ui;

import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.View;
import android.widget.Toast;

import com.garbeto.media.facade.record.RecordSegment;
import com.uc.M9Secure;
import com.uc.vadda.R;
import com.uc.vadda.blocklist.BlockService;
import com.uc.vadda.common.Analytics;
import com.uc.vadda.common.AppConfig;
import com.uc.vadda.common.BaseApplication;
import com.uc.vadda.common.BaseFragmentActivity;
import com.uc.vadda.core.ServiceLocator;
import com.uc.vadda.core.ugc.RecordVideoInfo;
import com.uc.vadda.core.ugc.UgcDraftService;
import com.uc.vadda.entity.event.FollowNewVideoEvent;
import com.uc.vadda.entity.event.UGCVideoLikeEvent;
import com.uc.vadda.manager.CrashReporter;
import com.uc.vadda.manager.DialogManager;
import com.uc.vadda.manager.IntentDispatcher;
import com.uc.vadda.manager.InstallReferrerHandler;
import com.uc.vadda.manager.NavigationUtils;
import com.uc.vadda.manager.OnlineTimeTracker;
import com.uc.vadda.manager.OpenSourceHolder;
import com.uc.vadda.manager.attribution.AttributionTracker;
import com.uc.vadda.manager.location.LocationService;
import com.uc.vadda.manager.login.LoginManager;
import com.uc.vadda.manager.startup.StartupTimer;
import com.uc.vadda.mediaplayer.apollo.ApolloInitializer;
import com.uc.vadda.mediaplayer.preload.PreloadTaskManager;
import com.uc.vadda.operate.OperateManager;
import com.uc.vadda.rating.RatingPrompt;
import com.uc.vadda.stats.UpgradeManager;
import com.uc.vadda.ui.me.MeFragment;
import com.uc.vadda.ui.ugc.UgcUtils;
import com.uc.vadda.util.FileUtils;
import com.uc.vadda.util.KeyboardUtil;
import com.uc.vadda.util.SharedPrefsHelper;
import com.uc.vadda.util.log.Logger;
import com.ucweb.vmate.feed.MainPageLayout;
import com.ucweb.vmate.feed.MainPagePresenter;

import java.util.HashMap;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Main activity. Contains two parts: mainContent and drawer.
 */
public class MainActivity extends BaseFragmentActivity implements DrawerLayout.DrawerListener, View.OnClickListener {

    private final String tag = "MainActivity";
    /* modules #BEGIN */
    private DrawerLayout drawerLayout;
    private MainPagePresenter presenter;
    /**
     * Created in onCreate on the main thread, so every Runnable posted here runs on the UI thread
     * after the current callback returns.
     */
    private Handler handler; // use handler to post all background jobs
    private RatingPrompt ratingPrompt;
    private UpgradeManager upgradeManager;
    /* modules #END */
    private long lastBackPressTime = 0;
    /**
     * True until the first onStart, which only records a timestamp instead of checking the refresh
     * interval.
     */
    private boolean firstStart = true;
    /**
     * Set just before the nav button opens the drawer so onDrawerOpened can log click versus
     * slide; cleared on every open and close.
     */
    private boolean openedByClick = false;
    /**
     * Lets onWindowFocusChanged report startup only on the first focus gain.
     */
    private boolean firstFocus = true;
    /** Controls how frequent the feed refresh is triggered (after App switching back to the foreground state) */
    private int feedRefreshInterval;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Logger.logVerbose(tag, "onCreate");
        StartupTimer.recordHotStart();
        setContentView(R.layout.activity_main);
        handler = new Handler();
        OpenSourceHolder.reset();
        getWindow().setFormat(PixelFormat.TRANSLUCENT);

        Analytics.getInstance().initSink();
        NavigationUtils.startPushService(this, "main_activity_on_create");

        // on launch
        upgradeManager = new UpgradeManager(this);
        upgradeManager.onLaunch();

        // stat open
        int nOpenCount = AppConfig.getInt("app_open_count");
        // -1 is treated as no stored count, so the first open stores 1; a stored 4 becomes 5.
        nOpenCount = nOpenCount != -1 ? nOpenCount + 1 : 1;
        AppConfig.putInt("app_open_count", nOpenCount);

        InstallReferrerHandler installReferrerHandler = new InstallReferrerHandler(this);
        installReferrerHandler.checkFirstInstall();

        // initViews creates the presenter, which onResume, onPause and onDestroy use without null
        // checks, so it has to run here.
        initViews();
        loadFeedRefreshTime();

        // Paired with unregister in onDestroy; from here on the two @Subscribe methods below
        // receive events on the main thread.
        EventBus.getDefault().register(this);
        // Handles the launching intent; intents delivered later to this instance go through
        // onNewIntent.
        handleIntent(getIntent());

        installReferrerHandler.reportInstall();
        startBackgroundTasks();
        CrashReporter.getInstance().reportStats(false);
        BlockService.getInstance().release();
        LoginManager.refreshUserInfo();
        OpenSourceHolder.reportOpenSource();
        ApolloInitializer.init(BaseApplication.getAppContext());
        ratingPrompt = new RatingPrompt();

        OperateManager.getInstance().fetchRemoteConfigs();
        UgcUtils.registerPreloadSwitch();
        LocationService.getInstance().startTracking();

        postConfigSync();
    }

    /**
     * The stored value is in seconds and becomes milliseconds, so 30 gives 30000; zero or negative
     * falls back to 600000 ms, ten minutes.
     */
    private void loadFeedRefreshTime() {
        feedRefreshInterval = AppConfig.getInt("feed_refresh_time");
        if (feedRefreshInterval <= 0) {
            feedRefreshInterval = 10 * 60 * 1000;
        } else {
            feedRefreshInterval *= 1000;
        }
    }

    private void postConfigSync() {
        // Posting through the decor view runs the sync on the UI thread after onCreate returns;
        // localStore is set only after syncToStore has run.
        getWindow().getDecorView().post(new Runnable() {
            @Override
            public void run() {
                AppConfig.syncToStore();
                AppConfig.localStore = true;
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Paired with denyMobileDownload in onPause, so mobile downloads are allowed only while
        // the activity is resumed.
        upgradeManager.allowMobileDownload();
        restoreRecordState();
        // Both jobs are delayed on the main handler, the keyboard hide by 100 ms and the rating
        // check by 500 ms, so they run after resume finishes.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                KeyboardUtil.hideKeyboard(MainActivity.this);
            }
        }, 100);
        presenter.start();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                ratingPrompt.checkAndShow(MainActivity.this);
            }
        }, 500);
    }

    @Override
    protected void onPause() {
        super.onPause();
        upgradeManager.denyMobileDownload();
        // presenter.stop pairs with presenter.start in onResume.
        presenter.stop();
        HashMap<String, Object> params = new HashMap<>();
        // Sends the test_abtest request with an empty parameter map each time the activity pauses.
        OperateManager.getInstance().request("test_abtest", params);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Same dispatch as onCreate for an intent delivered to the running instance, followed by a
        // fresh open-source report.
        handleIntent(intent);
        OpenSourceHolder.reportOpenSource();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Runs on every onStart, including returns from the background, which is when the feed
        // refresh check applies.
        trackOnlineTime();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (firstFocus) {
            firstFocus = false;
            StartupTimer.reportStartup();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only requestCode 1 with RESULT_OK switches the presenter to scene 1; any other result
        // goes to the superclass.
        if (requestCode == 1 && resultCode == RESULT_OK) {
            presenter.setScene(1);
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * handle intent from outside an this app
     */
    private void handleIntent(Intent intent) {
        if (intent != null) {
            IntentDispatcher dispatcher = new IntentDispatcher(this, intent);
            dispatcher.handleIntent();
        }
    }

    /**
     * Restore recording state.
     */
    private void restoreRecordState() {
        // Only state 1 leads to a prompt. Missing info or a null clip list returns without
        // changing the state, so the check repeats on the next onResume.
        int state = SharedPrefsHelper.getInt("pre_key_record_state", 0);
        if (state == 1) {
            String json = SharedPrefsHelper.getString("pre_key_record_info", "{}");
            RecordVideoInfo recordVideoInfo = RecordVideoInfo.fromJson(json);
            if (recordVideoInfo != null) {
                List<RecordSegment> segmentList = recordVideoInfo.clips;
                if (segmentList != null) {
                    for (int i = 0; i < segmentList.size(); i++) {
                        RecordSegment recordSegment = segmentList.get(i);
                        // A single segment file without content clears the state and skips the
                        // prompt.
                        if (!FileUtils.hasContent(recordSegment.path)) {
                            SharedPrefsHelper.putInt("pre_key_record_state", 0);
                            return;
                        }
                    }
                } else {
                    return;
                }
            } else {
                return;
            }
            // Reached only when every clip has content, which includes an empty clip list.
            Analytics.getInstance().logEvent("ugc_video_generate",
                    "action", "show_restore_record",
                    "uid", ServiceLocator.get(UgcDraftService.class).getUserId());
            new DialogManager(this).showQuitConfirm(getString(R.string.ugc_restore_record_tips),
                    new DialogManager.ActionListener() {
                        @Override
                        public void onConfirm() {
                            SharedPrefsHelper.putInt("pre_key_record_state", 0);
                        }

                        @Override
                        public void onRestore() {
                            // Restoring leaves the state at 1, and onDismiss with isRestoring true
                            // does not clear it either.
                            openRecord();
                            Analytics.getInstance().logEvent("ugc_video_generate",
                                    "action", "click_restore_record",
                                    "uid", ServiceLocator.get(UgcDraftService.class).getUserId());
                        }

                        @Override
                        public void onDismiss(boolean isRestoring) {
                            if (!isRestoring) {
                                // Dismissing without restoring discards the pending recording just
                                // as confirm does.
                                SharedPrefsHelper.putInt("pre_key_record_state", 0);
                            }
                        }
                    });
        }
    }

    private void startBackgroundTasks() {

        // All three jobs run on the main handler: the library-load log after 3 s, and the drawer
        // fragment and attribution tracker after onCreate returns.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                Analytics.getInstance().logEvent("debug", "m9", String.valueOf(M9Secure.libLoaded));
            }
        }, 3000);
        // drawer handler
        handler.post(drawerRunnable);
        // attribution handler
        handler.post(new Runnable() {
            @Override
            public void run() {
                AttributionTracker attributionTracker = new AttributionTracker();
                attributionTracker.start();
            }
        });
    }

    @Override
    protected void onDestroy() {
        Logger.logVerbose(tag, "onDestroy");
        if (handler != null) {
            // Only drawerRunnable is removed, in case it is still pending when the activity is
            // destroyed.
            handler.removeCallbacks(drawerRunnable);
        }
        PreloadTaskManager.getInstance().release();
        EventBus.getDefault().unregister(this);
        presenter.destroy();
        LocationService.getInstance().stopTracking();
        // super.onDestroy runs last, after the presenter and trackers are released.
        super.onDestroy();
    }

    private void initViews() {
        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        // ARGB black with alpha 0x33, about 20% opacity, dims the content behind an open drawer.
        drawerLayout.setScrimColor(0x33000000);
        drawerLayout.setDrawerListener(this);

        MainPageLayout mainPageLayout = (MainPageLayout) findViewById(R.id.flyt_main_content);
        // The presenter belongs to the layout; this activity receives its clicks, including the
        // nav drawer button.
        presenter = mainPageLayout.getPresenter();
        presenter.setClickListener(this);
        presenter.create(null);
    }

    private void openRecord() {
        // Falls back to "UGCVideoFeed" when there is no presenter to supply the current scene.
        String entrance = "UGCVideoFeed";
        if (presenter != null) {
            entrance = presenter.getCurrentScene();
        }
        NavigationUtils.openVideoRecord(this, entrance);
    }

    /**
     * Left empty without calling super, so no instance state, including fragment state, is written
     * to outState.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
    }

    @Override
    public void onBackPressed() {
        handleBackPress();
    }

    public void handleBackPress() {
        if (drawerLayout.isDrawerOpen(Gravity.LEFT)) {
            drawerLayout.closeDrawer(Gravity.LEFT);
        } else {
            // For example, a press at t=10000 with 0 stored shows the toast and stores 10000; a
            // press at 11500 is 1500 ms later and finishes; one at 12500 would show the toast
            // again.
            if (System.currentTimeMillis() - lastBackPressTime > 2000) {
                Toast.makeText(this,
                        R.string.exit_tip2,
                        Toast.LENGTH_SHORT).show();
                lastBackPressTime = System.currentTimeMillis();
            } else {
                finish();
            }
        }
    }

    /**
     * Each run creates a new MeFragment, tagged with its simple class name, and adds it to the
     * left drawer container.
     */
    private Runnable drawerRunnable = new Runnable() {
        @Override
        public void run() {
            FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
            MeFragment meFragment = new MeFragment();
            fragmentTransaction.add(R.id.left_drawer, meFragment, meFragment.getClass().getSimpleName());
            fragmentTransaction.show(meFragment);
            fragmentTransaction.commit();
        }
    };

    @Override
    public void onDrawerSlide(View drawerView, float slideOffset) {

    }

    @Override
    public void onDrawerStateChanged(int newState) {
    }

    @Override
    public void onDrawerOpened(View drawerView) {
        // openedByClick is true only when the nav button opened the drawer; otherwise the open is
        // logged as a slide.
        Analytics.getInstance().logEvent("menu", "entry", "me_menu", "open_type", openedByClick ? "click" : "slide");
        openedByClick = false;
    }

    @Override
    public void onDrawerClosed(View drawerView) {
        openedByClick = false;
    }

    /**
     * Shows or hides the red dot on the drawer button of the main page layout.
     */
    public void setMenuDotVisible(boolean visible) {
        if (presenter != null) {
            presenter.setMenuDotVisible(visible);
        }
    }

    /**
     * Close main activity drawer.
     */
    public void closeDrawer() {
        if (drawerLayout.isDrawerOpen(Gravity.LEFT)) {
            drawerLayout.closeDrawer(Gravity.LEFT);
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            // Only the nav drawer button is handled; it toggles the left drawer. DrawerLayout
            // throws IllegalArgumentException when no drawer matches the gravity, and that is
            // printed and ignored.
            case R.id.ivNavDrawer:
                try {
                    if (drawerLayout.isDrawerOpen(Gravity.LEFT)) {
                        drawerLayout.closeDrawer(Gravity.LEFT);
                    } else {
                        openedByClick = true;
                        drawerLayout.openDrawer(Gravity.LEFT);
                    }
                } catch (IllegalArgumentException ex) {
                    ex.printStackTrace();
                }
                break;
        }
    }

    public String getCurrentScene() {
        return presenter.getCurrentScene();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onFollowNewVideoEventMainThread(FollowNewVideoEvent event) {
        if (event != null && presenter != null) {
            // Forwards the tab index and red-dot flag only when both the event and the presenter
            // exist.
            presenter.setSceneState(event.mIndex, event.showRedPoint);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onLikeEventMainThread(UGCVideoLikeEvent event) {
        if (event != null) {
            // A like or unlike updates the rating prompt's state, which checkAndShow consults on
            // resume.
            if (event.mIsLike) {
                ratingPrompt.onVideoLiked();
            } else {
                ratingPrompt.onVideoUnliked();
            }
        }
    }

    /**
     * Track the waiting time when App back to the foreground
     */
    private void trackOnlineTime() {
        // lastMainActivityTime is a static field on OnlineTimeTracker, so its value lives beyond
        // this activity instance.
        if (firstStart) {
            firstStart = false;
            OnlineTimeTracker.lastMainActivityTime = System.currentTimeMillis();
        } else {
            // A stored value of 0 or less skips the refresh check.
            if (OnlineTimeTracker.lastMainActivityTime > 0) {
                // For example, with the default 600000 ms, returning after 11 minutes triggers
                // presenter.dispatchTabEvent(true, 4).
                if (System.currentTimeMillis() - OnlineTimeTracker.lastMainActivityTime > feedRefreshInterval) {
                    if (presenter != null) {
                        presenter.dispatchTabEvent(true, 4);
                    }
                }
            }
            // The timestamp is renewed on every later start, refresh or not, so the gap is
            // measured from the previous onStart and not from when the app went to the background.
            OnlineTimeTracker.lastMainActivityTime = System.currentTimeMillis();
        }
    }
}
