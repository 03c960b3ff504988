/*
 * Public entry point to the update flow, delegating to one UpdateTask per instance. onLaunch
 * detects a first launch by a missing appcreatever key. A first launch records the installed
 * version and registers the device; later launches run the automatic update check. Both send an
 * analytics event.
 */
package com.uc.vadda.stats;

import android.app.Activity;

import com.uc.vadda.common.AppConfig;
import com.uc.vadda.util.AnalyticsHelper;

public class UpgradeManager {

    private UpdateTask task;

    public UpgradeManager(Activity activity) {
        task = new UpdateTask(activity);
    }

    public void onLaunch() {
        // First launch after install: remember the version and register the device
        if (AppConfig.readValue("appcreatever") == null) {
            AppConfig.writeValue(
                    "appcreatever",
                    AppConfig.readValue("appver"));

            task.reportDeviceInfo(false);

            UpdateReporter.reportSetup();

            AnalyticsHelper.getInstance().sendEvent("setup",
                    AppConfig.readValue("appid"),
                    AppConfig.readValue("appver"));
        } else {
            task.checkUpdate();

            UpdateReporter.reportSignin();

            AnalyticsHelper.getInstance().sendEvent("signin",
                    AppConfig.readValue("appid"),
                    AppConfig.readValue("appver"));
        }
    }

    public void checkUpdateManually() {
        task.requestUpdateInfo(true);
    }

    public void markUpdateTime() {
        UpdateUtils.saveUpdateTime();
    }

    /**
     * The mobile-download setting only affects later automatic checks, through shouldAutoUpdate.
     */
    public void denyMobileDownload() {
        task.setAllowMobile(false);
    }

    public void allowMobileDownload() {
        task.setAllowMobile(true);
    }
}
