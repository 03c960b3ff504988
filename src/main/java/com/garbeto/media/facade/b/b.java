package com.garbeto.media.facade.b;

/**
 * Receives the media library's analytics events: a name and key/value pairs.
 */
public interface b {
    void a(String eventName, Object... params);
}
