package com.uc.vadda.ui.ugc.videodetail.comment;

/**
 * Shows a guide. VideoActionHelper calls it once the guide is due and has been marked shown.
 */
public interface RefreshCallback {
    void onShowGuide();
}
