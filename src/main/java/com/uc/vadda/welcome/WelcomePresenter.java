/*
 * Base presenter for the welcome screen. Subclasses share startMain, which launches MainActivity
 * and finishes the host, and inherit a background config fetch, a release that does nothing and a
 * back handler that declines the press.
 */
package com.uc.vadda.welcome;

import android.app.Activity;
import android.content.Intent;

import com.uc.base.async.AsyncTask2;
import com.uc.vadda.R;
import com.uc.vadda.common.BaseApplication;
import com.uc.vadda.manager.ConfigManager;
import com.uc.vadda.ui.MainActivity;

public class WelcomePresenter {
    protected Activity activity;

    public WelcomePresenter(Activity activity) {
        this.activity = activity;
    }

    public void startMain(boolean animate) {
        Intent intent = new Intent(activity, MainActivity.class);
        activity.startActivity(intent);
        if (animate) {
            activity.overridePendingTransition(R.anim.alpha_show, R.anim.alpha_hide);
        }
        // SplashPresenter.skipSplash reads this flag to choose between a posted, animated start
        // and an immediate one.
        BaseApplication.enabled = false;
        activity.finish();
    }

    public void initData() {
        // The config fetch runs as an AsyncTask2 task, off the main thread, so the welcome screen
        // is not held up.
        AsyncTask2.fromRunnable(new Runnable() {
            @Override
            public void run() {
                ConfigManager configManager = new ConfigManager();
                configManager.fetchConfig();
            }
        }).execute();
    }

    public void release() {
    }

    public boolean handleBackPressed() {
        return false;
    }
}
