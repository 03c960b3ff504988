/*
 * A single shared map from string keys to string values, reached through getInstance. Being a
 * ConcurrentHashMap, it may be read and written from any thread, and reset empties it.
 */
package com.garbeto.media.utils;

import java.util.concurrent.ConcurrentHashMap;

/**
 * Process-wide flags that one media step leaves for a later one (e.g. "audio-mixed").
 */
public class Config {
    private static final Config instance = new Config();
    private final ConcurrentHashMap<String, String> values = new ConcurrentHashMap<>();

    public static Config getInstance() {
        return instance;
    }

    public String get(String key) {
        return values.get(key);
    }

    /**
     * ConcurrentHashMap throws NullPointerException for a null key or value, so a flag can't be
     * unset by putting null.
     */
    public void put(String key, String value) {
        values.put(key, value);
    }

    public void reset() {
        values.clear();
    }
}
