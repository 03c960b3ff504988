/*
 * Base for activities that host support fragments. It repeats BaseActivity's handling of status
 * bar, locale, activity stack and CrashReporter foreground flag. It also sets the parallax edge
 * mode for two screens and passes every activity result to the Facebook login callback manager,
 * plus code 512 to Google sign-in. On the first onStart it applies fitsSystemWindows, and only
 * when no fragments are attached.
 */
package com.uc.vadda.common;

import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.ViewGroup;

import com.uc.vadda.language.LanguageManager;
import com.uc.vadda.manager.CrashReporter;
import com.uc.vadda.manager.DialogManager;
import com.uc.vadda.manager.login.GoogleAuthManager;
import com.uc.vadda.manager.login.LoginManager;
import com.uc.vadda.parallaxbacklayout.ParallaxBack;
import com.uc.vadda.parallaxbacklayout.ParallaxHelper;
import com.uc.vadda.parallaxbacklayout.widget.ParallaxBackLayout;
import com.uc.vadda.ui.ugc.author.UGCAuthorActivity;
import com.uc.vadda.ui.ugc.videodetail.VideoDetailActivity;
import com.uc.vadda.util.DeviceUtils;
import com.uc.vadda.util.StatusBarUtils;

import java.util.List;

@ParallaxBack
public class BaseFragmentActivity extends FragmentActivity {

    protected Resources resources;
    protected DialogManager activityHelper;
    protected boolean resumed;
    protected Handler handler;
    /**
     * Makes applyFitSystemWindows do its work only on the first onStart, not each time the
     * activity comes back to the foreground.
     */
    private boolean insetsApplied = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Does nothing when no ParallaxBackLayout is attached to this activity.
        setParallaxEdgeMode();
        StatusBarUtils.applyStatusBarStyle(this);

        resources = getResources();
        activityHelper = new DialogManager(this);
        // Bound explicitly to the main looper, whatever thread the activity is created on.
        handler = new Handler(Looper.getMainLooper());

        BaseApplication.getInstance().addActivity(this);

        //Language setup
        LanguageManager.getInstance().applyLocale(this);
    }

    @Override
    protected void onStart() {
        super.onStart();
        CrashReporter.getInstance().setForeground(true);

        // Called after super.onStart, so it sees the fragments present at the first start.
        applyFitSystemWindows();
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
        BaseApplication.getInstance().removeActivity(this);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        LanguageManager.getInstance().applyLocale(this);
    }

    protected Handler getHandler() {
        return handler;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Every result goes to the Facebook callback manager, whatever the request code.
        LoginManager.getFacebookCallbackManager().onActivityResult(requestCode, resultCode, data);

        if (requestCode == 512) {
            GoogleAuthManager.getInstance().handleLoginResult(this, data);
        }
    }

    //处于fragment中的页面，让fragment决定fitSystemBars
    private void applyFitSystemWindows() {
        if (insetsApplied)
            return;
        insetsApplied = true;

        // Fullscreen activities are left alone, and so is the root when any fragment is attached.
        if (!DeviceUtils.isFullScreen(this)) {
            List<Fragment> fragments = getSupportFragmentManager().getFragments();
            if (fragments == null || fragments.isEmpty()) {
                ViewGroup rootLayout = (ViewGroup) findViewById(android.R.id.content);
                if (rootLayout != null && rootLayout.getChildAt(0) != null)
                    rootLayout.getChildAt(0).setFitsSystemWindows(true);
            }
        }
    }

    private void setParallaxEdgeMode() {
        if (ParallaxHelper.getParallaxBackLayout(this) != null) {
            // Only these two screens get EDGE_MODE_DEFAULT; the others keep the mode the layout
            // already has.
            if (this instanceof VideoDetailActivity ||
                    this instanceof UGCAuthorActivity) {
                ParallaxHelper.getParallaxBackLayout(this).setEdgeMode(ParallaxBackLayout.EDGE_MODE_DEFAULT);
            }
        }
    }
}
