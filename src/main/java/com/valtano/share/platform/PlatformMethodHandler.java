/*
 * Base of one feature of a platform: it keeps the owning platform to report through, and
 * onActivityResult does nothing unless overridden.
 */
package com.valtano.share.platform;

import android.content.Intent;

import com.valtano.share.action.Action;

/**
 * One feature of a platform (login, share). handleAction returns true when it takes the action.
 */
public abstract class PlatformMethodHandler<T extends Platform> {
    protected final T platformRef;

    public PlatformMethodHandler(T platform) {
        this.platformRef = platform;
    }

    public abstract boolean handleAction(Action action);

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }
}
