/*
 * Decides whether a splash should show and counts its displays per day. requestSplash asks
 * OperateManager for the "splash" config, stores the item, resets counters in AppConfig when the
 * item or day changes, marks ready and calls notifyShow. setListener also calls notifyShow once
 * ready, so a listener set before or after the result still gets onShow or onSkip. recordShown
 * raises the stored count that notifyShow compares with maxShow.
 */
package com.uc.vadda.splash;

import android.text.TextUtils;

import com.uc.vadda.common.Analytics;
import com.uc.vadda.common.AppConfig;
import com.uc.vadda.util.log.Logger;
import com.uc.vadda.operate.OperateManager;
import com.uc.vadda.operate.ResultCallback;
import com.uc.vadda.util.ImageLoaderManager;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class SplashManager {
    private Callback2 listener;
    private SplashItem splashItem;
    private boolean ready;

    private static class Holder {
        private static SplashManager instance = new SplashManager();
    }

    private SplashManager() {

    }

    public void requestSplash() {
        OperateManager.getInstance().queryConfig("splash", new ResultCallback<SplashItem>() {
            @Override
            public void onResult(int index, SplashItem item) {
                // A null item leaves splashItem as it was, but ready is set either way, so a
                // waiting listener is never left without a callback.
                if (item != null) {
                    splashItem = item;
                    saveSplashState();
                }
                ready = true;
                notifyShow();
            }
        });
    }

    public void preloadImage(String url) {
        if (!TextUtils.isEmpty(url)){
            ImageLoaderManager.getInstance().loadImageDirect(url, ImageLoaderManager.buildOptions(), null);
        }
    }

    private void saveSplashState() {
        if (splashItem != null) {
            String id = AppConfig.readValue("splash_id");
            // A new sub_item_id, or no stored id at all, restarts the count at 0 and stamps today;
            // for the same id a new yyyyMMdd date resets the count, so maxShow caps shows per item
            // per day.
            if (!splashItem.subItemId.equals(id)) {
                AppConfig.writeValue("splash_id", splashItem.subItemId);
                AppConfig.putInt("splash_show_times", 0);
                AppConfig.writeValue("splash_show_date", todayDate());
            } else {
                String showDate = AppConfig.readValue("splash_show_date");
                String today = todayDate();
                if (!today.equals(showDate)) {
                    AppConfig.putInt("splash_show_times", 0);
                    AppConfig.writeValue("splash_show_date", today);
                }
            }
        }
    }

    public static SplashManager getInstance() {
        return Holder.instance;
    }

    public void setListener(Callback2 listener) {
        this.listener = listener;
        if (ready ) {
            notifyShow();
        }
    }

    public void clearListener() {
        this.listener = null;
    }

    private void notifyShow() {
        if (splashItem != null) {
            int showTimes = AppConfig.getInt("splash_show_times");
            Logger.logObject("Splash", "notifyShowSplash --- " + showTimes + " +++ " + splashItem.maxShow);
            // Example: maxShow 3 and a stored count of 2 give onShow; after recordShown the count
            // is 3 and the next check skips. maxShow 0, the JSON default, always skips.
            if (showTimes < splashItem.maxShow && listener != null) {
                listener.onShow();
                return;
            }
        }
        if (listener != null) {
            listener.onSkip();
        }
    }

    public String getPoster() {
        return splashItem == null ? "" : splashItem.poster;
    }

    public long getDuration() {
        return splashItem == null ? 0 : splashItem.duration;
    }

    public String getType() {
        return splashItem == null ? "" : splashItem.type;
    }

    public String getUrl() {
        return splashItem == null ? "" : splashItem.url;
    }

    /**
     * Call only after a splash item is present; both record methods read splashItem without a null
     * check.
     */
    public void recordShown() {
        AppConfig.putInt("splash_show_times", AppConfig.getInt("splash_show_times") + 1);
        Analytics.getInstance().logEvent("splash", "action", "splash_show", "id", splashItem.subItemId);
    }

    public void recordClick(String skip) {
        Analytics.getInstance().logEvent("splash", "action", "splash_click", "id", splashItem.subItemId, "pos", skip);
    }

    private String todayDate() {
        // Locale.ENGLISH keeps the digits ASCII so stored dates compare equal; the date follows
        // the device's default time zone.
        return new SimpleDateFormat("yyyyMMdd", Locale.ENGLISH).format(new Date());
    }

    public interface Callback2 {
        void onShow();
        void onSkip();
    }
}
