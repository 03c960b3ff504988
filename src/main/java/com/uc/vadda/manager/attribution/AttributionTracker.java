/*
 * Starts AppsFlyer install attribution for allowed app ids and sends the first install conversion
 * data to the app's server. start runs only while "af_conversion_cata_saved" is false, "af_enable"
 * is not 0 and the stored app id begins with an allowed prefix. It registers this object as the
 * conversion listener. Conversion data that arrives is built into a JSON object, encrypted and
 * posted, logged to Analytics, and the saved flag is then set so later launches skip tracking. The
 * other callbacks only log.
 */
package com.uc.vadda.manager.attribution;

import android.text.TextUtils;

import com.appsflyer.AppsFlyerConversionListener;
import com.appsflyer.AppsFlyerLib;
import com.uc.vadda.common.Analytics;
import com.uc.vadda.common.AppConfig;
import com.uc.vadda.common.BaseApplication;
import com.uc.vadda.network.ApiUrls;
import com.uc.vadda.network.HttpException;
import com.uc.vadda.network.HttpManager;
import com.uc.vadda.network.RequestParams;
import com.uc.vadda.util.AesCipher;
import com.uc.vadda.util.log.Logger;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class AttributionTracker implements AppsFlyerConversionListener {

    private static final String TAG = AttributionTracker.class.getSimpleName();

    /**
     * Matched with startsWith against the stored "appid", so any id beginning with this prefix is
     * allowed too.
     */
    private static final String [] allowedApps = {
            "com.uc.vadda.app.gp",
    };

    public void start() {
        // Tracking is turned off by an "af_enable" value of exactly 0.
        if (AppConfig.getBoolean("af_conversion_cata_saved", false) || AppConfig.getInt(
                "af_enable") == 0 || !isAllowedApp()) {
            return;
        }

        try {
            // Collection settings are applied before init so they hold from the first tracking
            // call.
            AppsFlyerLib.getInstance().setCollectIMEI(false);
            AppsFlyerLib.getInstance().setCollectAndroidID(false);

            // init registers this listener before startTracking, so the conversion callbacks reach
            // this class.
            AppsFlyerLib.getInstance().init("YOUR_APPSFLYER_DEV_KEY", this);
            AppsFlyerLib.getInstance().startTracking(BaseApplication.getInstance());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private boolean isAllowedApp() {
        String appId = AppConfig.readValue("appid");
        // A missing or empty app id counts as not allowed.
        if (TextUtils.isEmpty(appId)) {
            return false;
        }

        for (String s : allowedApps) {
            if (appId.startsWith(s)) {
                return true;
            }
        }

        return false;
    }

    @Override
    public void onInstallConversionDataLoaded(Map<String, String> stringStringMap) {
        // Ignores conversion data delivered after it has already been saved.
        if (AppConfig.getBoolean("af_conversion_cata_saved", false)) {
            return;
        }

        // A null map leaves the flag unset, so the next start tracks again.
        if (stringStringMap != null) {
            JSONObject jsonObject = new JSONObject();
            for (String key : stringStringMap.keySet()) {
                String value = stringStringMap.get(key);
                try {
                    // A key that put rejects is skipped and the remaining keys are kept.
                    jsonObject.put(key, value);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            String jsonStr = jsonObject.toString();
            Logger.logObject(TAG, "onInstallConversionDataLoaded jsonObject=" + jsonStr);
            sendInstallData(jsonStr);
            Analytics.getInstance()
                    .logEvent("af_install_conversion_data", "af_install_conversion_data", jsonStr);
            // Set right after the post is started rather than on its success, so a failed upload
            // is not repeated.
            AppConfig.putBoolean("af_conversion_cata_saved", true);
        }
    }

    @Override
    public void onInstallConversionFailure(String s) {
        Logger.logObject(TAG, "onInstallConversionFailure s=" + s);
    }

    @Override
    public void onAppOpenAttribution(Map<String, String> stringStringMap) {
        if (stringStringMap != null) {
            Logger.logObject(TAG, "onAppOpenAttribution map=" + stringStringMap.toString());
        }
    }

    @Override
    public void onAttributionFailure(String s) {
        Logger.logObject(TAG, "onAttributionFailure s=" + s);
    }

    private void sendInstallData(String data) {
        RequestParams params = RequestParams.createDefault();
        // The JSON text is encrypted with AesCipher and sent as the URL parameter "data".
        params.addUrlParam("data", AesCipher.encrypt(data));
        HttpManager.getInstance()
                .postAsync(ApiUrls.buildApiUrl(ApiUrls.appsFlyerInstallPath), params, new HttpManager.ResponseHandler() {
                    @Override
                    public boolean onData(String s) {
                        Logger.logObject(TAG, "dataBackFlow response=" + s);
                        return false;
                    }

                    // Errors are dropped with no retry while the saved flag stays set.
                    @Override
                    public void onError(HttpException e) {

                    }
                });
    }
}
