/*
 * Mutable record for a cached answer with public fields; DiskCache saves and restores it field by
 * field.
 */
package com.uc.vadda.util.cache.model;

/**
 * One cached answer: its bytes and when it was made, is due to expire and was last updated.
 */
public class CacheEntry {
    public int size;
    public long createdTime;
    public long expireTime;
    public long updatedTime;
    public byte[] data;

    /** True when the entry is older than maxAgeMillis. */
    public boolean isExpired(long maxAgeMillis) {
        // Age counts from createdTime only: created at 1000 ms, now 7000, max age 5000 gives 6000
        // > 5000, so the entry is expired.
        return System.currentTimeMillis() - createdTime > maxAgeMillis;
    }
}
