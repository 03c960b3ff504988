package com.uc.vadda.ui.ugc.videodetail.comment;

/**
 * Single callback with no arguments, invoked when a refresh finishes.
 */
public interface RefreshCallback {
    void onRefreshed();
}
