/*
 * Sends one analytics event per location milestone: v_loc for reads of the cached location,
 * v_ls_loc for the system tracker and v_gs_loc for the fused tracker, with the status string
 * telling the steps apart. Failure events carry a fail_info text, either an exception message or a
 * fixed reason. Each method is a single call with no state of its own.
 */
package com.uc.vadda.manager.location;

import com.uc.vadda.common.Analytics;

class LocationStats {
    static void reportLocationTriggered() {
        Analytics.getInstance().logEvent("v_loc", "status", "trig");
    }

    static void reportLocationSuccess() {
        Analytics.getInstance().logEvent("v_loc", "status", "suc");
    }

    static void reportLocationFailed() {
        Analytics.getInstance().logEvent("v_loc", "status", "fail");
    }

    static void reportSystemLocationTriggered() {
        Analytics.getInstance().logEvent("v_ls_loc", "status", "trig");
    }

    static void reportSystemLocationSuccess() {
        Analytics.getInstance().logEvent("v_ls_loc", "status", "suc");
    }

    /**
     * failInfo may be null when the exception that caused the failure has no message.
     */
    static void reportSystemLocationFailed(String failInfo) {
        Analytics.getInstance().logEvent("v_ls_loc", "status", "fail", "fail_info", failInfo);
    }

    /**
     * Logged under the system event name, but with provider flags as 1 or 0 and no status field.
     */
    static void reportSystemProviders(boolean gpsEnable, boolean networkEnable) {
        Analytics.getInstance().logEvent("v_ls_loc", "gps_provider", gpsEnable ? "1" : "0", "net_provider", networkEnable ? "1" : "0");
    }

    static void reportGmsTriggered() {
        Analytics.getInstance().logEvent("v_gs_loc", "status", "trig");
    }

    static void reportGmsNotAvailable() {
        Analytics.getInstance().logEvent("v_gs_loc", "status", "gs_not");
    }

    static void reportGmsConnected() {
        Analytics.getInstance().logEvent("v_gs_loc", "status", "con_suc");
    }

    static void reportGmsConnectFailed() {
        Analytics.getInstance().logEvent("v_gs_loc", "status", "con_fail");
    }

    /**
     * Logged by the fused tracker when its connection is suspended before a usable fix.
     */
    static void reportGmsConnectSlow() {
        Analytics.getInstance().logEvent("v_gs_loc", "status", "con_spd");
    }

    static void reportGmsSuccess() {
        Analytics.getInstance().logEvent("v_gs_loc", "status", "suc");
    }

    static void reportGmsFailed(String failInfo) {
        Analytics.getInstance().logEvent("v_gs_loc", "status", "fail", "fail_info", failInfo);
    }
}
