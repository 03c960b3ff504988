/*
 * Pairs a setting id with the string resource shown for it; both are fixed at construction.
 */
package com.uc.vadda.ui.me.privacy;

public class PrivacyItem {
    private int settingId;
    private int textRes;

    public PrivacyItem(int settingId, int textRes) {
        this.settingId = settingId;
        this.textRes = textRes;
    }

    public int getSettingId() {
        return settingId;
    }

    public int getTextRes() {
        return textRes;
    }
}
