package com.uc.vadda.ui.ugc.im.ui;

import android.view.View;

/**
 * Callbacks from the rows of the chat and chat list: an avatar tap (true for the current user's
 * own), a row tap, and a row's menu request.
 */
public interface ImPanelListener {
    void onAvatarClick(boolean self);

    void onItemClick(int position);

    void onItemViewClick(int pos, View view);
}
