/*
 * Starts a Facebook link share. After rejecting a null listener, it bundles action id 1, the
 * platform name and a ShareParams built from the quote, image URL and channel, then hands the
 * Bundle to the shared ShareDispatcher.
 */
package com.valtano.share.open;

import android.os.Bundle;

import com.valtano.share.bean.ShareParams;
import com.valtano.share.core.ShareDispatcher;

public class ShareClient {

    private static void checkListener(OnShareActionListener listener) {
        if (listener == null) {
            throw new NullPointerException("OnShareActionListener can not be null");
        }
    }

    public static void doFacebookShareLink(String quote, String imageUrl, String channel, OnShareActionListener<ShareParams> listener) {
        checkListener(listener);
        Bundle bundle = new Bundle();
        bundle.putInt("actionId", 1);
        bundle.putString("platformName", "Facebook");
        bundle.putParcelable("shareParam", new ShareParams(2, quote, imageUrl, null, channel));
        ShareDispatcher.getInstance().send(bundle, listener);
    }

}
