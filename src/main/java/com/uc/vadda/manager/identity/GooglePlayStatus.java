package com.uc.vadda.manager.identity;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.text.TextUtils;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.uc.vadda.common.Analytics;
import com.uc.vadda.common.AppConfig;

public class GooglePlayStatus {
    /**
     * Reports whether Google Play Services is available on the device, sends this information
     * to the analytics system, and inspects the device's account list to detect Google account
     * usage. The check itself is one-time and gated by a stored flag.
     *
     * @param context the application or activity context used to query Play Services and
     *                access the system account manager
     */
    public static void reportPlayServicesStatus(Context context) {
        // Defaults to true, so the first run on a fresh install performs the check.
        boolean gpStat = AppConfig.getBoolean("gp_stat", true);
        if (!gpStat) {
            // The status has already been reported once — skip the re-check.
            return;
        }
        // The flag is cleared before the check, so even a crash inside the check prevents a second
        // report.
        AppConfig.putBoolean("gp_stat", false);
        int resultCode = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context);
        if (resultCode == ConnectionResult.SUCCESS) {
            // Play Services is available; now count how many Google accounts are registered.
            AccountManager accountManager = (AccountManager) context.getSystemService(Context.ACCOUNT_SERVICE);
            if (accountManager != null) {
                // Once any account has a non-empty name, the count sent is the total of all
                // "com.google" accounts, unnamed ones included.
                Account[] accounts = accountManager.getAccountsByType("com.google");
                for (Account account : accounts) {
                    if (!TextUtils.isEmpty(account.name)) {
                        // At least one valid Google account found — log and exit.
                        Analytics.getInstance().logEvent(
                                "gp_status",
                                "resultCode", resultCode,
                                "account", String.valueOf(accounts.length));
                        return;
                    }
                }
            }
        }
        // Either Play Services is unavailable or no valid Google account exists.
        Analytics.getInstance().logEvent(
                "gp_status",
                "resultCode", resultCode,
                "account", "0");
    }
}
