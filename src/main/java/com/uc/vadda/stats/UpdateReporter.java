/*
 * Sends analytics events for checkin, setup and app update flows, passing the event name followed
 * by key and value arguments in turn. Most events add "user_check" and "force" as "1" or "0", plus
 * the current network type. checkAppVersion and checkPendingUpdate work as a pair across launches:
 * when the stored "appver" differs from the given version, an immediate update_start is logged and
 * the "update_start" flag is set. checkPendingUpdate later clears that flag and logs the event
 * again as pending.
 */
package com.uc.vadda.stats;

import android.text.TextUtils;

import com.uc.network.lib.NetStateChangeReceiver;
import com.uc.vadda.common.Analytics;
import com.uc.vadda.common.AppConfig;

public class UpdateReporter {
    static void reportSetup() {
        // Records the app language chosen through LanguageManager ("language") together with the
        // stored OS language ("LanguageOS").
        Analytics.getInstance().logEvent("checkin", "type", "setup", "vmatelang", AppConfig.readValue("language"), "oslang", AppConfig.readValue("LanguageOS"));
    }


    static void reportSignin() {
        Analytics.getInstance().logEvent("checkin", "type", "signin", "vmatelang", AppConfig.readValue("language"), "oslang", AppConfig.readValue("LanguageOS"));
    }

    static void reportUpdate() {
        // Logs a bare "update" event with no parameters, unlike reportUpdateAccept, which adds
        // action "yes".
        Analytics.getInstance().logEvent("update");
    }

    static void reportUpdateReject() {
        // "applastver" is read from config, not passed in, so it must be stored before this is
        // called.
        Analytics.getInstance().logEvent("update_reject", "updatever", AppConfig.readValue("applastver"));
    }

    static void reportUpdateAccept() {
        Analytics.getInstance().logEvent("update", "action", "yes");
    }

    static void reportSigninUserCheck(boolean userCheck) {
        // currentNetworkType is dereferenced directly; a null value throws NullPointerException
        // here and in every event below that reports "net".
        Analytics.getInstance().logEvent("checkin", "type", "signin", "user_check", userCheck ? "1" : "0", "net", NetStateChangeReceiver.currentNetworkType.toString());
    }

    static void reportCheckinResult(boolean userCheck) {
        // checkin_rst "1" marks success, and reportCheckinFailure sends "0" with the failure info.
        Analytics.getInstance().logEvent("checkin", "checkin_rst", "1", "user_check", userCheck ? "1" : "0", "net", NetStateChangeReceiver.currentNetworkType.toString());
    }

    static void reportCheckinFailure(boolean userCheck, String info) {
        Analytics.getInstance().logEvent("checkin", "checkin_rst", "0", "user_check", userCheck ? "1" : "0", "checkin_fail_info", info, "net", NetStateChangeReceiver.currentNetworkType.toString());
    }

    static void reportCheckinParseResult(boolean userCheck) {
        // Parse outcomes use their own key, checkin_parse_rst, so they stay separate from the
        // network result of the checkin.
        Analytics.getInstance().logEvent("checkin", "checkin_parse_rst", "1", "user_check", userCheck ? "1" : "0", "net", NetStateChangeReceiver.currentNetworkType.toString());
    }

    static void reportCheckinParseFailure(boolean userCheck, String info) {
        Analytics.getInstance().logEvent("checkin", "checkin_parse_rst", "0", "user_check", userCheck ? "1" : "0", "checkin_parse_fail_info", info, "net", NetStateChangeReceiver.currentNetworkType.toString());
    }

    static void reportUpgradeNotice(boolean userCheck, boolean force) {
        // Covers the dialog notice; the toast and red-tips variants below always send user_check
        // "1" and force "0".
        Analytics.getInstance().logEvent("update", "upgrade_notice_way", "dialog", "user_check", userCheck ? "1" : "0", "force", force ? "1" : "0", "net", NetStateChangeReceiver.currentNetworkType.toString());
    }

    static void reportNoticeToast() {
        Analytics.getInstance().logEvent("update", "upgrade_notice_way", "toast", "user_check", "1", "force", "0", "net", NetStateChangeReceiver.currentNetworkType.toString());
    }

    static void reportNoticeRedTips() {
        Analytics.getInstance().logEvent("update", "upgrade_notice_way", "red_tips", "user_check", "1", "force", "0", "net", NetStateChangeReceiver.currentNetworkType.toString());
    }

