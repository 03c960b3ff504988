/*
 * Holds a share panel entry as a pair fixed at construction: a display name and an icon resource
 * id.
 */
package com.uc.vadda.manager;

/**
 * One entry of the share panel: the channel's name and its icon.
 */
public class ShareChannel {

    private final String name;
    private final int iconRes;

    public ShareChannel(String name, int iconRes) {
        this.name = name;
        this.iconRes = iconRes;
    }

    public String getName() {
        return name;
    }

    public int getIconRes() {
        return iconRes;
    }
}
