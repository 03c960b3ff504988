/*
 * Single callback that reports a timeout for the given id.
 */
package com.uc.vadda.ui.ugc.im.service;

public interface ImTimeoutCallback {
    void onTimeout(long oldId);
}
