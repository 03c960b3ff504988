/*
 * Base for plain activities. It applies the status bar style and locale and keeps the activity on
 * BaseApplication's activity stack from onCreate to onDestroy. It also keeps CrashReporter's
 * foreground flag in step with start, resume and pause, and passes Google sign-in results on to
 * GoogleAuthManager.
 */
package com.uc.vadda.common;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import com.uc.vadda.language.LanguageManager;
import com.uc.vadda.manager.CrashReporter;
import com.uc.vadda.manager.DialogManager;
import com.uc.vadda.manager.login.GoogleAuthManager;
import com.uc.vadda.parallaxbacklayout.ParallaxBack;
import com.uc.vadda.util.StatusBarUtils;

@ParallaxBack
public class BaseActivity extends Activity {

    protected Resources resources;
    protected DialogManager activityHelper;
    protected boolean resumed;
    /**
     * Handler on the thread that created the activity; all its pending messages are removed in
     * onDestroy.
     */
    protected Handler handler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        StatusBarUtils.applyStatusBarStyle(this);
        resources = getResources();
        handler = new Handler();
        // Paired with removeActivity in onDestroy; the stack feeds getTopActivity and exit
        // reporting.
        BaseApplication.getInstance().addActivity(this);
        //Language setup
        LanguageManager.getInstance().applyLocale(this);

        activityHelper = new DialogManager(BaseActivity.this);
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        // Runs after the layout is inflated, because only then does the content root have a first
        // child to adjust.
        fitSystemWindows();
    }

    @Override
    protected void onStart() {
        super.onStart();
        CrashReporter.getInstance().setForeground(true);
    }

    @Override
    protected void onResume() {
        super.onResume();
        resumed = true;
        CrashReporter.getInstance().setForeground(true);
    }

    @Override
    protected void onPause() {
        super.onPause();
        resumed = false;
        CrashReporter.getInstance().setForeground(false);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Drops every queued runnable and message so none of them run after the activity is
        // destroyed.
        handler.removeCallbacksAndMessages(null);
        BaseApplication.getInstance().removeActivity(this);
    }

    /**
     * Must be called before setContentView, since Android rejects requestWindowFeature once
     * content has been added.
     */
    protected void setFullScreen() {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        LanguageManager.getInstance().applyLocale(this);
    }

    // Let the first child of the content root fit the system windows
    private void fitSystemWindows() {
        ViewGroup rootLayout = (ViewGroup) findViewById(android.R.id.content);
        if (rootLayout != null && rootLayout.getChildAt(0) != null)
            rootLayout.getChildAt(0).setFitsSystemWindows(true);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 512 is handled as the Google sign-in result; other codes reach only the
        // superclass.
        if (requestCode == 512) {
            GoogleAuthManager.getInstance().handleLoginResult(this, data);
        }
    }
}