    static void reportDialogExit() {
        // Exit is reported only with user_check "0" and force "1".
        Analytics.getInstance().logEvent("update", "dialog_action", "exit", "user_check", "0", "force", "1", "net", NetStateChangeReceiver.currentNetworkType.toString());
    }

    static void reportDialogUpgrade(boolean userCheck, boolean force) {
        Analytics.getInstance().logEvent("update", "dialog_action", "upgrade", "user_check", userCheck ? "1" : "0", "force", force ? "1" : "0", "net", NetStateChangeReceiver.currentNetworkType.toString());
    }

    static void reportDialogCancel(boolean userCheck) {
        // Cancel and close always report force "0".
        Analytics.getInstance().logEvent("update", "dialog_action", "cancel", "user_check", userCheck ? "1" : "0", "force", "0", "net", NetStateChangeReceiver.currentNetworkType.toString());
    }

    static void reportDialogClose(boolean userCheck) {
        Analytics.getInstance().logEvent("update", "dialog_action", "close", "user_check", userCheck ? "1" : "0", "force", "0", "net", NetStateChangeReceiver.currentNetworkType.toString());
    }

    static void reportUpgradeGooglePlay(boolean userCheck, boolean force) {
        // Both upgrade paths share reportUpgradeWay and differ only in the way value, "gp" or
        // "download".
        reportUpgradeWay(userCheck, force, "gp");
    }

    static void reportUpgradeDownload(boolean userCheck, boolean force) {
        reportUpgradeWay(userCheck, force, "download");
    }

    private static void reportUpgradeWay(boolean userCheck, boolean force, String way) {
        Analytics.getInstance().logEvent("update", "upgrade_way", way, "user_check", userCheck ? "1" : "0", "force", force ? "1" : "0", "net", NetStateChangeReceiver.currentNetworkType.toString());
    }

    static void reportDownloadFailure(boolean userCheck, boolean force, int downloadType, String info) {
        // dl_type is passed as an int, while the other values are strings.
        Analytics.getInstance().logEvent("update",
                "dl_rst", "fail",
                "user_check", userCheck ? "1" : "0",
                "force", force ? "1" : "0",
                "dl_type", downloadType,
                "dl_fail_info", info,
                "net", NetStateChangeReceiver.currentNetworkType.toString());
    }

    static void reportDownloadSuccess(boolean userCheck, boolean force, int downloadType) {
        Analytics.getInstance().logEvent("update",
                "dl_rst", "suc",
                "user_check", userCheck ? "1" : "0",
                "force", force ? "1" : "0",
                "dl_type", downloadType,
                "net", NetStateChangeReceiver.currentNetworkType.toString());
    }

    static void reportResetupTrigger(boolean isResetup) {
        // The trigger, success and failure events share the setup_status key and report is_resetup
        // as "1" or "0".
        Analytics.getInstance().logEvent("checkin", "setup_status", "trigger", "is_resetup", isResetup ? "1" : "0");
    }

    static void reportResetupSuccess(boolean isResetup) {
        Analytics.getInstance().logEvent("checkin", "setup_status", "suc", "is_resetup", isResetup ? "1" : "0");
    }

    static void reportResetupFailure(boolean isResetup) {
        Analytics.getInstance().logEvent("checkin", "setup_status", "fail", "is_resetup", isResetup ? "1" : "0");
    }

    /**
     * An empty stored version, as on first run, reports nothing. Example: stored "1.2" with
     * version "1.3" logs type "0" and sets the flag. "appver" itself is not updated here.
     */
    public static void checkAppVersion(String version) {
        String cachedVersion = AppConfig.readValue("appver");
        if (!TextUtils.isEmpty(cachedVersion) && !cachedVersion.equals(version)) {
            reportUpdateStart(false);
            AppConfig.putBoolean("update_start", true);
        }
    }

    /**
     * Reads and clears the flag, so each set flag produces at most one pending report.
     */
    public static void checkPendingUpdate() {
        boolean updating = AppConfig.getBoolean("update_start", false);
        if (updating) {
            AppConfig.putBoolean("update_start", false);
            reportUpdateStart(true);
        }
    }

    /**
     * type "1" means pending and "0" means immediate. app_ver comes from the stored "appver", not
     * from the version passed to checkAppVersion.
     */
    private static void reportUpdateStart(boolean isPending) {
        Analytics.getInstance().logEvent("update_start", "type", isPending ? "1" : "0",
                "app_ver", AppConfig.readValue("appver"),
                "app_id", AppConfig.readValue("appid"));
    }
}
