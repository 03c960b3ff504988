// Stand-in for the AppsFlyer attribution SDK (com.appsflyer.AppsFlyerLib, not served on Maven
// Central), an ad-attribution service that is not rebuilt. No attribution server knows this
// install, so startTracking reports it, on the main thread, as an organic install with the
// package's first install time and whether this is the first launch.
package com.appsflyer;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;
import java.util.Map;

public class AppsFlyerLib {

    private static final AppsFlyerLib instance = new AppsFlyerLib();

    private AppsFlyerConversionListener listener;

    public static AppsFlyerLib getInstance() {
        return instance;
    }

    /**
     * IMEI collection is never switched on or off here; the real SDK uses this setting to decide
     * whether it collects the IMEI.
     */
    public void setCollectIMEI(boolean collect) {
    }

    public void setCollectAndroidID(boolean collect) {
    }

    /**
     * devKey is ignored in this stub, unlike AppsFlyer, which identifies the app to its servers by
     * this key.
     */
    public AppsFlyerLib init(String devKey, AppsFlyerConversionListener listener) {
        this.listener = listener;
        return this;
    }

    public void startTracking(Application application) {
        final AppsFlyerConversionListener l = listener;
        if (l == null) {
            return;
        }
        SharedPreferences sp = application.getSharedPreferences("appsflyer_store", Context.MODE_PRIVATE);
        boolean firstLaunch = !sp.getBoolean("launched", false);
        sp.edit().putBoolean("launched", true).apply();
        long installTime = 0;
        try {
            installTime = application.getPackageManager()
                    .getPackageInfo(application.getPackageName(), 0).firstInstallTime;
        } catch (PackageManager.NameNotFoundException e) {
            // unknown install time stays 0
        }
        final Map<String, String> data = new HashMap<String, String>();
        data.put("af_status", "Organic");
        data.put("install_time", String.valueOf(installTime));
        data.put("is_first_launch", String.valueOf(firstLaunch));
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                l.onInstallConversionDataLoaded(data);
            }
        });
    }
}
