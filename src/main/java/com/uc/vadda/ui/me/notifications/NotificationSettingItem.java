/*
 * Holds one settings row: a row type, a string resource id for its text, and a switch flag, which
 * is the only field that can change after construction.
 */
package com.uc.vadda.ui.me.notifications;

public class NotificationSettingItem {
    private int type;
    private int titleRes;
    private boolean switchOn;

    /**
     * The switch flag stays false with this constructor; the activity uses it for title rows.
     */
    public NotificationSettingItem(int type, int titleRes) {
        this.type = type;
        this.titleRes = titleRes;
    }

    public NotificationSettingItem(int type, int titleRes, boolean switchOn) {
        this.type = type;
        this.titleRes = titleRes;
        this.switchOn = switchOn;
    }

    public int getType() {
        return type;
    }

    public int getTitleRes() {
        return titleRes;
    }

    public boolean isSwitchOn() {
        return switchOn;
    }

    public void setSwitchOn(boolean switchOn) {
        this.switchOn = switchOn;
    }
}
