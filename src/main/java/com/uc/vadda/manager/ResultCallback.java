/*
 * Single-method callback that hands a ShareManager.SharePlatform to whoever waits on a share
 * result.
 */
package com.uc.vadda.manager;

public interface ResultCallback {
    void onResult(ShareManager.SharePlatform platform);
}
