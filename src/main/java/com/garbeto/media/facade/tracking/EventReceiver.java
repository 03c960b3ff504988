/*
 * The tracker calls this sink synchronously for each event it forwards, passing the name and the
 * varargs parameters unchanged.
 */
package com.garbeto.media.facade.tracking;

/**
 * Receives the media library's analytics events: a name and key/value pairs.
 */
public interface EventReceiver {
    void onEvent(String eventName, Object... params);
}
