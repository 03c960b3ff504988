package com.uc.vadda.ui.ugc.comment;

public interface ResultCallback {
    /**
     * status gives the outcome; reason carries an int code chosen by the caller.
     */
    void onResult(boolean status, int reason);
}
