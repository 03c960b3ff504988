/*
 * Called on the main thread when ChatSender gives up waiting for the socket.
 */
package com.uc.vadda.ui.ugc.im.sender;

public interface SendCallback {
    void onTimeout();
}
