/*
 * Adds to an action the ShareParams read from the start Bundle.
 */
package com.valtano.share.action;

import android.os.Bundle;

import com.valtano.share.bean.ShareParams;

public class ShareAction extends Action {
    private final ShareParams shareParams;

    public ShareAction(Bundle bundle) {
        super(bundle);
        // The class loader lets the Bundle unparcel ShareParams; a missing entry leaves
        // shareParams null.
        bundle.setClassLoader(ShareParams.class.getClassLoader());
        shareParams = bundle.getParcelable("shareParam");
    }

    public ShareParams getShareParams() {
        return shareParams;
    }
}
