package com.uc.vadda.ui.ugc.videodetail.comment;

/**
 * Starts a fetch for an id, or cancels the fetch and detaches.
 */
public interface InputCallback {
    void cancel();

    void load(String id);
}
