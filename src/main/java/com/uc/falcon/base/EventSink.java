/*
 * Callback for status events, each carrying a level, a code, a message and an optional payload.
 */
package com.uc.falcon.base;

/**
 * Receives falcon's status events: level 4097 effect loaded, 8193 errors.
 */
public interface EventSink {
    void dispatch(int level, int code, String msg, Object extra);
}
