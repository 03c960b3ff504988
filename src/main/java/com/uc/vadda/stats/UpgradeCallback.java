/*
 * Result callback for the setup request sent by UpdateUtils.reportDevice.
 */
package com.uc.vadda.stats;

interface UpgradeCallback {
    void onResult(String result);

    void onFailure();
}
