/*
 * Builds the settings screen as a list of rows that each open another screen or act in place,
 * several of them logging an analytics event when tapped. onCreate reads the has_new_version extra
 * and hands it to initViews, which wires each row, while loadCacheSize measures cache folders on a
 * background task and wires the clean-cache row only once the total is known. The logout button
 * appears only for a logged-in user, and a main-thread UserEvent subscriber re-checks that state
 * while the page is open. Confirming logout clears the Facebook and app sessions, drops the follow
 * feed cache and closes the page.
 */
package com.uc.vadda.ui.me;

import android.content.Context;
import android.os.Bundle;
import android.text.format.Formatter;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.FacebookSdk;
import com.nostra13.universalimageloader.utils.StorageUtils;
import com.uc.base.async.AsyncTask2;
import com.uc.base.async.Callback2;
import com.uc.vadda.R;
import com.uc.vadda.common.AppConfig;
import com.uc.vadda.common.Analytics;
import com.uc.vadda.common.PageRoutes.PageName;
import com.uc.vadda.common.eventbus.BaseEventBusFragmentActivity;
import com.uc.vadda.core.ServiceLocator;
import com.uc.vadda.core.ugc.UgcDraftService;
import com.uc.vadda.db.dao.FeedCacheManager;
import com.uc.vadda.entity.event.UserEvent;
import com.uc.vadda.language.LanguageManager;
import com.uc.vadda.manager.DialogManager;
import com.uc.vadda.manager.NavigationUtils;
import com.uc.vadda.manager.login.LoginManager;
import com.uc.vadda.stats.UpgradeManager;
import com.uc.vadda.util.FileUtils;
import com.uc.vadda.widgets.header.HeaderView;

import java.io.File;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * 设置页面
 */

public class SettingsActivity extends BaseEventBusFragmentActivity {

    /**
     * Set to this activity in onCreate; the click listeners read it at tap time and pass it to
     * NavigationUtils.
     */
    private Context context;
    private HeaderView headerView;
    private View cleanCacheContainer;
    private TextView cacheSizeText;
    private View checkUpdateContainer;
    private View facebookContainer;
    private View feedbackContainer;
    private View aboutUsContainer;
    /**
     * In-layout banner used by showToast instead of a system Toast; hidden again 2000 ms after
     * each show.
     */
    private View toastContainer;
    private ImageView toastIcon;
    private TextView toastText;
    private Button logoutButton;
    private TextView languageSelectedText;
    /**
     * Red dot on the update row, visible only when the activity was started with has_new_version
     * true.
     */
    private ImageView checkUpdateRedTips;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must be assigned before initViews runs, since the listeners it installs use this field.
        context = this;
        setContentView(R.layout.settings_activity);
        initHeaderView();
        // A missing extra counts as no new version, so the update dot stays hidden.
        initViews(getIntent().getBooleanExtra("has_new_version",false));
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every return to the page, not only on creation, so each visit is logged with
        // islogined set to 1 or 0.
        Analytics.getInstance().logEvent("menu", "action", "menu_show", "islogined", LoginManager.isLoggedIn() ? "1" : "0");

        // Refreshed here rather than in initViews so that a language picked on the language screen
        // shows when the user comes back; relies on initViews having already assigned
        // languageSelectedText.
        languageSelectedText.setText(LanguageManager.getInstance().getCurrentLanguageName());
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    private void initHeaderView() {
        headerView = (HeaderView) findViewById(R.id.title_bar);
        headerView.setBackClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        headerView.setTitleRes(R.string.me_page_settings);
    }

