/*
 * Process-wide string map reached through one eager singleton; every access is synchronized, so
 * threads may read and write freely, and values last until the process ends.
 */
package com.uc.vadda.util;

import java.util.HashMap;
import java.util.Map;

/**
 * Values about the media being made, kept in memory for the rest of the session.
 */
public class MediaInfoStore {

    private static final MediaInfoStore instance = new MediaInfoStore();
    private final Map<String, String> values = new HashMap<String, String>();

    public static MediaInfoStore getInstance() {
        return instance;
    }

    public synchronized void put(String key, String value) {
        values.put(key, value);
    }

    /**
     * Returns null for a key that was never put.
     */
    public synchronized String get(String key) {
        return values.get(key);
    }
}
