/*
 * A process-wide string map, reached through getInstance, for storing and reading back GL driver
 * details. Both methods lock the instance, so the GL thread and others can share it.
 */
package com.garbeto.media.utils;

import java.util.HashMap;
import java.util.Map;

/**
 * What the GL driver told about itself (renderer name, GL version), kept for reports.
 */
public class GlDetails {
    private static final GlDetails instance = new GlDetails();
    private final Map<String, String> values = new HashMap<>();

    public static GlDetails getInstance() {
        return instance;
    }

    public synchronized void put(String key, String value) {
        values.put(key, value);
    }

    public synchronized String get(String key) {
        return values.get(key);
    }
}