    private void initViews(boolean hasNewVersion) {
        toastContainer = findViewById(R.id.me_settings_toast_container);
        toastIcon = (ImageView) findViewById(R.id.me_settings_toast_icon);
        toastText = (TextView) findViewById(R.id.me_settings_toast_text);
        // Starts the background measurement; its callback later wires the clean-cache row, so taps
        // on that row do nothing until the result arrives.
        loadCacheSize();

        View me_setting_privacy = findViewById(R.id.me_setting_privacy);
        me_setting_privacy.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                NavigationUtils.openPrivacySettings(context);
                Analytics.getInstance().logEvent("menu", "entry", "privacy");
            }
        });
        // Decided once here; unlike the logout button, this row is not updated by
        // onUserEventMainThread.
        me_setting_privacy.setVisibility(LoginManager.isLoggedIn() ? View.VISIBLE : View.GONE);

        checkUpdateContainer = findViewById(R.id.me_settings_check_update_container);
        checkUpdateContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                UpgradeManager upgradeManager = new UpgradeManager(SettingsActivity.this);
                upgradeManager.checkUpdateManually();
                // checkUpdateRedTips is read at tap time, after initViews has assigned it further
                // down. The update time is recorded only while the dot is still showing, so later
                // taps just start another check.
                if (checkUpdateRedTips.getVisibility() == View.VISIBLE) {
                    checkUpdateRedTips.setVisibility(View.GONE);
                    upgradeManager.markUpdateTime();
                }
                Analytics.getInstance().logEvent("menu", "entry", "checkupdate");
            }
        });

        checkUpdateRedTips = (ImageView) findViewById(R.id.check_update_red_tips);
        checkUpdateRedTips.setVisibility(hasNewVersion ? View.VISIBLE : View.GONE);

        facebookContainer = findViewById(R.id.me_settings_facebook_container);
        facebookContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                NavigationUtils.openFacebookPage(context);
                Analytics.getInstance().logEvent("menu", "entry", "likeus");
            }
        });

        feedbackContainer = findViewById(R.id.me_settings_feedback_container);
        feedbackContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                NavigationUtils.openFeedback(context);
                Analytics.getInstance().logEvent("menu", "entry", "feedback");
            }
        });

        aboutUsContainer = findViewById(R.id.me_settings_about_us_container);
        aboutUsContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                NavigationUtils.openAboutUs(context);
            }
        });

        logoutButton = (Button) findViewById(R.id.btn_logout);
        // Same visibility and listener logic as onUserEventMainThread; the two copies must be kept
        // in step.
        if(LoginManager.isLoggedIn()){
            logoutButton.setVisibility(View.VISIBLE);
            logoutButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    logout();
                }
            });
        }else{
            logoutButton.setVisibility(View.GONE);
        }

        findViewById(R.id.me_settings_language).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                NavigationUtils.openLanguageSettings(context);
            }
        });
        languageSelectedText = (TextView) findViewById(R.id.me_settings_language_selected);

        findViewById(R.id.me_setting_notifications).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                NavigationUtils.openNotificationSettings(context);
            }
        });
    }

    private void loadCacheSize() {
        // Both locations are captured here and reused by the clean-cache click handler, so it
        // deletes the same five locations that are summed below.
        final File pathCache = new File(AppConfig.readValue("gPathCache"));
        final File cacheDir = StorageUtils.getCacheDirectory(this);
        AsyncTask2.wrap(new AsyncTask2<Long>() {

            @Override
            protected Long doInBackground() {
                long imageCacheSize = 0;
                if (pathCache != null) {
                    imageCacheSize = FileUtils.getFileSize(cacheDir.getAbsolutePath());
                }
                // The values from getUserId, getDuetDir and getLyricDir are used here as file
                // paths. The clean-cache handler deletes the same three.
                long ugcRecorderPathSize = FileUtils.getFileSize(ServiceLocator.get(UgcDraftService.class).getUserId());
                long ugcTransCodePathSize = FileUtils.getFileSize(pathCache.getAbsolutePath());
                long ugcRecorderMapSize = FileUtils.getFileSize(ServiceLocator.get(UgcDraftService.class).getDuetDir());
                long videoRootPathSize = FileUtils.getFileSize(ServiceLocator.get(UgcDraftService.class).getLyricDir());

                // Total of the five sizes from FileUtils.getFileSize; for example 2000000, 0,
                // 500000, 0 and 0 give 2500000, which onResult formats for display.
                return imageCacheSize + ugcRecorderPathSize + ugcTransCodePathSize + ugcRecorderMapSize + videoRootPathSize;
            }
        }).setCallback(new Callback2<Long>() {
            @Override
            public void onResult(Long result) {
                // sizeText is computed once and captured by the click handler, so the toast always
                // reports the size measured when the page opened, even on a repeat tap.
                final String sizeText = Formatter.formatFileSize(SettingsActivity.this, result);
                cacheSizeText = (TextView) findViewById(R.id.me_settings_clean_cache_size);
                cacheSizeText.setText(sizeText);
                cleanCacheContainer = findViewById(R.id.me_settings_clean_cache_container);
                cleanCacheContainer.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        FileUtils.deleteFile(cacheDir);
                        FileUtils.deleteFile(pathCache);
                        // The three draft-service paths are deleted with the extra false argument,
                        // while cacheDir and pathCache use the one-argument form.
                        FileUtils.deleteFile(new File(ServiceLocator.get(UgcDraftService.class).getUserId()), false);
                        FileUtils.deleteFile(new File(ServiceLocator.get(UgcDraftService.class).getDuetDir()), false);
                        FileUtils.deleteFile(new File(ServiceLocator.get(UgcDraftService.class).getLyricDir()), false);

                        // The label is blanked rather than re-measured after deletion.
                        cacheSizeText.setText("");
                        showToast(sizeText + " " + getString(R.string.settings_clean_cache_done), R.drawable.me_icon_clean_cache);
                        Analytics.getInstance().logEvent("clear_cache", "scene", PageName.setting);
                    }
                });
            }
        }).build().execute();
    }

    private void logout() {
        new DialogManager(this).showLogoutConfirm(new DialogManager.LogoutConfirmListener() {

            @Override
            public void onCancel() {
            }

            @Override
            public void onConfirm() {
                //facebook logout
                if (FacebookSdk.isInitialized()) {
                    // The Facebook SDK's own LoginManager, written out in full because the app's
                    // LoginManager is imported; called only when the SDK has been initialized.
                    com.facebook.login.LoginManager.getInstance().logOut();
                }
                LoginManager.clearUserSession();
                // Removes cached feed entries stored under the UGCVideoFollow scene name.
                FeedCacheManager.getInstance().deleteByScene(PageName.UGCVideoFollow.toString());
                logoutButton.setVisibility(View.GONE);
                Toast.makeText(SettingsActivity.this, R.string.logout_success, Toast.LENGTH_LONG).show();
                Analytics.getInstance().logEvent("user_logout");
                // The Toast shown above stays on screen after the activity finishes.
                SettingsActivity.this.finish();
            }
        });
    }

    /**
     * Shows the banner with the given icon and text, then posts a hide after 2000 ms. Earlier
     * posts are not removed, so with calls at 0 ms and 1500 ms the banner hides at 2000 ms.
     */
    private void showToast(String text, int drawableRes) {
        toastContainer.setVisibility(View.VISIBLE);
        toastIcon.setBackgroundResource(drawableRes);
        toastText.setText(text);
        getHandler().postDelayed(new Runnable() {

            @Override
            public void run() {
                toastContainer.setVisibility(View.GONE);
            }
        }, 2000);
    }

    /**
     * Delivered on the main thread, so it can change the button directly; on each user event it
     * re-runs the logged-in check from initViews and attaches a fresh listener.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onUserEventMainThread(UserEvent event) {
        if(LoginManager.isLoggedIn()){
            logoutButton.setVisibility(View.VISIBLE);
            logoutButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    logout();
                }
            });
        }else{
            logoutButton.setVisibility(View.GONE);
        }
    }
}
