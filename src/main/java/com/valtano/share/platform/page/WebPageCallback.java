package com.valtano.share.platform.page;

import android.os.Bundle;

import com.valtano.share.net.AbstractException;

/**
 * Reports how a PlatformWebPage ended; onError may receive a null bundle.
 */
public interface WebPageCallback {
    void onError(Bundle bundle, AbstractException exception);
    void onCancel();
}
