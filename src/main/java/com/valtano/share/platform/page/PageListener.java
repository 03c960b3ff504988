/*
 * Callbacks a page forwards to whoever drives it: incoming intents, activity results, creation,
 * closing and back presses.
 */
package com.valtano.share.platform.page;

import android.content.Intent;

/**
 *
 * 页面通讯监听器，用于和页面进行通讯
 */
public interface PageListener {
    void onIntent(Intent intent);
    void onActivityResult(int requestCode, int resultCode, Intent data);
    void onPageCreated();
    void onPageClosed();
    void onBack();
}
