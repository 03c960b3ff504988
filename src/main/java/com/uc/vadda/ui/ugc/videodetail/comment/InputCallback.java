package com.uc.vadda.ui.ugc.videodetail.comment;

/**
 * Receives submit and text-change events from a comment input field.
 */
public interface InputCallback {
    void onSubmit();

    void onTextChanged(String text);
}
