package com.valtano.share.platform.page;

import android.os.Bundle;

import com.valtano.share.net.AbstractException;

/**
 * Reports how a PlatformWebPage ended: onComplete with the returned values and, when it failed,
 * an exception (the values may then be null); onCancel when the user cancelled.
 */
public interface WebPageCallback {
    void onComplete(Bundle bundle, AbstractException exception);
    void onCancel();
}
