package com.uc.vadda.ui.ugc.comment;

public interface ResultCallback {
    /**
     * Told when the soft keyboard shows or hides, with its height (-1 when not measured).
     */
    void onKeyboardChanged(boolean shown, int height);
}
