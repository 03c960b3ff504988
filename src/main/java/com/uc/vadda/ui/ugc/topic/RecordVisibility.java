/*
 * Hide and show hooks for the record button; TopicHeaderHolder implements both.
 */
package com.uc.vadda.ui.ugc.topic;

public interface RecordVisibility {
    void onHide();
    void onShow();
}
