/*
 * Hosts the app's start screen. It sets a language-specific splash background and asks
 * OperateManager for the "language" resource. Unless a presenter was set during that request, it
 * creates a SplashPresenter to run the splash. Back presses and teardown go to whichever
 * WelcomePresenter is held, and that presenter ends the screen by starting MainActivity and
 * finishing this activity. Starting the IM service and creating the shortcut are posted as a
 * runnable, so onCreate returns first.
 */
package com.uc.vadda.welcome;

import android.app.Activity;
import android.os.Bundle;
import android.widget.RelativeLayout;

import com.uc.vadda.R;
import com.uc.vadda.common.BaseActivity;
import com.uc.vadda.common.BaseApplication;
import com.uc.vadda.manager.NavigationUtils;
import com.uc.vadda.operate.OperateManager;
import com.uc.vadda.manager.ShortcutHelper;
import com.uc.vadda.welcome.splash.SplashPresenter;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class WelcomeActivity extends BaseActivity {
    private Activity activity;
    private RelativeLayout rootLayout;
    private WelcomePresenter presenter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setFullScreen();
        super.onCreate(savedInstanceState);
        activity = this;
        setContentView(R.layout.activity_splash);
        initSplash();
        postStartup();
    }

    private void initSplash() {
        // Only "hi" and "pa" get their own backgrounds; any other language keeps the layout's
        // default.
        rootLayout = (RelativeLayout) findViewById(R.id.root);
        String language = Locale.getDefault().getLanguage();
        if ("hi".equals(language)) {
            rootLayout.setBackgroundDrawable(getResources().getDrawable(R.drawable.splash_bg_hi));
        } else if ("pa".equals(language)) {
            rootLayout.setBackgroundDrawable(getResources().getDrawable(R.drawable.splash_bg_pa));
        }
        // First run: the "language" A/B resource may put the language picker in place of the
        // splash; its presenter then leads on to MainActivity.
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("activity", this);
        OperateManager.getInstance().request("language", params);
        // A presenter set during the request means the language picker owns the screen
        // (LanguageAbTestAction calls setPresenter), so no splash presenter is created.
        if (presenter != null) {
            return;
        }
        // initialize inner presenter here
        SplashPresenter pst = new SplashPresenter(this, rootLayout);
        pst.initData();
        setPresenter(pst);
    }

    private void postStartup() {
        // Posting to the decor view runs this on the main thread after onCreate has returned.
        getWindow().getDecorView().post(new Runnable() {
            @Override
            public void run() {
                NavigationUtils.startImService(BaseApplication.getAppContext());
                ShortcutHelper.createShortcut(activity);
            }
        });
    }

    public void setPresenter(WelcomePresenter presenter) {
        this.presenter = presenter;
    }

    @Override
    public void onBackPressed() {
        // A presenter that returns true consumes the press; false falls through to the default
        // handling, which finishes the activity.
        if (presenter != null) {
            if (!presenter.handleBackPressed())
                super.onBackPressed();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (presenter != null) {
            presenter.release();
        }
    }
}
