/*
 * Runs the splash phase. It requests a splash from SplashManager and arms a 600 ms timeout; when
 * onShow arrives it cuts that to 200 ms while the poster loads. A poster that arrives within 200
 * ms is shown with a skip countdown. A timeout, a late or null bitmap, or the manager's onSkip
 * lead to skipSplash instead. Each exit goes through the overridden startMain, which detaches the
 * listener and cancels the countdown timer and any pending skipTask before launching MainActivity.
 */
package com.uc.vadda.welcome.splash;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Handler;
import android.view.View;
import android.widget.RelativeLayout;

import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.uc.base.route.Router;
import com.uc.vadda.R;
import com.uc.vadda.common.BaseApplication;
import com.uc.vadda.common.PageRoutes;
import com.uc.vadda.manager.startup.StartupTimer;
import com.uc.vadda.splash.SplashManager;
import com.uc.vadda.util.ImageLoaderManager;
import com.uc.vadda.util.log.Logger;
import com.uc.vadda.welcome.WelcomePresenter;

import java.util.Timer;
import java.util.TimerTask;

public class SplashPresenter extends WelcomePresenter {
    private SplashView splashView;
    private Activity hostActivity;
    private RelativeLayout rootLayout;
    private final long initialDelay = 0;
    private final long imageTimeout = 200;
    private final long splashTimeout = 600;
    /**
     * Timer.cancel is permanent, so this timer cannot be scheduled again after startMain.
     */
    private Timer timer = new Timer();
    private Handler handler = new Handler();
    private int countdown;
    private boolean finished;
    private long loadStartTime;
    private boolean bitmapShown;

    public SplashPresenter(Activity activity, RelativeLayout rootLayout) {
        super(activity);
        this.hostActivity = activity;
        this.rootLayout = rootLayout;
    }

    @Override
    public void initData() {
        super.initData();

        StartupTimer.markWelcomeStart();

        // request splash.
        SplashManager.getInstance().requestSplash();

        // skip splash if nothing arrives within {splashTimeout} ms.
        handler.postDelayed(timeoutTask, splashTimeout);

        SplashManager.getInstance().setListener(new SplashManager.Callback2() {
            @Override
            public void onShow() {
                // onShow is ignored once a skip has begun or an image is already up.
                if (finished || bitmapShown) {
                    return;
                }
                // This swaps the rest of the 600 ms wait for a 200 ms image budget, counted from
                // this point.
                handler.removeCallbacks(timeoutTask);
                handler.postDelayed(timeoutTask, imageTimeout);

                // load splash, skip if timeout
                ImageLoaderManager.getInstance().loadImageDirect(SplashManager.getInstance().getPoster(), ImageLoaderManager.buildOptions(), new ImageLoadingListener() {
                    @Override
                    public void onLoadingStarted(String s, View view) {
                        loadStartTime = System.currentTimeMillis();
                    }

                    @Override
                    public void onLoadingFailed(String s, View view, FailReason failReason) {
                    }

                    @Override
                    public void onLoadingComplete(String s, View view, Bitmap bitmap) {
                        // A slow load, such as 250 ms (not under 200), and a null bitmap are both
                        // dropped here; timeoutTask, whether still pending or already run, handles
                        // the skip.
                        if (System.currentTimeMillis() - loadStartTime < imageTimeout && bitmap != null) {
                            handler.removeCallbacks(timeoutTask);
                            showSplashImage(bitmap);
                        }
                    }

                    @Override
                    public void onLoadingCancelled(String s, View view) {
                    }
                });
            }

            @Override
            public void onSkip() {
                handler.removeCallbacks(timeoutTask);
                skipSplash();
            }
        });
    }

    Runnable timeoutTask = new Runnable() {
        @Override
        public void run() {
            Logger.logObject("Splash", "skip splash because of loading image timeout or bitmap is null --- " + (System.currentTimeMillis() - loadStartTime));
            skipSplash();
        }
    };

    private void showSplashImage(Bitmap bitmap) {
        bitmapShown = true;
        splashView = new SplashView(hostActivity);
        splashView.setPresenter(this);
        rootLayout.setBackgroundColor(hostActivity.getResources().getColor(R.color.white));
        rootLayout.addView(splashView);

        // Only whole seconds count: a duration of 3500 ms gives 3, and anything under 1000 ms
        // gives 0.
        countdown = (int) (SplashManager.getInstance().getDuration() / 1000);
        // With no countdown there is no skip label, and MainActivity starts on the handler's next
        // turn.
        if (countdown == 0) {
            splashView.setSkipVisible(false);
            handler.postDelayed(skipTask, initialDelay);
        } else {
            splashView.setSkipVisible(true);
            splashView.setSkipCountdown(countdown);
            // The first tick comes one second after showing and then one each second, so a
            // countdown of 3 shows 3, 2, 1 and starts MainActivity on the third tick.
            timer.schedule(countdownTask, 1000, 1000);
        }
        splashView.setSplashBitmap(bitmap);

        // record event.
        SplashManager.getInstance().recordShown();
    }

    TimerTask countdownTask = new TimerTask() {
        @Override
        public void run() {
            // Timer callbacks run on the timer's own thread, so the countdown and the view update
            // are posted to the handler.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    countdown -= 1;
                    if (countdown <= 0) {
                        startMain(true);
                    } else {
                        splashView.setSkipCountdown(countdown);
                    }
                }
            });
        }
    };

    Runnable skipTask = new Runnable() {
        @Override
        public void run() {
            startMain(true);
        }
    };

    private void skipSplash() {
        // Setting finished first stops a later onShow from loading an image.
        finished = true;
        // startMain clears this flag, so it selects between an animated, posted start and an
        // immediate start without animation.
        if (BaseApplication.enabled) {
            handler.postDelayed(skipTask, initialDelay);
        } else {
            startMain(false);
        }
    }

    @Override
    public void startMain(boolean animate) {
        // Detaches the listener and stops the countdown and any posted skipTask before
        // MainActivity is launched.
        SplashManager.getInstance().clearListener();
        timer.cancel();
        handler.removeCallbacks(skipTask);
        super.startMain(animate);
        StartupTimer.markWelcomeEnd();
    }

    private void openDetail() {
        // MainActivity is started first; then the splash's type and URL are passed to Router along
        // with the splash page name.
        startMain(true);
        String type = SplashManager.getInstance().getType();
        String url = SplashManager.getInstance().getUrl();
        Router.route(hostActivity, type, url, PageRoutes.PageName.splash.toString());
    }

    void onSkipClicked() {
        startMain(true);
        SplashManager.getInstance().recordClick("skip");
    }

    void onImageClicked() {
        openDetail();
        SplashManager.getInstance().recordClick("image");
    }

    @Override
    public boolean handleBackPressed() {
        // back closes the splash once its image is shown; before that it is ignored.
        if (bitmapShown) {
            startMain(true);
        }
        return true;
    }
}
