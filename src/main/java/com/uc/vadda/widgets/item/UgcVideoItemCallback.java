package com.uc.vadda.widgets.item;

import com.uc.vadda.ui.ugc.UgcVideo;

/**
 * Implemented by video list items that report whether they are shown and which video they display.
 */
public interface UgcVideoItemCallback {
    String getVideoId();

    boolean isItemShown();
    UgcVideo getUGCVideoByLog();
    void setShowFlag(boolean isShown);
}
