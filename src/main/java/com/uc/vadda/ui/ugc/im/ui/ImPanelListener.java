package com.uc.vadda.ui.ugc.im.ui;

import android.view.View;

/**
 * Callbacks from the IM panel for visibility, tab selection and item clicks.
 */
public interface ImPanelListener {
    void onVisibilityChanged(boolean visible);

    void onTabSelected(int pos);

    void onItemViewClick(int pos, View view);
}
