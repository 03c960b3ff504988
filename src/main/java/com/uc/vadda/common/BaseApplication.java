/*
 * Application entry point that starts shared services in a fixed order and then runs the setup for
 * the current process. The static instance and appContext are set first, so the later steps and
 * any code calling getInstance or getAppContext can reach them. The main process sets up
 * analytics, crash log upload, sharing, location, routing, language and operate providers, much of
 * it on AsyncTask2 or delayed TaskScheduler tasks. The upload process only starts the upload SDK,
 * and the channel process adds nothing. The class also keeps the list of live activities that the
 * base activities add and remove.
 */
package com.uc.vadda.common;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.support.multidex.MultiDex;
import android.util.DisplayMetrics;

import com.UCMobile.Apollo.Apollo;
import com.UCMobile.Apollo.MediaPlayer;
import com.facebook.FacebookSdk;
import com.lanreza.rainbow.UploadClient;
import com.valtano.share.OkHttpNetWork;
import com.valtano.share.open.ShareSdk;
import com.uc.base.async.AsyncTask2;
import com.uc.network.lib.NetStateChangeReceiver;
import com.uc.vadda.core.AppBootstrap;
import com.uc.vadda.core.ServiceLocator;
import com.uc.vadda.core.ugc.LogAdapter;
import com.uc.vadda.language.LanguageManager;
import com.uc.vadda.manager.ActivityLifecycle;
import com.uc.vadda.manager.ConfigManager;
import com.uc.vadda.manager.CrashReporter;
import com.uc.vadda.manager.OnlineTimeTracker;
import com.uc.vadda.manager.UgcShareManager;
import com.uc.vadda.manager.UtdidHelper;
import com.uc.vadda.manager.identity.GooglePlayStatus;
import com.uc.vadda.manager.location.LocationResolver;
import com.uc.vadda.manager.location.LocationService;
import com.uc.vadda.manager.startup.StartupTimer;
import com.uc.vadda.operate.OperateManager;
import com.uc.vadda.parallaxbacklayout.ParallaxHelper;
import com.uc.vadda.router.Router;
import com.uc.vadda.splash.SplashOperateAdapter;
import com.uc.vadda.ui.MainActivity;
import com.uc.vadda.ui.ugc.UGCOperateHandler;
import com.uc.vadda.ui.ugc.UgcUtils;
import com.uc.vadda.ui.ugc.edit.LFVideoCoverActivity;
import com.uc.vadda.ui.ugc.edit.LFVideoCutActivity;
import com.uc.vadda.ui.ugc.edit.LFVideoDuetActivity;
import com.uc.vadda.ui.ugc.edit.LFVideoEditActivity;
import com.uc.vadda.ui.ugc.edit.VideoEffectActivity;
import com.uc.vadda.ui.ugc.local.LFVideoCropActivity;
import com.uc.vadda.ui.ugc.record.VideoDoubleRecordActivity;
import com.uc.vadda.ui.ugc.record.VideoMusicActivity;
import com.uc.vadda.ui.ugc.record.VideoMusicBannerActivity;
import com.uc.vadda.ui.ugc.record.VideoRecordActivity;
import com.uc.vadda.ui.ugc.record.config.BannerConfigParser;
import com.uc.vadda.ui.ugc.record.config.EntryConfigParser;
import com.uc.vadda.util.AnalyticsHelper;
import com.uc.vadda.util.DateUtils;
import com.uc.vadda.util.DeviceUtils;
import com.uc.vadda.util.LeakCanaryUtils;
import com.uc.vadda.util.ProcessUtils;
import com.uc.vadda.util.StethoUtils;
import com.uc.vadda.util.TaskScheduler;
import com.uc.vadda.util.log.LogLevel;
import com.uc.vadda.util.log.Logger;
import com.uc.vadda.welcome.abtest.LanguageOperation;
import com.ucweb.vmate.feed.BannerOperator;

import java.util.ArrayList;
import java.util.List;

