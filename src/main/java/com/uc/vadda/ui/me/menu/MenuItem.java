/*
 * Plain data for one menu row; MenuAdapter reads the package-private fields directly, and itemId
 * is reachable only through getItemId.
 */
package com.uc.vadda.ui.me.menu;

public class MenuItem {
    int iconRes;
    int titleRes;
    long redCount;
    boolean showRedPoint;
    boolean showNewTag;
    private int itemId;

    public int getItemId() {
        return itemId;
    }

    public MenuItem(int itemId,int icon, int title, boolean newTag, boolean point, long count) {
        this.itemId = itemId;
        iconRes = icon;
        titleRes = title;
        showNewTag = newTag;
        showRedPoint = point;
        redCount = count;
    }
}
