/*
 * Pairs a menu action code with the string resource that labels it.
 */
package com.uc.vadda.ui.ugc.userinfo.userdetail;

class ActionItem {
    int action;
    int textResId;

    ActionItem(int action, int textResId) {
        this.action = action;
        this.textResId = textResId;
    }
}