public class BaseApplication extends Application {
    public static boolean enabled = true;
    protected static BaseApplication instance;
    protected static Context appContext;
    /**
     * Activities in creation order, added and removed by BaseActivity and BaseFragmentActivity;
     * the last element counts as the top.
     */
    protected List<Activity> activityStack = new ArrayList();

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        appContext = this;
        LeakCanaryUtils.install(this);
        StethoUtils.initStetho(this);
        // AppGlobals and AppConfig are set up before anything that reads configuration; initLogger
        // below reads AppConfig.debugEnabled and gPathLog.
        AppGlobals.init(this, false);
        AppConfig.getInstance().init();
        CrashReporter.getInstance().installCrashHandler();

        ConfigManager.applyConfig();
        // init utdid
        UtdidHelper.initUtdid();

        initLogger();

        initActivityCallbacks();

        // At most one branch runs. A process matching none of the three checks gets only the
        // common setup above.
        if (ProcessUtils.isMainProcess()) {
            initMainProcess();
        } else if (ProcessUtils.isChannelProcess()) {
            initChannelProcess();
        } else if (ProcessUtils.isUploadProcess()) {
            initUploadProcess();
        }
    }

    @Override
    protected void attachBaseContext(Context context) {
        super.attachBaseContext(context);
        // Cold start is recorded before MultiDex.install. MultiDex must be installed here, before
        // any class from a secondary dex file is loaded.
        StartupTimer.recordColdStart();
        MultiDex.install(this);
    }

    @Override
    public void onTerminate() {
        // Only the main process registered the network receiver and initialized ServiceLocator, so
        // only it undoes them.
        if (ProcessUtils.isMainProcess()) {
            NetStateChangeReceiver.unregister(this);
            ServiceLocator.release();
        }

        UploadClient.destroy();

        Logger.flush();
        super.onTerminate();
    }

    public static BaseApplication getInstance() {
        return instance;
    }

    public static Context getAppContext() {
        return appContext;
    }

    public void addActivity(Activity activity) {
        activityStack.add(activity);
    }

    /**
     * When the list becomes empty, CrashReporter.reportExit is called. This also happens when an
     * activity that is not in the list is removed while the list is already empty.
     */
    public void removeActivity(Activity activity) {
        if (activityStack.contains(activity)) {
            activityStack.remove(activity);
        }

        if (activityStack.isEmpty()) {
            CrashReporter.getInstance().reportExit();
        }
    }

    public Activity getTopActivity() {
        // Returns null when no activity is live.
        return activityStack.isEmpty() ? null : activityStack.get(activityStack.size() - 1);
    }

    public List<Activity> getActivityStack() {
        // Returns the field itself, so changes a caller makes alter the stack.
        return activityStack;
    }

    private void initMainProcess() {
        NetStateChangeReceiver.register(this);

        // Use lib path
        Apollo.setLoadLibraryFromAppLibPath(true);
        Apollo.updateAppLibPath(this);

        // AnalyticsHelper.init and the share manager run on AsyncTask2 background tasks, so the
        // following steps do not wait for them.
        initAnalytics();
        initCrashReporter();

        ServiceLocator.init();
        initShareSdk();

        com.garbeto.media.facade.tracking.EventReceiverRegistry.getInstance().register(new LogAdapter());

        initUgcShareManager();
        recordScreenSize();

        refreshLocation();

        // Report which share platforms are installed
        reportSharePlatforms();

        registerParallaxBack();
        initFacebook();
        initRouter();

        initCore();

        // Language setup
        LanguageManager.getInstance().loadSelection();

        // Service registration
        registerOperates();

        // Check codec support
        TaskScheduler.getInstance().postDelayed(new Runnable() {
            @Override
            public void run() {
                UgcUtils.checkCodecSupport();
            }
        }, 3000L);

        reportPlayServicesStatus();

    }

    /**
     * Adds nothing beyond the shared setup in onCreate.
     */
    private void initChannelProcess() {
    }

    private void initUploadProcess() {
        AppBootstrap.initUploadSdk(this, AppConfig.debugEnabled);
    }

    private void initAnalytics() {
        AsyncTask2.fromRunnable(new Runnable() {
            @Override
            public void run() {
                AnalyticsHelper.getInstance().init(BaseApplication.getAppContext());
            }
        }).execute();
    }

    private void initCrashReporter() {
        // CrashReporter is marked initialized now, while the stored logs are uploaded three
        // seconds later on TaskScheduler.
        CrashReporter.getInstance().initialized = true;
        TaskScheduler.getInstance().postDelayed(new Runnable() {
            @Override
            public void run() {
                CrashReporter.getInstance().uploadLogs();
            }
        }, 3000L);
    }

    private void initShareSdk() {
        ShareSdk.sdkInitialize(getAppContext(), new OkHttpNetWork(getAppContext()));
    }

    private void initUgcShareManager() {
        AsyncTask2.fromRunnable(new Runnable() {
            @Override
            public void run() {
                UgcShareManager.init(BaseApplication.getAppContext());
            }
        }).execute();
    }

    private void reportPlayServicesStatus() {
        AsyncTask2.fromRunnable(new Runnable() {
            @Override
            public void run() {
                GooglePlayStatus.reportPlayServicesStatus(BaseApplication.getAppContext());
            }
        }).execute();
    }

    private void initLogger() {
        // Thread info and borders appear only when AppConfig.debugEnabled is set. Each entry shows
        // two method frames at FULL level, under a tag built from the log path plus "vlog".
        new Logger.Builder()
                .setShowThreadInfo(AppConfig.debugEnabled)
                .setTag(AppConfig.readValue("gPathLog") + "vlog")
                .setMethodCount(2)
                .setLogLevel(LogLevel.FULL)
                .setShowBorder(AppConfig.debugEnabled)
                .build();
    }

    private void initActivityCallbacks() {
        ActivityLifecycle activityLifecycle = ActivityLifecycle.getInstance();
        // OnlineTimeTracker receives activity events through ActivityLifecycle, which is
        // registered with the application at the end of this method.
        activityLifecycle.addCallback(new OnlineTimeTracker());
        activityLifecycle.addCallback(new ActivityLifecycle.ActivityLifecycleCallback() {
            @Override
            public void onActivityStarted(Activity activity) {
            }

            @Override
            public void onActivityStopped(Activity activity) {
                // Whenever any activity stops, the player's global HTTP persistent-connection
                // option is set to "0".
                MediaPlayer.setGlobalOption("rw.global.enable_http_persistent", "0");
            }
        });
        registerActivityLifecycleCallbacks(activityLifecycle);
    }

    private void recordScreenSize() {
        // Stores the display size in pixels only when resources and metrics exist; a 1080x1920
        // portrait screen stores height 1920 and width 1080.
        if (BaseApplication.this.getResources() != null && BaseApplication.this.getResources().getDisplayMetrics() != null) {
            DisplayMetrics displayMetrics = BaseApplication.this.getResources().getDisplayMetrics();
            AppConfig.putInt("screen_height", displayMetrics.heightPixels);
            AppConfig.putInt("screen_width", displayMetrics.widthPixels);
        }
    }

    private void refreshLocation() {
        // LocationResolver refreshes on TaskScheduler, while LocationService refreshes on the
        // calling thread.
        TaskScheduler.getInstance().post(new Runnable() {
            @Override
            public void run() {
                LocationResolver.getInstance(BaseApplication.getAppContext())
                        .refresh();
            }
        });

        // Refresh location
        LocationService.getInstance().refreshLocation();
    }

    private void registerParallaxBack() {
        // ParallaxHelper's lifecycle callbacks are registered from a background task, and those
        // callbacks only see lifecycle events that happen after registration. The listed activity
        // classes are then passed to addBesidesActivity.
        AsyncTask2.fromRunnable(new Runnable() {
            @Override
            public void run() {
                registerActivityLifecycleCallbacks(ParallaxHelper.getInstance());
                ParallaxHelper.getInstance().addBesidesActivity(MainActivity.class);
                ParallaxHelper.getInstance().addBesidesActivity(VideoRecordActivity.class);
                ParallaxHelper.getInstance().addBesidesActivity(VideoMusicActivity.class);
                ParallaxHelper.getInstance().addBesidesActivity(LFVideoEditActivity.class);
                ParallaxHelper.getInstance().addBesidesActivity(VideoEffectActivity.class);
                ParallaxHelper.getInstance().addBesidesActivity(LFVideoCoverActivity.class);
                ParallaxHelper.getInstance().addBesidesActivity(LFVideoCropActivity.class);
                ParallaxHelper.getInstance().addBesidesActivity(LFVideoCutActivity.class);
                ParallaxHelper.getInstance().addBesidesActivity(VideoDoubleRecordActivity.class);
                ParallaxHelper.getInstance().addBesidesActivity(LFVideoDuetActivity.class);
                ParallaxHelper.getInstance().addBesidesActivity(VideoMusicBannerActivity.class);
            }
        }).execute();

    }

    private void initFacebook() {
        FacebookSdk.sdkInitialize(this.getApplicationContext());
    }

    private void initRouter() {
        Router.init(BaseApplication.getInstance());
    }

    private void initCore() {
        AppBootstrap.initCore(this, AppConfig.debugEnabled);
    }

    private void reportSharePlatforms() {
        // Report at most once per day
        if (DateUtils.today() == null || !DateUtils.today().equals(AppConfig.readValue("last_report_platform_date"))) {
            // The date is saved before the delayed task runs, so a second start on the same day
            // skips the report even if the first task has not run yet.
            AppConfig.writeValue("last_report_platform_date", DateUtils.today());
            TaskScheduler.getInstance().postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Each installed-package check becomes 1 or 0 and is passed to logEvent as
                    // key/value pairs, which Analytics turns into the text "1" or "0".
                    boolean fbEnabled = DeviceUtils.isPackageInstalled(appContext, "com.facebook.katana");
                    boolean waEnabled = DeviceUtils.isPackageInstalled(appContext, "com.whatsapp");
                    boolean msgEnabled = DeviceUtils.isPackageInstalled(appContext, "com.facebook.orca");
                    boolean sitEnabled = DeviceUtils.isPackageInstalled(appContext, "com.lenovo.anyshare.gps");
                    boolean liEnabled = DeviceUtils.isPackageInstalled(appContext, "jp.naver.line.android");
                    boolean insEnabled = DeviceUtils.isPackageInstalled(appContext, "com.instagram.android");
                    boolean vidEnabled = DeviceUtils.isPackageInstalled(appContext, "com.lanreza.vidmate");
                    boolean twiEnabled = DeviceUtils.isPackageInstalled(appContext, "com.twitter.android");
                    boolean hiEnabled = DeviceUtils.isPackageInstalled(appContext, "com.bsb.hike");
                    Analytics.getInstance().logEvent("share_platform_install",
                            "fb", fbEnabled? 1 : 0,
                            "wa", waEnabled? 1 : 0,
                            "msg", msgEnabled? 1 : 0,
                            "sit", sitEnabled? 1 : 0,
                            "li", liEnabled? 1 : 0,
                            "ins", insEnabled? 1 : 0,
                            "vid", vidEnabled? 1 : 0,
                            "twi", twiEnabled? 1 : 0,
                            "hi", hiEnabled? 1 : 0);
                }
            }, 5000L);
        }
    }

    private void registerOperates() {
        // Registers one provider per key with OperateManager. Analytics also reads
        // OperateManager.getResCodes for its abtest_tag pair.
        OperateManager.getInstance().registerProvider("splash", new SplashOperateAdapter());
        OperateManager.getInstance().registerProvider("discover", new BannerOperator());
        OperateManager.getInstance().registerProvider("video_preload", new UGCOperateHandler());
        OperateManager.getInstance().registerProvider("music", new BannerConfigParser());
        OperateManager.getInstance().registerProvider("language", new LanguageOperation());
        OperateManager.getInstance().registerProvider("record_entry", new EntryConfigParser());
    }

}
