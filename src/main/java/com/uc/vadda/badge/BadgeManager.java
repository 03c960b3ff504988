/*
 * Picks one Badger for the device on first use and caches it in a static field, using
 * double-checked locking. Only SamsungBadger is tried: it is chosen when the current home-screen
 * package matches it, and it is initialized once before being handed out.
 */
package com.uc.vadda.badge;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Build;

import java.util.HashMap;

public class BadgeManager {

    private static Badger instance = null;

    static Badger getBadger(Context context) {
        if (instance == null) {
            synchronized (BadgeManager.class) {
                if (instance == null) {
                    HashMap<String, Object> information = new HashMap<>();
                    information.put("launcher", getLauncherPackage(context));
                    information.put("manufacturer", Build.MANUFACTURER);
                    Badger badger = new SamsungBadger(context);
                    // On a device that is not supported, instance stays null, so the home-screen
                    // lookup and support check run again on every later call.
                    if (badger.isSupported(information)) {
                        badger.init();
                        instance = badger;
                    }
                }
            }
        }
        return instance;
    }


    private static String getLauncherPackage(Context context) {
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME);

        ResolveInfo resolveInfo = context.getPackageManager().resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY);
        if (resolveInfo != null) {
            return resolveInfo.activityInfo.packageName;
        }
        // When no home activity resolves, the name is empty, and SamsungBadger.isSupported rejects
        // it.
        return "";
    }
}
