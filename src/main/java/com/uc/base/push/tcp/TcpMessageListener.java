/*
 * Receives JSON strings from MessageDispatcher, called on the dispatcher's handler looper.
 */
package com.uc.base.push.tcp;

public interface TcpMessageListener {
    void onMessage(String message);
}
