/*
 * Starts a Facebook login by packing action id 0 and the platform name into a Bundle for the
 * shared ShareDispatcher, after rejecting a null listener with a NullPointerException.
 */
package com.valtano.share.open;

import android.os.Bundle;

import com.valtano.share.core.ShareDispatcher;

public class LoginClient {

    private static void checkListener(OnActionListener listener) {
        if (listener == null) {
            throw new NullPointerException("OnShareActionListener can not be null");
        }
    }

    public static void doFacebookLogin(OnActionListener listener) {
        checkListener(listener);
        Bundle bundle = new Bundle();
        bundle.putInt("actionId", 0);
        bundle.putString("platformName", "Facebook");
        ShareDispatcher.getInstance().send(bundle, listener);
    }
}
