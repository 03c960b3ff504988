/*
 * Notifies that some operation has finished, passing no result.
 */
package com.uc.falcon.media;

public interface Callback2 {
    void onComplete();
}
