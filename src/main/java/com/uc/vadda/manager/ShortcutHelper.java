/*
 * Asks the launcher once to add a home-screen shortcut that opens WelcomeActivity. The
 * "app_shortcut_mark" value serves as a run-once marker. It is written with the current time
 * before the broadcast is sent, so later calls do nothing even if sending failed.
 */
package com.uc.vadda.manager;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.text.TextUtils;

import com.uc.vadda.R;
import com.uc.vadda.common.AppConfig;

public class ShortcutHelper {
    public static void createShortcut(Activity activity) {
        String mark = AppConfig.readValue("app_shortcut_mark");
        if (TextUtils.isEmpty(mark)) {
            AppConfig.writeValue("app_shortcut_mark",
                    String.valueOf(System.currentTimeMillis()));

            try {
                // The shortcut is requested by broadcast; the receiving launcher builds it from
                // the extras set below.
                Intent shortcutIntent = new Intent("com.android.launcher.action.INSTALL_SHORTCUT");
                Intent.ShortcutIconResource iconRes = Intent.ShortcutIconResource.fromContext(activity, R.drawable.ic_launcher);
                // The target activity is named by a class string, so renaming that class would
                // leave the shortcut pointing nowhere.
                ComponentName name = new ComponentName(activity.getPackageName(),
                        "com.uc.vadda.welcome.WelcomeActivity");
                Intent intent = new Intent(Intent.ACTION_MAIN).setComponent(name);
                intent.addCategory(Intent.CATEGORY_LAUNCHER);

                // Add new shortcut
                shortcutIntent.putExtra("duplicate", false);
                shortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_NAME, activity.getResources().getString(R.string.app_name));
                shortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, iconRes);
                shortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, intent);

                // Any exception here is printed and swallowed; the marker is already written, so
                // there is no second attempt.
                activity.sendBroadcast(shortcutIntent);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
