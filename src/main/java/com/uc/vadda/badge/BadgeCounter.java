/*
 * Keeps the launcher icon badge in step with a count saved in AppConfig under
 * "launcher_badger_count", using the Badger that BadgeManager picks; when no Badger is available,
 * each method does nothing and the saved count is left alone.
 */
package com.uc.vadda.badge;

import android.content.Context;

import com.uc.vadda.common.AppConfig;
import com.uc.vadda.common.BaseApplication;

public class BadgeCounter {
    public static void increment() {
        Context context = BaseApplication.getAppContext();
        Badger badger = BadgeManager.getBadger(context);
        if (badger != null) {
            int count = AppConfig.getInt("launcher_badger_count");
            // A saved -1 counts as zero, so the first increment shows 1.
            if (count == -1) count = 0;
            count += 1; // increment one by one
            badger.setCount(count);
            AppConfig.putInt("launcher_badger_count", count);
        }
    }

    public static void decrement() {
        Context context = BaseApplication.getAppContext();
        Badger badger = BadgeManager.getBadger(context);
        if (badger != null) {
            int count = AppConfig.getInt("launcher_badger_count");
            count -= 1; // decrement one by one
            // Stops at zero: a saved 0 gives -1 here, so neither the badge nor the saved value
            // changes.
            if (count >= 0) {
                badger.setCount(count);
                AppConfig.putInt("launcher_badger_count", count);
            }
        }
    }

    public static void clear() {
        Context context = BaseApplication.getAppContext();
        Badger badger = BadgeManager.getBadger(context);
        if (badger != null) {
            badger.reset();
            AppConfig.putInt("launcher_badger_count", 0);
        }
    }
}
