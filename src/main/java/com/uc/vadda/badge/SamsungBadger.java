/*
 * Shows the badge count on Samsung home screens. init finds the app's launch component and reads
 * its saved count from the com.sec.badge content provider. On API levels below 21 it also adds a
 * zero row when none exists. Later counts go through applyBadge: on API 21 and up it broadcasts a
 * BADGE_COUNT_UPDATE intent, and on older levels it updates that provider row. Nothing is applied
 * until init has found a launch component.
 */
package com.uc.vadda.badge;

import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;

import java.util.HashMap;
import java.util.List;

public class SamsungBadger implements Badger {
    private Context context = null;
    private ComponentName launcherComponent = null;
    private int badgeCount = 0;

    SamsungBadger(Context context) {
        this.context = context;
    }

    @Override
    public void init() {
        // If this package has no launch intent, launcherComponent stays null, so every later
        // applyBadge returns false.
        Intent launchIntent = this.context.getPackageManager().getLaunchIntentForPackage(this.context.getPackageName());
        if (launchIntent != null) {
            this.launcherComponent = launchIntent.getComponent();
            Uri uri = Uri.parse("content://com.sec.badge/apps");

            ContentResolver contentResolver = context.getContentResolver();
            Cursor cursor = null;
            try {
                cursor = contentResolver.query(uri, new String[]{
                                "_id",
                                "package",
                                "class",
                                "badgecount",},
                        "package=?", new String[]{this.launcherComponent.getPackageName()}, null);

                if (cursor != null) {
                    // Rewinds to before the first row so that moveToNext reads the first match, if
                    // there is one.
                    cursor.moveToPosition(-1);
                    if (cursor.moveToNext()) {
                        this.badgeCount = cursor.getInt(cursor.getColumnIndex("badgecount"));
                    } else {
                        //there is not the count record, insert it.
                        this.badgeCount = 0;
                        // Only the pre-21 path in applyBadge updates this row, so the insert is
                        // skipped on newer levels.
                        if (Build.VERSION.SDK_INT < 21) {
                            ContentValues contentValues = new ContentValues();
                            contentValues.put("package", this.launcherComponent.getPackageName());
                            contentValues.put("class", this.launcherComponent.getClassName());
                            contentValues.put("badgecount", this.badgeCount);
                            contentResolver.insert(uri, contentValues);
                        }
                    }
                }

            } catch (Throwable throwable) {
                //no  need to handle exception

            } finally {
                // Query and insert failures are swallowed by the catch above; the cursor is still
                // closed here.
                if (cursor != null) {
                    cursor.close();
                }
            }

        }
    }

    @Override
    public boolean setCount(int badgeCount) {
        // Negative counts are refused without touching the badge.
        if (0 > badgeCount) {
            return false;
        }
        // The cached count changes only after applyBadge reports success.
        if (this.applyBadge(badgeCount)) {
            this.badgeCount = badgeCount;
            return true;
        }
        return false;
    }

    @Override
    public boolean reset() {
        // setCount already stores 0 on success, so the assignment below repeats it.
        boolean result = setCount(0);
        if (result) {
            badgeCount = 0;
        }
        return result;
    }

    @Override
    public boolean isSupported(HashMap<String, Object> information) {
        // Expects a String under "launcher"; surrounding whitespace and letter case are ignored,
        // so " COM.SEC.ANDROID.APP.LAUNCHER " matches.
        String launcher = ((String) information.get("launcher")).trim();
        return launcher.equalsIgnoreCase("com.sec.android.app.launcher") || launcher.equalsIgnoreCase("com.sec.android.app.twlauncher");
    }

    private boolean applyBadge(int badgeCount) {
        boolean ret = false;
        if (this.launcherComponent != null) {
            // On API 21 and up, the broadcast is sent only when some receiver resolves for the
            // intent, so a device without one reports false.
            if (Build.VERSION.SDK_INT >= 21) {
                Intent intent = new Intent("android.intent.action.BADGE_COUNT_UPDATE");
                intent.putExtra("badge_count", badgeCount);
                intent.putExtra("badge_count_package_name", this.launcherComponent.getPackageName());
                intent.putExtra("badge_count_class_name", this.launcherComponent.getClassName());

                List<ResolveInfo> mInfo = this.context.getPackageManager().queryBroadcastReceivers(intent, 0);
                if (null != mInfo && 0 < mInfo.size()) {
                    this.context.sendBroadcast(intent);
                    ret = true;
                }
            } else {
                // On older levels the provider row for this package is rewritten. An update that
                // throws gives false, while an update that matches no rows still returns true.
                ContentResolver contentResolver = this.context.getContentResolver();
                ContentValues contentValues = new ContentValues();
                contentValues.put("badgecount", badgeCount);
                String where = "package=?";
                String[] args = new String[]{this.launcherComponent.getPackageName()};
                try {
                    contentResolver.update(Uri.parse("content://com.sec.badge/apps"), contentValues, where, args);
                    ret = true;
                } catch (Throwable throwable) {
                    //no need to handle exception
                }

            }
        }
        return ret;
    }
}
