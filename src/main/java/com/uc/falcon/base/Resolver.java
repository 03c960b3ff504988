package com.uc.falcon.base;

/**
 * Loads a resource named by a key as the requested type.
 */
public interface Resolver<K> {
    <T> T load(K key, Class<T> clazz);
}
